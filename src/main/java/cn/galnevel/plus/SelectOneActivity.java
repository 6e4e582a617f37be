/*
 * Shows a grid of the device's pictures so the player can pick one, with a popup album list that
 * swaps what the grid shows. The albums are read from the media store into one list, and the
 * popup's adapter shares that same list. onActivityResult drives the rest. A camera shot is
 * re-encoded on a worker thread through HtmlMorePictureActivity's rotation helpers, and then the
 * albums are reloaded. A gallery pick goes to the system crop screen, and the cropped bitmap is
 * saved as avatar.png with its path sent to Unity's getPhoto.
 */
package cn.galnevel.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.galnevel.plus.adapter.AlbumListAdapter;
import cn.galnevel.plus.adapter.ShowPictureOneAdapter;
import cn.galnevel.plus.utils.MediaStoreHelper;
import cn.galnevel.plus.utils.PhotoDirectory;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择一张图片：isCircle为true时先裁剪成头像，否则直接把路径发给Unity
 */
public class SelectOneActivity extends FragmentActivity {

	private Context mContext = null;
	private GridView gv = null;
	private TextView tvComplete = null;
	private PopupWindow popupWindow;
	private ListView listView;
	private List<PhotoDirectory> directories;
	private ShowPictureOneAdapter adapter;
	/**
	 * This is the request code for camera shots, and an OK result with it starts photoThread.
	 * Because it is public, code outside this class can start the camera with it.
	 */
	public static final int CAMERAREQUEST = 100;
	/**
	 * A gallery pick under IMAGE_CODE is forwarded to the crop screen under PICTURE, and
	 * saveAvatar stores the PICTURE result. The codes must stay distinct.
	 */
	private final int IMAGE_CODE = 0;
	private final int PICTURE = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(Util.getLayoutResIDByName(mContext, "picture"));
		TextView cutpicTv = (TextView) findViewById(Util.getIdResIDByName(mContext, "cutpicTv"));
		tvComplete = (TextView) findViewById(Util.getIdResIDByName(mContext, "tvComplete"));
		TextView listTv = (TextView) findViewById(Util.getIdResIDByName(mContext, "listTv"));
		// createFromAsset throws when the asset is absent, so the app must ship this font.
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/1.TTF");
		cutpicTv.setTypeface(typeFace);
		tvComplete.setTypeface(typeFace);
		listTv.setTypeface(typeFace);
		gv = (GridView) findViewById(Util.getIdResIDByName(mContext, "gd"));
		listTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWindow(v);
			}
		});
		adapter = new ShowPictureOneAdapter(this, tvComplete, getIntent().getBooleanExtra("isCircle", false));
		gv.setAdapter(adapter);
		// The list is created before loadPhotos fills it. The popup's AlbumListAdapter later keeps
		// this same list object, so it must be refilled in place, never replaced.
		directories = new ArrayList<PhotoDirectory>();
		loadPhotos();
		findViewById(Util.getIdResIDByName(mContext, "ivBack")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 读取相册，展示所有图片，首项为相机
	private void loadPhotos() {
		MediaStoreHelper.getPhotoDirs(this, new Bundle(), new MediaStoreHelper.PhotosResultCallback() {
			@Override
			public void onResultCallback(List<PhotoDirectory> dirs) {
				directories.clear();
				directories.addAll(dirs);
				// Index 0 is always the all-pictures album, which MediaStoreHelper adds even when
				// there are no pictures, so the grid starts with everything.
				adapter.setList(directories.get(0).getPhotos(), "isShowCamera", 1, false);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void showWindow(View parent) {
		// The popup is built once and reused. Its height is a fixed 1000 px, and ColorDrawable(0)
		// gives it a transparent background.
		if (popupWindow == null) {
			View view = LayoutInflater.from(mContext).inflate(Util.getLayoutResIDByName(mContext, "picture_list"), null);
			listView = (ListView) view.findViewById(Util.getIdResIDByName(mContext, "pictureList"));
			listView.setAdapter(new AlbumListAdapter(mContext, directories));
			popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, 1000);
			popupWindow.setAnimationStyle(Util.getStyleResIDByName(mContext, "anim_popup_downtoup"));
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		}
		popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// The listener is set again on every show and replaces the previous one. Position 0, the
		// all-pictures album, keeps the camera entry, and every other album drops it.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setList(directories.get(position).getPhotos(),
						position == 0 ? "isShowCamera" : "isNoCamera", 1, true);
				adapter.clearlistAddress();
				adapter.notifyDataSetChanged();
				tvComplete.setText("完成");
				popupWindow.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result of any request only refreshes the grid.
		if (resultCode != Activity.RESULT_OK) {
			adapter.notifyDataSetChanged();
		} else if (requestCode == CAMERAREQUEST) {
			// Decoding and re-encoding the shot run off the UI thread, and photoThread hands back
			// to the UI thread when it is done.
			new photoThread().start();
		} else if (requestCode == IMAGE_CODE) {
			// 系统相册选的图片也去裁剪
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(data.getData(), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PICTURE);
		} else if (requestCode == PICTURE) {
			// With return-data set to true, the crop screen puts the cropped bitmap itself in the
			// "data" extra.
			saveAvatar((Bitmap) data.getParcelableExtra("data"));
		}
	}

	// 裁剪后的头像存为avatar.png，与MainActivity.saveMyBitmap同一目录，并把完整路径发给Unity
	private void saveAvatar(Bitmap bitmap) {
		String path = Environment.getExternalStorageDirectory().toString()
				+ "/Android/data/cn.galnevel.findchat/cache/tmp/";
		// The folder may not exist yet. If writing fails, the stack trace is printed, but the path
		// is still sent and the activity still finishes.
		new File(path).mkdirs();
		try {
			FileOutputStream fOut = new FileOutputStream(path + "avatar.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "getPhoto", path + "avatar.png");
		finish();
	}

	/**
	 * 把相机拍的照片转正后存回原处，通知媒体库扫描并重新读取相册
	 */
	class photoThread extends Thread {
		@Override
		public void run() {
			// The shot's path is built from ShowPictureOneAdapter's static picPath and picName.
			String file = ShowPictureOneAdapter.picPath
					+ ShowPictureOneAdapter.picName + ".png";
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decoding with inSampleSize 7 shrinks each side by a factor of up to 7, so a large
			// camera photo is written back much smaller than it was taken.
			opts.inSampleSize = 7;
			try {
				// 照片不存在或无法解码时在这里抛出，原文件不动
				Bitmap bitmap = HtmlMorePictureActivity.rotateBitmap(
						HtmlMorePictureActivity.readPictureDegree(file), BitmapFactory.decodeFile(file, opts));
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The scan broadcast and the reload run on the UI thread even when rewriting failed,
			// because loadPhotos changes the grid adapter, which only the UI thread may touch.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(Uri.fromFile(ShowPictureOneAdapter.fileCameraBack));
					sendBroadcast(mediaScanIntent);
					loadPhotos();
				}
			});
		}
	}
}
