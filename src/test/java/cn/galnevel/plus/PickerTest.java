/*
 * Drives the photo pickers under Robolectric. These are SelectOneActivity, HtmlMorePictureActivity
 * and HtmlPicUploadActivity, together with the PictureWatchActivity they open. setUp registers a
 * media store of three PNGs in two albums, with bucket 1 "Camera" holding two and bucket 2 "Shots"
 * holding one, and starts a StandInServer for uploads. In the all-photos grid, cell 0 is the
 * camera tile and photo i sits at cell i+1; a single album shows no tile. Results are read from
 * the logged Unity messages, from started intents and from activity results.
 */
package cn.galnevel.plus;

import static cn.galnevel.plus.TestSupport.awaitUnity;
import static cn.galnevel.plus.TestSupport.cell;
import static cn.galnevel.plus.TestSupport.mediaStore;
import static cn.galnevel.plus.TestSupport.png;
import static cn.galnevel.plus.TestSupport.sent;
import static cn.galnevel.plus.TestSupport.view;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galnevel.plus.utils.JavaScriptinterface;
import cn.galnevel.plus.utils.Photo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
	private MainActivity main;
	private StandInServer server;
	/**
	 * Same order as the media-store rows: index 0 is c1, 1 is c2, 2 is s1.
	 */
	private List<File> photos;

	@Before
	public void setUp() throws Exception {
		UnityConfig.GameObject = "Main Camera";
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		server = new StandInServer("findchat");
		photos = mediaStore(new String[] { "DCIM/Camera/c1.png", "1", "Camera" },
				new String[] { "DCIM/Camera/c2.png", "1", "Camera" },
				new String[] { "Pictures/Shots/s1.png", "2", "Shots" });
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Takes the next intent `from` started, checks its target class and builds that activity from
	 * the intent so its extras arrive; if nothing was started, getComponent throws on the null
	 * intent.
	 */
	private <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Tapping listTv opens the album popup, and its content is the album ListView; in these tests
	 * position 1 is Camera (two photos) and 2 is Shots (one).
	 */
	private static void showAlbum(Activity activity, int position) {
		view(activity, "listTv").performClick();
		ListView albums = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		albums.performItemClick(null, position, position);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getPort() + "/upload";
	}

	@Test
	public void selectOneSendsTheTappedPhoto() throws Exception {
		main.callSystemPhoto(false);
		SelectOneActivity picker = open(main, SelectOneActivity.class);
		// Four cells: the camera tile plus the three photos.
		assertEquals(4, ((GridView) view(picker, "gd")).getAdapter().getCount());
		// Cell 1 is the first photo, c1, so its path is sent unchanged when cropping is off.
		view(cell(picker, 1), "ivalbum").performClick();
		assertEquals(photos.get(0).getPath(), awaitUnity("getPhoto"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void selectOneCompleteWithNothingChosenSendsNoPhoto() throws Exception {
		for (boolean isCircle : new boolean[] { false, true }) {
			// Clearing the log keeps the second round's awaitUnity from finding the first round's
			// empty getPhoto message.
			ShadowLog.clear();
			main.callSystemPhoto(isCircle);
			SelectOneActivity picker = open(main, SelectOneActivity.class);
			view(picker, "gd").measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			view(picker, "tvComplete").performClick();
			assertNull(shadowOf(picker).getNextStartedActivity());
			assertEquals("", awaitUnity("getPhoto"));
			assertTrue(picker.isFinishing());
		}
	}

	@Test
	public void selectOneCropsTheTappedPhotoIntoAnAvatar() throws Exception {
		main.callSystemPhoto(true);
		SelectOneActivity picker = open(main, SelectOneActivity.class);
		view(cell(picker, 2), "ivalbum").performClick();
		IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
		// Request code 11 is the crop; cell 2 holds c2, which is photos.get(1).
		assertEquals(11, crop.requestCode);
		assertEquals(Uri.fromFile(photos.get(1)), crop.intent.getData());
		assertFalse(sent("getPhoto"));

		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The crop returns a 200x200 bitmap under "data", and the picker writes it to avatar.png
		// before sending that path.
		shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		String avatar = Environment.getExternalStorageDirectory() + "/Android/data/cn.galnevel.findchat/cache/tmp/avatar.png";
		assertEquals(avatar, awaitUnity("getPhoto"));
		assertEquals(200, BitmapFactory.decodeFile(avatar).getWidth());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void selectOneTakesAGalleryPickToTheCrop() throws Exception {
		main.callSystemPhoto(true);
		SelectOneActivity picker = open(main, SelectOneActivity.class);
		showAlbum(picker, 2);
		// A single album shows no camera tile, so Shots has exactly one cell, s1.
		assertEquals(1, ((GridView) view(picker, "gd")).getAdapter().getCount());
		// Here the checkbox starts a gallery request with code 0; the Uri it returns is then
		// handed to the crop with code 11.
		view(cell(picker, 0), "cb").performClick();
		IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(0, gallery.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(11, crop.requestCode);
		assertEquals(picked, crop.intent.getData());
	}

	@Test
	public void theCameraTilePutsAnUprightPhotoIntoEachPicker() throws Exception {
		// Each picker is built without an intent, and its cell 0 is the camera tile, which starts
		// a capture with request code 100.
		for (Class<? extends Activity> type : new Class[] { SelectOneActivity.class, HtmlMorePictureActivity.class,
				HtmlPicUploadActivity.class }) {
			Activity picker = Robolectric.buildActivity(type).setup().get();
			ImageView tile = (ImageView) view(cell(picker, 0), "ivalbum");
			tile.performClick();
			IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
			assertEquals(100, camera.requestCode);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// Writes a 140x70 landscape PNG where the capture intent asked for output, as a camera
			// would.
			File shot = png(new File(output.getPath()), 140, 70, 0xff0000ff);
			// photos and the static rows grow on every round, so the expected cell count rises
			// from 5 to 6 to 7.
			photos.add(0, shot);
			TestSupport.MediaStore.rows.add(0, new Object[] { shot.getPath(), "1", "Camera" });

			shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
			GridView grid = (GridView) view(picker, "gd");
			// Polls for up to about 5 s, idling the main looper each time, until the grid holds
			// the new photo plus the tile.
			for (int i = 0; i < 100 && grid.getAdapter().getCount() != photos.size() + 1; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(type.getSimpleName(), photos.size() + 1, grid.getAdapter().getCount());
			// The first broadcast must be the media-scan request for the shot's file Uri.
			Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
			assertEquals(Uri.fromFile(shot), scan.getData());
			// Clearing the broadcasts makes the next round's get(0) that round's own scan.
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
			Bitmap upright = BitmapFactory.decodeFile(shot.getPath());
			// The saved shot is narrower than 140 yet still wider than tall, so it was rewritten
			// smaller while staying landscape.
			assertTrue(upright.getWidth() < 140 && upright.getWidth() > upright.getHeight());
		}
	}

	@Test
	public void aCameraThatLeftNoPhotoChangesNoPicker() throws Exception {
		for (Class<? extends Activity> type : new Class[] { SelectOneActivity.class, HtmlMorePictureActivity.class,
				HtmlPicUploadActivity.class }) {
			Activity picker = Robolectric.buildActivity(type).setup().get();
			view(cell(picker, 0), "ivalbum").performClick();
			IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
			// No file is written at this output path before the result arrives.
			File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
			// The grid count does not change here, so the loop waits for the scan broadcast
			// instead.
			for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
			assertEquals(type.getSimpleName(), Uri.fromFile(shot), scan.getData());
			// The picker leaves no file at the output path, and the grid keeps its 3 photos plus
			// the tile.
			assertFalse(shot.exists());
			assertEquals(photos.size() + 1, ((GridView) view(picker, "gd")).getAdapter().getCount());
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		}
	}

	@Test
	public void theUploadPickerShowsAPhotoOfAnotherAlbum() {
		HtmlPicUploadActivity picker = Robolectric.buildActivity(HtmlPicUploadActivity.class).setup().get();
		// In the Camera album there is no tile, so cell 0 is a photo, and its position in the
		// album, 0, is passed to the viewer.
		showAlbum(picker, 1);
		view(cell(picker, 0), "ivalbum").performClick();
		PictureWatchActivity watch = open(picker, PictureWatchActivity.class);
		assertEquals(0, watch.getIntent().getIntExtra("position", -1));
	}

	@Test
	public void severalPhotosAreUploadedWithThePlayerId() throws Exception {
		// Arguments are the maximum selection, the player id and the upload URL.
		main.callMoreSystemPhoto(2, "p1", url());
		HtmlMorePictureActivity picker = open(main, HtmlMorePictureActivity.class);
		// Both the checkbox and the row around it toggle selection; c1 is cell 1 and s1 is cell 3,
		// and the label counts as "selected/max完成".
		view(cell(picker, 1), "cb").performClick();
		view(cell(picker, 3), "rlListAlbumcb").performClick();
		TextView complete = (TextView) view(picker, "tvComplete");
		assertEquals("2/2完成", complete.getText().toString());
		complete.performClick();
		assertTrue(sent("startUpload"));
		assertTrue(picker.isFinishing());

		JSONObject answer = new JSONObject(awaitUnity("uploadEnd"));
		assertEquals("p1", answer.getString("playerId"));
		// Files are named in the order they were picked, and the server must hold s1's exact
		// bytes.
		assertEquals("[\"c1.png\",\"s1.png\"]", answer.getJSONArray("files").toString());
		assertArrayEquals(Files.readAllBytes(photos.get(2).toPath()), server.getUpload("s1.png"));
	}

	@Test
	public void theSelectionStopsAtMaxCountAndAnAlbumSwitchResetsIt() throws Exception {
		main.callMoreSystemPhoto(1, "p1", url());
		HtmlMorePictureActivity picker = open(main, HtmlMorePictureActivity.class);
		TextView complete = (TextView) view(picker, "tvComplete");
		view(cell(picker, 1), "cb").performClick();
		CheckBox second = (CheckBox) view(cell(picker, 2), "cb");
		// With a maximum of 1, a second pick shows a toast and unchecks the box instead of
		// selecting.
		second.performClick();
		assertEquals("不能再多了", ShadowToast.getTextOfLatestToast());
		assertFalse(second.isChecked());
		assertEquals("1/1完成", complete.getText().toString());
		// Tapping the selected cell's row deselects it, which frees the one slot again.
		view(cell(picker, 1), "rlListAlbumcb").performClick();
		assertEquals("0/1完成", complete.getText().toString());
		view(cell(picker, 2), "cb").performClick();
		assertEquals("1/1完成", complete.getText().toString());

		showAlbum(picker, 1);
		ListView albums = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View row = albums.getAdapter().getView(1, null, albums);
		assertEquals("Camera", ((TextView) view(row, "tvName")).getText().toString());
		assertEquals("2张", ((TextView) view(row, "tvCount")).getText().toString());
		// Switching album clears the selection, so the label loses its count.
		assertEquals("完成", complete.getText().toString());
		// Camera holds two photos and no tile.
		assertEquals(2, ((GridView) view(picker, "gd")).getAdapter().getCount());
		view(cell(picker, 1), "cb").performClick();
		assertEquals("1/1完成", complete.getText().toString());

		view(cell(picker, 1), "ivalbum").performClick();
		PictureWatchActivity watch = open(picker, PictureWatchActivity.class);
		// In Camera, cell 1 is c2, so both the position and the list index passed to the viewer
		// are 1.
		assertEquals(1, watch.getIntent().getIntExtra("position", -1));
		assertEquals(photos.get(1).getPath(),
				((List<Photo>) watch.getIntent().getSerializableExtra("photo")).get(1).getPath());
		ImageView shown = (ImageView) view(watch, "ivWatch");
		// The viewer loads the image after setup, so this waits up to about 5 s for a drawable.
		for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(shown.getDrawable());
	}

	@Test
	public void aFailedUploadIsReported() throws Exception {
		main.callMoreSystemPhoto(3, "p1", url());
		HtmlMorePictureActivity picker = open(main, HtmlMorePictureActivity.class);
		cell(picker, 1); // the grid binds 完成 as it shows its cells
		view(picker, "tvComplete").performClick();
		// With the server up and nothing chosen, the result is "failed"; with the server stopped
		// and one photo chosen, it is "exception".
		assertEquals("failed", awaitUnity("uploadEndBad"));

		server.stop();
		// Clearing the log lets awaitUnity find the second uploadEndBad rather than the first.
		ShadowLog.clear();
		main.callMoreSystemPhoto(3, "p1", url());
		picker = open(main, HtmlMorePictureActivity.class);
		view(cell(picker, 1), "cb").performClick();
		view(picker, "tvComplete").performClick();
		assertEquals("exception", awaitUnity("uploadEndBad"));
	}

	@Test
	public void theWebPageAlbumOpensTheMultiPicker() {
		// The web page's album call opens the multi picker with a maximum of 6.
		new JavaScriptinterface(main).callNativeAlbum();
		HtmlMorePictureActivity picker = open(main, HtmlMorePictureActivity.class);
		assertEquals(6, picker.getIntent().getIntExtra("maxCount", 0));
	}

	@Test
	public void allPhotosIsThereWithoutAnyImage() throws Exception {
		// The provider registered in setUp reads these static rows on every query, so clearing
		// them leaves only the camera tile.
		TestSupport.MediaStore.rows.clear();
		main.callSystemPhoto(false);
		assertEquals(1, ((GridView) view(open(main, SelectOneActivity.class), "gd")).getAdapter().getCount());
	}
}
