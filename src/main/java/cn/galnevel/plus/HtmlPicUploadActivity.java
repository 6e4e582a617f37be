/*
 * Shows a photo grid for choosing images to upload, with albums from the media store, a bottom
 * popup to switch albums, and a camera return path. onCreate reads the pick limit, playId and
 * upload path from the intent and gives them to HtmlPicAdapter together with a touch-blocking
 * overlay and a progress image. The grid is filled with the first album when MediaStoreHelper
 * calls back, and choosing a popup entry swaps the adapter's list. After a successful camera shot,
 * photoThread rotates and rewrites the file off the main thread and then messages handler h, which
 * requests a media scan and reloads the albums on the main thread.
 */
package cn.galnevel.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galnevel.plus.adapter.AlbumListAdapter;
import cn.galnevel.plus.adapter.HtmlPicAdapter;
import cn.galnevel.plus.utils.ImageCaptureManager;
import cn.galnevel.plus.utils.MediaStoreHelper;
import cn.galnevel.plus.utils.PhotoDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HtmlPicUploadActivity extends FragmentActivity {

	private Context mContext = null;
	private GridView gv = null;
	private TextView tvComplete = null;
	private ImageView ivBack;
	private TextView listTv = null;
	private TextView cutpicTv = null;
	private PopupWindow popupWindow;
	private RelativeLayout listRl;
	/**
	 * Overlay handed to the adapter along with progress1; its touch listener set in onCreate keeps
	 * the grid from reacting while it covers it.
	 */
	private RelativeLayout picRe;
	private ImageView progress1;
	private View view;
	private ListView listView;
	private Resources res;
	private Bitmap bitmap;
	/**
	 * Pick limit passed on every setList call; it is 1 when the intent has no "maxCount" extra.
	 */
	private int maxCount;
	/**
	 * A single list instance shared with the popup's AlbumListAdapter; reloads refill it in place
	 * so that adapter keeps seeing current albums.
	 */
	private List<PhotoDirectory> directories;
	private ImageCaptureManager captureManager;
	/**
	 * Empty arguments reused for each getPhotoDirs call.
	 */
	Bundle mediaStoreArgs;
	private HtmlPicAdapter adapter;
	private String playId;
	private String uploadUrl;
	/**
	 * Only this request code with RESULT_OK starts the rotate and re-save, so the camera for this
	 * screen must be started with 100.
	 */
	public static final int CAMERAREQUEST = 100;
	private String TAG = "HandlerPhoto";
	/**
	 * The single message code handled by h; other codes fall to the empty default branch.
	 */
	private final int MSG_PHOTO_SAVED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		Intent in = getIntent();
		maxCount = in.getIntExtra("maxCount", 1);
		playId = in.getStringExtra("playId");
		uploadUrl = in.getStringExtra("path");
		setContentView(Util.getLayoutResIDByName(mContext, "picture"));
		picRe=(RelativeLayout)findViewById(Util.getIdResIDByName(mContext,
				"picRe"));
		progress1=(ImageView)findViewById(Util.getIdResIDByName(mContext,
				"progress1"));
		cutpicTv = (TextView) findViewById(Util.getIdResIDByName(mContext,
				"cutpicTv"));
		tvComplete = (TextView) findViewById(Util.getIdResIDByName(mContext,
				"tvComplete"));
		listTv = (TextView) findViewById(Util.getIdResIDByName(mContext,
				"listTv"));
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/1.TTF");
		cutpicTv.setTypeface(typeFace);
		tvComplete.setTypeface(typeFace);
		listTv.setTypeface(typeFace);
		// 200 of 255 leaves the overlay background about 78 percent opaque.
		picRe.getBackground().setAlpha(200);
		// Swallow touches so the grid below cannot be used while the overlay is shown
		picRe.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		listRl = (RelativeLayout) findViewById(Util.getIdResIDByName(mContext,
				"listRl"));
		ivBack = (ImageView) findViewById(Util.getIdResIDByName(mContext,
				"ivBack"));

		gv = (GridView) findViewById(Util
				.getIdResIDByName(mContext, "gd"));
		listTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWindow(v);
			}
		});
		// Besides the label, playId and upload path (null when their extras are absent), the
		// adapter receives the overlay and progress image so it can drive them itself.
		adapter = new HtmlPicAdapter(this, tvComplete, this, playId, uploadUrl,picRe,progress1);

		gv.setAdapter(adapter);
		directories = new ArrayList<PhotoDirectory>();
		captureManager = new ImageCaptureManager(this);
		mediaStoreArgs = new Bundle();
		// Loading is asynchronous and the grid stays empty until the callback; it reads directory
		// 0, so the helper must return at least one directory.
		MediaStoreHelper.getPhotoDirs(this, mediaStoreArgs,
				new MediaStoreHelper.PhotosResultCallback() {
					@Override
					public void onResultCallback(List<PhotoDirectory> dirs) {
						// clear plus addAll keeps the same list object, which the popup adapter
						// also holds.
						directories.clear();
						directories.addAll(dirs);
						adapter.setList(
								directories.get(0).getPhotos(),
								"isShowCamera", maxCount, false);
						adapter.notifyDataSetChanged();

					}
				});
		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showWindow(View parent) {

		// The popup is built on the first tap only; later taps reuse it and just reapply the
		// settings before showing it.
		if (popupWindow == null) {
			initPopupWindow();
		}
		// 设置动画效果
		popupWindow.setAnimationStyle(Util.getStyleResIDByName(mContext,
				"anim_popup_downtoup"));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable(res, bitmap));
		popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// The listener is replaced each time the popup is shown; since it reads only fields, every
		// registration acts the same.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only position 0, the same first directory onCreate shows, gets "isShowCamera";
				// e.g. position 1 loads directories.get(1) with "isNoCamera".
				if (position == 0) {
					adapter.setList(
							directories.get(position).getPhotos(),
							"isShowCamera", maxCount, true);
					// Runs on every album switch, after the new list is set and before the grid is
					// redrawn.
					adapter.clearlistAddress();
					adapter.notifyDataSetChanged();
					// Either branch overwrites any text the adapter had put on the shared complete
					// label.
					tvComplete.setText("完成");
				} else {
					adapter.setList(
							directories.get(position).getPhotos(),
							"isNoCamera", maxCount, true);
					adapter.clearlistAddress();
					adapter.notifyDataSetChanged();
					tvComplete.setText("完成");
				}
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * 创建popupWindow
	 */
	public void initPopupWindow() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		view = layoutInflater.inflate(Util.getLayoutResIDByName(mContext,
				"picture_list"), null);

		listView = (ListView) view.findViewById(Util.getIdResIDByName(mContext,
				"pictureList"));

		// 加载数据
		AlbumListAdapter albumListAdapter = new AlbumListAdapter(
				HtmlPicUploadActivity.this, directories);
		listView.setAdapter(albumListAdapter);

		// Full width; the height is a fixed 1000 pixels regardless of screen or album count.
		popupWindow = new PopupWindow(view,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1000);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other results, like a cancelled capture or another request code, just redraw the grid
		// and do not reread the albums.
		if (requestCode == CAMERAREQUEST && resultCode == Activity.RESULT_OK) {
			new photoThread().start();

		} else {

			adapter.notifyDataSetChanged();
		}
	}

	// 获取相机旋转角度
	public static int readPictureDegree(String path) {
		// Defaults to 0, so no tag, a flip or transpose value, or an IOException all mean no
		// rotation; e.g. ORIENTATION_ROTATE_180 gives 180.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	// 旋转照片使其角度正确
	public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		// Rotated bounds are recomputed, so 90 degrees turns a 300x400 bitmap into 400x300; the
		// true flag filters the result.
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	/**
	 * Runs the rotate and re-save off the UI thread, then posts MSG_PHOTO_SAVED to h.
	 */
	class photoThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_PHOTO_SAVED;

			// The path is read from HtmlPicAdapter's static fields, set by its camera tile.
			int degree = readPictureDegree(HtmlPicAdapter.picPath
					+ HtmlPicAdapter.picName + ".png");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Shrinks each side to save memory; the decoder may round the factor down to a power
			// of two, which gives 4.
			opts.inSampleSize = 7;
			Bitmap cbitmap = BitmapFactory.decodeFile(HtmlPicAdapter.picPath
					+ HtmlPicAdapter.picName + ".png", opts);
			// A missing or undecodable file is left as it is; the albums are only reloaded.
			if (cbitmap == null) {
				h.sendMessage(msg);
				return;
			}
			// The copy written back is both rotated and downsampled, so it is smaller than what
			// the camera saved.
			Bitmap newbitmap = rotateBitmap(degree, cbitmap);
			File f = new File(HtmlPicAdapter.picPath
					+ HtmlPicAdapter.picName + ".png");
			// With the delete first, a failed write leaves no file at this path.
			if (f.exists()) {
				f.delete();
			}
			// The folder is created if absent; the path built from it plus the same name is the
			// file just removed.
			File file = new File(HtmlPicAdapter.picPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(
						file.getPath() + "/"
								+ HtmlPicAdapter.picName + ".png");
				// PNG compression is lossless, so the 100 quality value is ignored.
				newbitmap.compress(Bitmap.CompressFormat.PNG, 100,
						fileOutputStream);

				fileOutputStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sent even when writing failed, so the albums are reloaded after every camera return
			// that reaches this point.
			h.sendMessage(msg);
			Log.d(TAG, "The worker thread id = " + Thread.currentThread().getId() + "/n");

		}
	}

	/**
	 * Built during activity construction on the main thread, so its messages are handled there and
	 * the worker can update the UI only through sendMessage.
	 */
	Handler h = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_PHOTO_SAVED:
					// 通知系统更新图库
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					// Scans HtmlPicAdapter.fileCameraBack, which must point at the file just
					// written.
					Uri contentUri = Uri.fromFile(HtmlPicAdapter.fileCameraBack);
					mediaScanIntent.setData(contentUri);
					sendBroadcast(mediaScanIntent);
					// Rereads the albums and puts the grid back on the first one with the camera
					// tile and false flag, as onCreate does, dropping any popup choice.
					MediaStoreHelper.getPhotoDirs(HtmlPicUploadActivity.this,
							mediaStoreArgs,
							new MediaStoreHelper.PhotosResultCallback() {
								@Override
								public void onResultCallback(
										List<PhotoDirectory> dirs) {
									directories.clear();
									directories.addAll(dirs);
									adapter.setList(
											directories.get(0).getPhotos(),
											"isShowCamera", maxCount, false);
									adapter.notifyDataSetChanged();

								}
							});
					Log.d(TAG, "The handler thread id = " + Thread.currentThread().getId() + "/n");
					break;
				default:
					break;
			}
		}
	};


}
