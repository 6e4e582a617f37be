package cn.galnevel.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** What the device and Unity give the plug-in under Robolectric, and what Unity receives. */
final class TestSupport {

	/** Every UnitySendMessage so far, as "object|method|text". */
	static List<String> unityMessages() {
		// Messages come in the order they were logged under UnityPlayer.TAG. ShadowLog.clear()
		// empties this list.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** The text of the first message to method, waiting for the plug-in's own threads. */
	static String awaitUnity(String method) throws InterruptedException {
		// Waits at most 400 × 100 ms = 40 s. The main looper is idled each round so that posted
		// work runs.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String message : unityMessages()) {
				// The limit of 3 keeps any '|' in the text part.
				String[] parts = message.split("\\|", 3);
				// Only the first message to a method counts, so a test that expects it twice
				// clears ShadowLog in between.
				if (parts[1].equals(method)) {
					return parts[2];
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + method + " in " + unityMessages());
	}

	static boolean sent(String method) {
		// This does not wait, so a false result only means something once an awaited message has
		// arrived.
		for (String message : unityMessages()) {
			if (message.split("\\|", 3)[1].equals(method)) {
				return true;
			}
		}
		return false;
	}

	static View view(Activity activity, String id) {
		// Views are found by resource name and not by a generated id.
		return activity.findViewById(Util.getIdResIDByName(activity, id));
	}

	static View view(View parent, String id) {
		return parent.findViewById(Util.getIdResIDByName(parent.getContext(), id));
	}

	/** A picker's grid cell at position, bound as the grid binds it. */
	static View cell(Activity activity, int position) {
		GridView grid = (GridView) view(activity, "gd");
		return grid.getAdapter().getView(position, null, grid);
	}

	/** Writes a PNG of one colour, as the camera or the gallery would have left it. */
	static File png(File file, int width, int height, int color) throws Exception {
		// Parent directories such as DCIM/Camera may not exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The device's media store: rows of {path, bucket id, bucket name}, newest first. */
	static List<File> mediaStore(String[]... rows) throws Exception {
		MediaStore.rows.clear();
		List<File> files = new ArrayList<File>();
		for (String[] row : rows) {
			// Every media file is 60x40, whatever its album.
			files.add(png(new File(Environment.getExternalStorageDirectory(), row[0]), 60, 40, 0xff3366cc));
			MediaStore.rows.add(new Object[] { files.get(files.size() - 1).getPath(), row[1], row[2] });
		}
		// Registered under the authority "media", so media store content URIs resolve to this
		// provider.
		Robolectric.setupContentProvider(MediaStore.class, "media");
		return files;
	}

	public static class MediaStore extends ContentProvider {
		/**
		 * This list is static and shared across tests. mediaStore clears it, and some tests change
		 * it directly.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Selection and sort order are ignored, so every query returns all rows in list order.
			// The projection must list columns in row order: path, bucket id, bucket name.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		// The media scanner, which apps that target Android 10 or lower reach through file: outputs.
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
