/*
 * Feeds a grid of local photos from which one picture is picked and sent to the Unity side, either
 * as a file path or through the system crop screen. setList must run before the grid is shown,
 * because it supplies the photos, the display mode, the selection limit and the isSelected map
 * that getView reads. In "isShowCamera" mode, tile 0 starts camera capture and every later tile is
 * shifted one place against the list. The Context must be a SelectOneActivity, since the click
 * handlers cast it to start activities for results and to finish it. The static file fields carry
 * the last capture and crop targets.
 */
package cn.galnevel.plus.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galnevel.plus.SelectOneActivity;
import cn.galnevel.plus.UnityConfig;
import cn.galnevel.plus.Util;
import cn.galnevel.plus.utils.Photo;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowPictureOneAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<Photo> list;
	private Context mContext;
	private boolean isCircle;
	/**
	 * Keyed by list index, not by grid position; setList rebuilds it with one false entry per
	 * photo.
	 */
	HashMap<Integer, Boolean> isSelected;// 用来控制CheckBox的选中状况
	private int screenwidth;
	private int screenheight;
	/**
	 * Counts checked boxes; setList and setFileCameraBack reset it to zero.
	 */
	private int chooseCount = 0;
	TextView tvComplete;
	private int maxCount;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Paths of checked photos in click order; the tvComplete handlers read it, and only
	 * clearlistAddress empties it.
	 */
	private List<String> listAddress = new ArrayList<String>();
	/**
	 * Only "isShowCamera" and "isNoCamera" get images and listeners in getView; any other value
	 * yields sized but empty tiles.
	 */
	private String flag = "";//标志，来区分是否展示为相机
	private final String IMAGE_TYPE = "image/*";
	private final int IMAGE_CODE = 0; // 选择本地图片的请求代码
	/**
	 * picPath and picName are set on each camera tap and joined into fileCameraBack; fileCutPic is
	 * the image last handed to the cropper or chosen through tvComplete.
	 */
	public static String picPath;
	public static String picName;
	public static File fileCameraBack;
	public static File fileCutPic;//截图后的文件图片
	/**
	 * Request code for crop results, kept apart from IMAGE_CODE and
	 * SelectOneActivity.CAMERAREQUEST.
	 */
	private static final int PICTURE = 11;
	private DisplayImageOptions options;// 定义一些配置
	/**
	 * tvComplete is the "done" label that shows the count and sends the pick; the screen width
	 * taken here sets the tile size.
	 */
	public ShowPictureOneAdapter(Context context,TextView tvComplete, boolean isCircle) {
		this.isCircle = isCircle;
		list = new ArrayList<Photo>();
		mContext = context;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		screenwidth = wm.getDefaultDisplay().getWidth();// 获取屏幕分辨率宽度
		screenheight = wm.getDefaultDisplay().getHeight();// 获取屏幕分辨率高度
		this.tvComplete = tvComplete;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.memoryCacheExtraOptions(96, 120).build();
		// Applies the configuration to the process-wide ImageLoader singleton, so every new
		// adapter configures it again.
		imageLoader.init(config);
		// The morepictureback drawable serves as the stub, empty and failure image; RGB_565 uses
		// two bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showStubImage(
						Util.getIdResIDByName(mContext, "morepictureback"))
				.showImageForEmptyUri(
						Util.getIdResIDByName(mContext, "morepictureback"))
				.showImageOnFail(
						Util.getIdResIDByName(mContext, "morepictureback"))
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}
	@Override
	public int getCount() {
		// The camera tile adds one slot, so 10 photos give 11 positions.
		if (flag.equals("isShowCamera")) {
			return list.size() + 1;
		} else {
			return list.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// Indexes the list directly, without the one-place shift getView uses in camera mode.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int itemPosition=position;
		// A fresh view and holder are inflated on every call and convertView is ignored, so no
		// listener from another position can carry over.
		final ViewHolder holder = new ViewHolder();
		mInflater = LayoutInflater.from(mContext);
		convertView = mInflater.inflate(Util
				.getLayoutResIDByName(mContext, "albumlist"), null);
		holder.iv = (ImageView) convertView.findViewById(Util
				.getIdResIDByName(mContext, "ivalbum"));
		holder.cb = (CheckBox) convertView.findViewById(Util
				.getIdResIDByName(mContext, "cb"));
		holder.rlListAlbum = (RelativeLayout) convertView.findViewById(Util
				.getIdResIDByName(mContext, "rlListAlbum"));
		ViewGroup.LayoutParams params = holder.iv.getLayoutParams();
		// Three square columns: for a width of 1080 px, (1080 - 20) / 3 = 353 px.
		params.height = (screenwidth - 20) / 3;
		params.width = (screenwidth - 20) / 3;
		holder.iv.setLayoutParams(params);

		if (flag.equals("isShowCamera")) {
			if (position == 0) {
				Glide
						.with(mContext)
						.load(Util.getDrawableResIDByName(mContext,"caremaon"))
						.centerCrop().thumbnail(0.1f).into(holder.iv);
				// The "plus" tag is how the image click handler tells the camera tile apart.
				holder.iv.setTag("plus");
				holder.cb.setVisibility(View.GONE);
				
			} else {
				// The checkbox is hidden here, so a pick happens through image taps or the camera.
				holder.cb.setVisibility(View.GONE);
				Glide
				.with(mContext)
				.load(new File (list.get(position - 1).getPath()))
				.centerCrop().thumbnail(0.1f).into(holder.iv);
				// The tag is a Photo, so its equals("plus") check is false.
				holder.iv.setTag(list.get(position - 1));
				holder.cb.setChecked(isSelected.get(position - 1));
			}
			// Toggles the photo at itemPosition - 1 and keeps chooseCount and listAddress in step.
			// With maxCount 1, a second check raises the count to 2, so the count is pinned back
			// to 1, that box is unchecked and a toast appears.
			holder.cb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSelected.get(itemPosition - 1)) {
						isSelected.put(itemPosition - 1, false);
						chooseCount--;
						listAddress.remove(list.get(itemPosition - 1)
								.getPath());
					} else {
						isSelected.put(itemPosition - 1, true);
						chooseCount++;
						listAddress.add(list.get(itemPosition - 1).getPath());
					}
					if (chooseCount <= maxCount) {
						tvComplete.setText(chooseCount + "/" + maxCount + "完成");
					}else{	//如果选择的照片超过maxCount则提示并取消选中
						chooseCount=maxCount;
						isSelected.put(itemPosition - 1, false);
						Toast.makeText(mContext,"不能再多了", Toast.LENGTH_SHORT).show();
					}
					notifyDataSetChanged();
				}
			});
			holder.iv.setOnClickListener(new OnClickListener() {
				@SuppressLint("ShowToast") 
				@Override
				//点击图片打开裁剪这部分代码
				public void onClick(View view) {
					if (view.getTag().equals("plus")) {//表示这是点击了第一个图片，即相机图标
						holder.iv.setImageResource(Util.getDrawableResIDByName(mContext, "cameraoff"));
						// The capture target is the external storage root + "/Android/" + current
						// milliseconds + ".png".
						picPath = Environment
								.getExternalStorageDirectory().toString()
								+ "/Android/";//改变第一个图标为相机长按效果，并获取到sd卡的根文件路径，在拼接上Android的文件夹路径
						picName = String.valueOf(System
								.currentTimeMillis());//获取系统当前时间，作为文件名
						fileCameraBack = new File(picPath
								+ picName + ".png");//文件的全名称
						Intent openCameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// EXTRA_OUTPUT makes the camera app write the full image to
						// fileCameraBack; the result returns to SelectOneActivity under
						// CAMERAREQUEST.
						Uri imageUri = Uri.fromFile(fileCameraBack);
						openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								imageUri);
						((SelectOneActivity)mContext).startActivityForResult(openCameraIntent, SelectOneActivity.CAMERAREQUEST);//此处的请求通道设为100，在接收返回数据时要用到
					} else {
						if(isCircle){//点击图片进行裁剪
							// position - 1 maps the grid slot to the list entry.
							fileCutPic = new File(list.get(position - 1).getPath());
				            Uri originalUri = Uri.fromFile(fileCutPic);  
				            Intent intent = new Intent();  
				            // Asks the system cropper for a 1:1 crop at 200x200 px, with
				            // return-data asking for the bitmap in the result extras; the result
				            // comes back under PICTURE.
				            intent.setAction("com.android.camera.action.CROP");  
				            intent.setDataAndType(originalUri, "image/*");  
				            intent.putExtra("crop", "true"); 
				            intent.putExtra("outputX", 200);  
				            intent.putExtra("outputY", 200);  
				            intent.putExtra("aspectX", 1);    
				            intent.putExtra("aspectY", 1);

				            intent.putExtra("return-data", true);
							((SelectOneActivity)mContext).startActivityForResult(intent,PICTURE);//intent是设置好的内容
						}else{//不经裁剪，返回原照片对应的路径
							// Without cropping, the raw path goes to the getPhoto method of
							// UnityConfig.GameObject, and the picker closes.
							UnityPlayer.UnitySendMessage(UnityConfig.GameObject,"getPhoto",list.get(position - 1).getPath());
							((SelectOneActivity)mContext).finish();
						}
						
					}

				}
			});
			// Every getView call replaces this handler, so the one set by the most recently bound
			// tile is active.
			tvComplete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					String strAddress = "";
					// Each pass overwrites strAddress, leaving the last selected path: ["a", "b"]
					// gives "b", and an empty list gives "".
					for (int i = 0; i < listAddress.size(); i++) {
						strAddress = listAddress.get(i);
					}
				
					fileCutPic = new File(strAddress);
		            Uri originalUri = Uri.fromFile(fileCutPic);  
					// 没选照片时不裁剪，和方图一样发送空路径并关闭
					if (isCircle && !strAddress.equals("")) {
						Intent intent = new Intent();
						//原生裁剪头像方法
						intent.setAction("com.android.camera.action.CROP");  
			            intent.setDataAndType(originalUri, "image/*");  
			            intent.putExtra("crop", "true"); 
			            intent.putExtra("outputX", 200);  
			            intent.putExtra("outputY", 200);  
			            intent.putExtra("aspectX", 1);    
			            intent.putExtra("aspectY", 1);

			            intent.putExtra("return-data", true); 
			            ((SelectOneActivity)mContext).startActivityForResult(intent,PICTURE);
					} else {
						UnityPlayer.UnitySendMessage(UnityConfig.GameObject,"getPhoto",strAddress);
						((SelectOneActivity)mContext).finish();//这里执行后把现在的界面活动销毁。
					}
				}
			});

		} else {
			// Without a camera tile, position equals the list index.
			if (flag.equals("isNoCamera")) {
				holder.cb.setVisibility(View.GONE);
				Glide
				.with(mContext)
				.load(new File (list.get(position).getPath()))
				.centerCrop().thumbnail(0.1f).into(holder.iv);
				holder.iv.setTag(list.get(position));
				holder.cb.setChecked(isSelected.get(position));
				// Uses the same toggle and limit as camera mode, then also opens the system
				// content picker for images under IMAGE_CODE 0.
				holder.cb.setOnClickListener(new OnClickListener() { 
					@Override
					public void onClick(View v) {
						if (isSelected.get(itemPosition)) {
							isSelected.put(itemPosition, false);
							chooseCount--;
							listAddress.remove(list.get(itemPosition).getPath());
						} else {
							isSelected.put(itemPosition, true);
							chooseCount++;
							listAddress.add(list.get(itemPosition).getPath());
						}
						if (chooseCount <= maxCount) {
							tvComplete.setText(chooseCount + "/" + maxCount + "完成");
						}else{
							chooseCount=maxCount;
							isSelected.put(itemPosition, false);
							Toast.makeText(mContext,"不能再多了", Toast.LENGTH_SHORT).show();
						}
						notifyDataSetChanged();
						Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
						getAlbum.setType("image/*");
						((SelectOneActivity)mContext).startActivityForResult(getAlbum, IMAGE_CODE);
					}
				});
				// Tapping a photo crops it when isCircle is set, otherwise sends its path to Unity
				// and closes the picker.
				holder.iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fileCutPic = new File(list.get(itemPosition).getPath());
			            Uri originalUri = Uri.fromFile(fileCutPic);  
						if (isCircle) {
							Intent intent = new Intent();
							intent.setAction("com.android.camera.action.CROP");  
				            intent.setDataAndType(originalUri, "image/*");  
				            intent.putExtra("crop", "true"); 
				            intent.putExtra("outputX", 200);  
				            intent.putExtra("outputY", 200);  
				            intent.putExtra("aspectX", 1);    
				            intent.putExtra("aspectY", 1);

				            intent.putExtra("return-data", true); 
							((SelectOneActivity)mContext).startActivityForResult(intent, PICTURE);
						}else{
							UnityPlayer.UnitySendMessage(UnityConfig.GameObject,"getPhoto",list.get(itemPosition).getPath());
							((SelectOneActivity)mContext).finish();
						}
					}
				});
				
				// Joins the selected paths with commas: ["a", "b"] gives "a,b".
				tvComplete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						String strAddress = "";
						for (int i = 0; i < listAddress.size(); i++) {
							if (i == (listAddress.size() - 1)) {
								strAddress += listAddress.get(i);
							} else {
								strAddress += listAddress.get(i) + ",";
							}
						}
					}
				});
			}
		}

		return convertView;
	
	}
	@SuppressLint("UseSparseArrays") 
	public void setList(List<Photo> listAlbumAll,String flag, int maxCount, boolean isReset) {
		this.list = listAlbumAll;
		this.flag = flag;//"isShowCamera"表示首项展示相机，"isNoCamera"表示不展示
		this.maxCount = maxCount;
		chooseCount = 0;
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}

	}

	/**
	 * Unchecks every photo and shows a plain "完成" label without a count; listAddress is left as
	 * is.
	 */
	public void setFileCameraBack() {
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}
		chooseCount = 0;
		tvComplete.setText("完成");
	}
	public void clearlistAddress() {
		listAddress.clear();
	}
	
	/**
	 * A new holder is made for each getView call and is never stored on the view.
	 */
	public final class ViewHolder {
		ImageView iv;
		CheckBox cb;
		RelativeLayout rlListAlbum;
	}
}
