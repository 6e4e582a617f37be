/*
 * Drives a photo-picker grid in which each tile is a thumbnail with a checkbox, optionally
 * preceded by a camera tile at position 0, and then uploads the checked files. setList must run
 * first: it installs the photos, the mode flag and the limit, and builds the isSelected map that
 * every tile bind reads. The click handlers keep isSelected, chooseCount and listAddress in step
 * and refresh the tvComplete label. Tapping tvComplete shows a spinning overlay and starts a
 * worker thread that posts a multipart request. That thread reports back through myHandler, which
 * hides the overlay and, on success, returns the response body to HtmlPicUploadActivity and
 * finishes it.
 */
package cn.galnevel.plus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galnevel.plus.HtmlPicUploadActivity;
import cn.galnevel.plus.PictureWatchActivity;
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
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class HtmlPicAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Photo> list;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	private DisplayImageOptions options;
	private int screenwidth;
	private int screenheight;
	/**
	 * Selection flags keyed by list index rather than grid position, so in camera mode grid
	 * position 3 maps to key 2. setList creates the map and fills keys 0..size-1 with false; until
	 * then it is null.
	 */
	HashMap<Integer,Boolean> isSelected;
	/**
	 * Paths of the checked photos in the order they were checked; upload sends exactly these
	 * files.
	 */
	private List<String> listAddress=new ArrayList<String>();
	/**
	 * Selects the layout: "isShowCamera" adds the camera tile and "isNoCamera" shows photos only.
	 * With any other value getView binds nothing and returns a bare inflated tile.
	 */
	private String flag="";
	/**
	 * Static, so the values are shared by every instance; they are set each time the camera tile
	 * is tapped and describe the file the camera app is asked to write.
	 */
	public static String picPath;
	public static String picName;
	public static File fileCameraBack;
	TextView tvComplete;
	private String GameObject="Main Camera";
	private HtmlPicUploadActivity activity;
	private final OkHttpClient client = new OkHttpClient();
	private int count=0;
	private RelativeLayout picRe;
	private ImageView progress1;
	private Animation animation;
	/**
	 * Response body written by the upload thread before it sends message 10 and read by myHandler
	 * on the handler's thread.
	 */
	private String jsonString;
	private String uploadUrl;
	private String playId;

	
	/**
	 * Gives the shared OkHttp client 60-second connect and read timeouts, takes the screen width
	 * for tile sizing, and sets up the global ImageLoader and its display options.
	 */
	public HtmlPicAdapter(Context c, TextView tvComplete, HtmlPicUploadActivity activity, String playId, String uploadUrl,RelativeLayout picRe,ImageView progress1) {
		this.progress1=progress1;
		this.picRe=picRe;
		this.uploadUrl=uploadUrl;
		this.playId=playId;
		client.setConnectTimeout(60, TimeUnit.SECONDS);
		client.setReadTimeout(60, TimeUnit.SECONDS);
		this.activity=activity;
		list=new ArrayList<Photo>();
		mContext=c;
		WindowManager wm=(WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		screenwidth=wm.getDefaultDisplay().getWidth();
		screenheight=wm.getDefaultDisplay().getHeight();
		this.tvComplete=tvComplete;
		//ImageLoader configuration
		ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(mContext)
						  .threadPriority(Thread.NORM_PRIORITY-2)
						  .denyCacheImageMultipleSizesInMemory()
						  .discCacheFileNameGenerator(new Md5FileNameGenerator())
						  .tasksProcessingOrder(QueueProcessingType.LIFO)
						  .memoryCacheExtraOptions(96,120)
						  .build();
		// Initialises the process-wide ImageLoader singleton: LIFO processing makes the most
		// recently requested images load first, and the memory cache is capped at 96x120 per
		// image.
		ImageLoader.getInstance().init(config);
		//ImageOptions
		options = new DisplayImageOptions.Builder()
		    .showStubImage(Util.getIdResIDByName(mContext, "morepictureback"))
		    .showImageForEmptyUri(Util.getIdResIDByName(mContext, "morepictureback"))
		    .showImageOnFail(Util.getIdResIDByName(mContext, "morepictureback"))
		    .cacheInMemory(true)
		    .cacheOnDisc(true)
		    .displayer(new SimpleBitmapDisplayer())
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		    .build();
	}
	
	@Override
	public int getCount() {
		// Camera mode reserves one extra cell for the camera tile, so 5 photos give 6 cells.
		return flag.equals("isShowCamera")?list.size()+1:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every call inflates a fresh tile and overwrites the convertView argument, so no holder
		// is recycled and all listeners are rebuilt on each bind.
		final int po=position;
		final ViewHolder holder=new ViewHolder();
		mInflater=LayoutInflater.from(mContext);
		convertView=mInflater.inflate(Util.getLayoutResIDByName(mContext, "albumlist"), null);
		holder.iv=(ImageView) convertView.findViewById(Util.getIdResIDByName(mContext, "ivalbum"));
		holder.cb=(CheckBox) convertView.findViewById(Util.getIdResIDByName(mContext, "cb"));
		holder.rlListAlbumcb=(RelativeLayout) convertView.findViewById(Util.getIdResIDByName(mContext, "rlListAlbumcb"));
		holder.rlListAlbum=(RelativeLayout) convertView.findViewById(Util.getIdResIDByName(mContext, "rlListAlbum"));
		ViewGroup.LayoutParams para=holder.iv.getLayoutParams();
		// Three square tiles per row with 20 px taken off the width; on a 1080 px screen,
		// (1080-20)/3 = 353 with integer division.
		para.height=(screenwidth-20)/3;
		para.width=(screenwidth-20)/3;
		holder.iv.setLayoutParams(para);
		if(flag.equals("isShowCamera")){
			
			if(position==0){
				Glide.with(mContext).load(Integer.valueOf(Util.getDrawableResIDByName(mContext, "caremaon"))).centerCrop().thumbnail(0.1f).into(holder.iv);
				// The "plus" tag is how the image click handler tells the camera tile apart from
				// photo tiles, which are tagged with their Photo.
				holder.iv.setTag("plus");  
				holder.cb.setVisibility(View.GONE);
				holder.rlListAlbumcb.setVisibility(View.GONE);
			}else{
				holder.rlListAlbumcb.setVisibility(View.VISIBLE);
				holder.cb.setVisibility(View.VISIBLE);
				// Photo tiles are shifted by one past the camera tile, so grid position 3 shows
				// list index 2.
				Glide.with(mContext).load(new File(list.get(position-1).getPath())).centerCrop().thumbnail(0.1f).into(holder.iv);
				ViewGroup.LayoutParams pa=holder.iv.getLayoutParams();
				pa.height=(screenwidth-20)/3;
				pa.width=(screenwidth-20)/3;
				holder.iv.setLayoutParams(pa);
				holder.iv.setTag(list.get(position-1));
				// The Boolean is unboxed here, so a missing key from an unset or shorter map
				// throws.
				holder.cb.setChecked(isSelected.get(position-1));
			}
			
			// The CheckBox toggles its own checked state before this runs, so the handler only
			// updates the model. At the limit, checking one more raises the count to max+1; that
			// is then rolled back with a toast and the box is unchecked. For example, with
			// maxCount 3 and chooseCount 3, tapping an unchecked box gives 4, then back to 3.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The normal path. The else branch below resets an over-limit count back to
					// maxCount and unchecks this tile.
					if(chooseCount<=maxCount){
						if(chooseCount==maxCount){
							if(isSelected.get(po-1)){
								isSelected.put(po-1, false);
								chooseCount=chooseCount-1;
								listAddress.remove(list.get(po-1).getPath());
							}else{
								isSelected.put(po-1, true);
								chooseCount=chooseCount+1;
								listAddress.add(list.get(po-1).getPath());
							}
							if(chooseCount>maxCount){
								listAddress.remove(list.get(po-1).getPath());
								chooseCount=maxCount;
								isSelected.put(po-1, false);
								Toast.makeText(mContext, "\u4e0d\u80fd\u518d\u591a\u4e86", Toast.LENGTH_SHORT).show();
								holder.cb.setChecked(false);
							}else{
								tvComplete.setText(chooseCount+"/"+maxCount+"\u5b8c\u6210");
							}
						}else{
							if(isSelected.get(po-1)){
								isSelected.put(po-1, false);
								chooseCount=chooseCount-1;
								listAddress.remove(list.get(po-1).getPath());
							}else{
								isSelected.put(po-1, true);
								chooseCount=chooseCount+1;
								listAddress.add(list.get(po-1).getPath());
							}
							// Below the limit the label is made fully opaque and shows count/max
							// followed by the label text, e.g. 2/9. At zero it shows the plain
							// label at half opacity.
							tvComplete.setAlpha(1F);
							tvComplete.setBackgroundResource(Util.getDrawableResIDByName(mContext, "selecttvcomplete"));
							if(chooseCount==0){ 
								tvComplete.setText("\u5b8c\u6210");
								tvComplete.setAlpha(0.5F);
							}else{ 
								tvComplete.setText(chooseCount+"/"+maxCount+"\u5b8c\u6210");	 
							}
						}
					}else{
						listAddress.remove(list.get(po-1).getPath());
						chooseCount=maxCount;
						isSelected.put(po-1, false);
						Toast.makeText(mContext, "\u4e0d\u80fd\u518d\u591a\u4e86", Toast.LENGTH_SHORT).show();
						holder.cb.setChecked(false);
					}
				}
			});
			
			// The same rules as the checkbox handler. A click on the surrounding layout does not
			// toggle the CheckBox, so this handler sets the box itself in every branch.
			holder.rlListAlbumcb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(chooseCount<=maxCount){
						if(chooseCount==maxCount){
							if(isSelected.get(po-1)){
								isSelected.put(po-1, false);
								chooseCount=chooseCount-1;
								holder.cb.setChecked(false);
								listAddress.remove(list.get(po-1).getPath());
							}else{
								isSelected.put(po-1, true);
								chooseCount=chooseCount+1;
								holder.cb.setChecked(true);
								listAddress.add(list.get(po-1).getPath());
							}
							if(chooseCount>maxCount){
								listAddress.remove(list.get(po-1).getPath());
								chooseCount=maxCount;
								isSelected.put(po-1, false);
								Toast.makeText(mContext, "\u4e0d\u80fd\u518d\u591a\u4e86", Toast.LENGTH_SHORT).show();
								holder.cb.setChecked(false);
							}else{
								tvComplete.setText(chooseCount+"/"+maxCount+"\u5b8c\u6210");
							}
						}else{
							if(isSelected.get(po-1)){
								isSelected.put(po-1, false);
								chooseCount=chooseCount-1;
								holder.cb.setChecked(false);
								listAddress.remove(list.get(po-1).getPath());
							}else{
								isSelected.put(po-1, true);
								chooseCount=chooseCount+1;
								holder.cb.setChecked(true);
								listAddress.add(list.get(po-1).getPath());
							}
							tvComplete.setAlpha(1F);
							tvComplete.setBackgroundResource(Util.getDrawableResIDByName(mContext, "selecttvcomplete"));
							if(chooseCount==0){ 
								tvComplete.setText("\u5b8c\u6210");
								tvComplete.setAlpha(0.5F);
							}else{ 
								tvComplete.setText(chooseCount+"/"+maxCount+"\u5b8c\u6210");	 
							}
						}
					}else{
						listAddress.remove(list.get(po-1).getPath());
						chooseCount=maxCount;
						isSelected.put(po-1, false);
						Toast.makeText(mContext, "\u4e0d\u80fd\u518d\u591a\u4e86", Toast.LENGTH_SHORT).show();
						holder.cb.setChecked(false);
					}
				}
			});
			holder.iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					if(v.getTag().equals("plus")){
						// Swaps the camera tile's icon before launching the capture.
						holder.iv.setImageResource(Util.getDrawableResIDByName(mContext, "cameraoff"));
						picPath=Environment.getExternalStorageDirectory().toString()+"/Android/";
						picName=String.valueOf(System.currentTimeMillis());
						fileCameraBack=new File(picPath+picName+".png");
						Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						Uri imageUri = Uri.fromFile(fileCameraBack);
						openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						((HtmlPicUploadActivity) mContext).startActivityForResult(openCameraIntent, HtmlPicUploadActivity.CAMERAREQUEST);
					}else{
						// Opens the preview at the tapped photo's list index (po-1 because of the
						// camera tile) and passes the whole photo list.
						Intent inToPictureWatch=new Intent();
						inToPictureWatch.setClass(mContext, PictureWatchActivity.class);
						inToPictureWatch.putExtra("position", po-1);
						// The cast selects the Serializable overload of putExtra for the list.
						inToPictureWatch.putExtra("photo", (Serializable)list);
						mContext.startActivity(inToPictureWatch);
					}
				}
			});
			
			// Replaced on every bind; all the versions are identical, so the last tile bound
			// supplies the active one.
			tvComplete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Joins the selected paths with commas and no trailing comma: [a, b] gives
					// "a,b".
					String strAddress="";
					for(int i=0;i<listAddress.size();i++){
						if(i==listAddress.size()-1){
							strAddress+=listAddress.get(i);
						}else{
							strAddress+=listAddress.get(i)+",";
						}
					}

					// Shows the overlay and spins progress1 at constant speed before the upload
					// thread starts, so the overlay is up while the request runs.
					picRe.setVisibility(View.VISIBLE);
					animation=AnimationUtils.loadAnimation(mContext,Util.getAnimResIDByName(mContext, "rotateimageview"));  
				    LinearInterpolator lin = new LinearInterpolator(); 
					animation.setInterpolator(lin); 
					progress1.startAnimation(animation);
					new uploadpic().start();
				}
			});
		}else if(flag.equals("isNoCamera")){
			// In this mode grid position equals list index, so no offset is applied below.
			holder.cb.setVisibility(View.VISIBLE); 
			Glide.with(mContext).load(new File(list.get(position).getPath())).centerCrop().thumbnail(0.1f).into(holder.iv);
			holder.iv.setTag(list.get(position));
			holder.cb.setChecked(isSelected.get(position));
			// The same selection rules as camera mode, keyed by po directly, with this handler
			// setting the checkbox itself.
			holder.rlListAlbumcb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(chooseCount<=maxCount){
						if(chooseCount==maxCount){
							if(isSelected.get(po)){
								isSelected.put(po, false);
								chooseCount=chooseCount-1;
								holder.cb.setChecked(false);
								listAddress.remove(list.get(po).getPath());
							}else{
								isSelected.put(po, true);
								chooseCount=chooseCount+1;
								holder.cb.setChecked(true);
								listAddress.add(list.get(po).getPath());
							}
							if(chooseCount>maxCount){
								listAddress.remove(list.get(po).getPath());
								chooseCount=maxCount;
								isSelected.put(po, false);
								Toast.makeText(mContext, "\u4e0d\u80fd\u518d\u591a\u4e86", Toast.LENGTH_SHORT).show();
								holder.cb.setChecked(false);
							}else{
								tvComplete.setText(chooseCount+"/"+maxCount+"\u5b8c\u6210");
							}
						}else{
							if(isSelected.get(po)){
								isSelected.put(po, false);
								chooseCount=chooseCount-1;
								holder.cb.setChecked(false);
								listAddress.remove(list.get(po).getPath());
							}else{
								isSelected.put(po, true);
								chooseCount=chooseCount+1;
								holder.cb.setChecked(true);
								listAddress.add(list.get(po).getPath());
							}
							tvComplete.setAlpha(1F);
							tvComplete.setBackgroundResource(Util.getDrawableResIDByName(mContext, "selecttvcomplete"));
							if(chooseCount==0){ 
								tvComplete.setText("\u5b8c\u6210");
								tvComplete.setAlpha(0.5F);
							}else{ 
								tvComplete.setText(chooseCount+"/"+maxCount+"\u5b8c\u6210");	 
							}
						}
					}else{
						listAddress.remove(list.get(po).getPath());
						chooseCount=maxCount;
						isSelected.put(po, false);
						Toast.makeText(mContext, "\u4e0d\u80fd\u518d\u591a\u4e86", Toast.LENGTH_SHORT).show();
						holder.cb.setChecked(false);
					}
				}
			});
			// The CheckBox has already toggled itself, so only model state and the label are
			// updated here.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(chooseCount<=maxCount){
						if(chooseCount==maxCount){
							if(isSelected.get(po)){
								isSelected.put(po, false);
								chooseCount=chooseCount-1;
								listAddress.remove(list.get(po).getPath());
							}else{
								isSelected.put(po, true);
								chooseCount=chooseCount+1;
								listAddress.add(list.get(po).getPath());
							}
							if(chooseCount>maxCount){
								listAddress.remove(list.get(po).getPath());
								chooseCount=maxCount;
								isSelected.put(po, false);
								Toast.makeText(mContext, "\u4e0d\u80fd\u518d\u591a\u4e86", Toast.LENGTH_SHORT).show();
								holder.cb.setChecked(false);
							}else{
								tvComplete.setText(chooseCount+"/"+maxCount+"\u5b8c\u6210");
							}
						}else{
							if(isSelected.get(po)){
								isSelected.put(po, false);
								chooseCount=chooseCount-1;
								listAddress.remove(list.get(po).getPath());
							}else{
								isSelected.put(po, true);
								chooseCount=chooseCount+1;
								listAddress.add(list.get(po).getPath());
							}
							tvComplete.setAlpha(1F);
							tvComplete.setBackgroundResource(Util.getDrawableResIDByName(mContext, "selecttvcomplete"));
							if(chooseCount==0){ 
								tvComplete.setText("\u5b8c\u6210");
								tvComplete.setAlpha(0.5F);
							}else{ 
								tvComplete.setText(chooseCount+"/"+maxCount+"\u5b8c\u6210");	 
							}
						}
					}else{
						listAddress.remove(list.get(po).getPath());
						chooseCount=maxCount;
						isSelected.put(po-1, false);
						Toast.makeText(mContext, "\u4e0d\u80fd\u518d\u591a\u4e86", Toast.LENGTH_SHORT).show();
						holder.cb.setChecked(false);
					}
				}
			});
			// Opens the preview at this photo's list index, passing the whole list.
			holder.iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent inToPictureWatch=new Intent();
					inToPictureWatch.setClass(mContext, PictureWatchActivity.class);
					inToPictureWatch.putExtra("position", po);
					inToPictureWatch.putExtra("photo", (Serializable)list);
					mContext.startActivity(inToPictureWatch);
				
				}
			});
			
			// The same join-and-upload action as in camera mode, reinstalled on each bind.
			tvComplete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String strAddress="";
					for(int i=0;i<listAddress.size();i++){
						if(i==listAddress.size()-1){
							strAddress+=listAddress.get(i);
						}else{
							strAddress+=listAddress.get(i)+",";
						}
					}
					picRe.setVisibility(View.VISIBLE);
					animation=AnimationUtils.loadAnimation(mContext,Util.getAnimResIDByName(mContext, "rotateimageview"));  
				    LinearInterpolator lin = new LinearInterpolator(); 
					animation.setInterpolator(lin); 
					progress1.startAnimation(animation);
					new uploadpic().start();
				}
			});
		}
		return convertView;
	}
	
	public final class ViewHolder{
		ImageView iv;
		CheckBox cb;
		RelativeLayout rlListAlbum;
		RelativeLayout rlListAlbumcb;
	}
	
	/**
	 * Replaces the data and resets all selection state: chooseCount goes to 0, listAddress is
	 * emptied, every flag is set to false, and the label returns to plain text at half opacity. It
	 * must run before any photo tile is bound.
	 */
	public void setList(List<Photo> listAlbumAll, String flag, int maxCount,boolean isReset) {
		list=listAlbumAll;
		this.flag=flag;
		this.maxCount=maxCount;
		chooseCount = 0;
		listAddress.clear();
		isSelected=new HashMap<Integer, Boolean>();
		for(int i=0;i<list.size();i++){
			isSelected.put(i, false);
		}
		tvComplete.setText("\u5b8c\u6210");
		tvComplete.setAlpha(0.5F); 
	}
	
	/**
	 * Unchecks every flag and zeroes the count while keeping the same list; it does not touch
	 * listAddress or the label's opacity.
	 */
	public void setFileCameraBack(){
		for(int i=0;i<list.size();i++){
			isSelected.put(i, false);
		}
		chooseCount=0;
		tvComplete.setText("\u5b8c\u6210");
	}
	
	/**
	 * Empties the selected paths and resets the label text; chooseCount and isSelected are left
	 * unchanged.
	 */
	public void clearlistAddress(){
		listAddress.clear();
		tvComplete.setText("\u5b8c\u6210");
	}
	/**
	 * Sent after "Client-ID " in the Authorization header of every upload request.
	 */
	private static final String IMGUR_CLIENT_ID = "YOUR_CLIENT_ID";
	/**
	 * Every uploaded part is labelled image/png, whatever the file's actual format.
	 */
	private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
	/**
	 * Runs on the uploadpic thread. It builds a multipart form with one "images[]" part per
	 * selected path, named by the file's name, plus a "playerId" field; with no selection only
	 * playerId is sent.
	 */
	public void upload(String url) throws Exception {
		MultipartBuilder builder =new MultipartBuilder()
				.type(MultipartBuilder.FORM);
		for(int i=0;i<listAddress.size();i++){
			builder.addFormDataPart("images[]",
					new File(listAddress.get(i)).getName(),
					RequestBody.create(MEDIA_TYPE_PNG, new File(listAddress.get(i))));
		}
		builder.addFormDataPart("playerId", playId);
		RequestBody requestBody = builder.build();
		Request request = new Request.Builder()
		.header("Authorization", "Client-ID " + IMGUR_CLIENT_ID)
		.url(url).post(requestBody)
		.build();
		Response response = null;
		try {
		  // A blocking call, which is why upload runs off the main thread.
		  response = client.newCall(request).execute();
		  // On a 2xx status the body is kept for myHandler, and message 10 ends the screen with
		  // the result on the handler's thread.
		  if (response.isSuccessful()) {
		    //hand the result to the UI thread
	      	jsonString=response.body().string();
			Message message = new Message();
			message.what=10;
			myHandler.sendMessage(message);
		  } else {
			// On a non-2xx status the body is logged, the activity is finished from this worker
			// thread, and message 11 then clears the overlay.
			jsonString=response.body().string();
			Log.v("123321", jsonString);
			((HtmlPicUploadActivity)mContext).finish();
			myHandler.sendEmptyMessage(11);
		  }
		  } catch (IOException e) {
			  // response stays null when execute itself threw, so the body is read only when a
			  // response arrived. Reading it can throw again, and that exception leaves upload.
			  if(response!=null){
				  jsonString=response.body().string();
				  Log.v("123321", jsonString);
			  }
			((HtmlPicUploadActivity)mContext).finish();
			myHandler.sendEmptyMessage(11);
		}
		System.out.println(jsonString);
		Log.v("123321", String.valueOf(jsonString));
	}
	
	/**
	 * Created on the thread that builds the adapter, so handleMessage runs there. On success it
	 * closes the overlay and sets result code 101 with the raw response as "jsonString". It then
	 * finishes the activity. After a failed upload, 11 only closes the overlay.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {   
		   switch (msg.what) {   		   
		   case 10:  
			   progress1.clearAnimation();
			   picRe.setVisibility(View.GONE);
			   Intent mIntent=new Intent();
			   mIntent.putExtra("jsonString", jsonString);
			   (( HtmlPicUploadActivity)mContext).setResult(101, mIntent);
			   (( HtmlPicUploadActivity)mContext).finish();
				break;   
		   case 11:
			   // 上传失败：在主线程里关掉遮罩
			   progress1.clearAnimation();
			   picRe.setVisibility(View.GONE);
			   break;
		   }
		   super.handleMessage(msg);
		  }
		};
		
	/**
	 * Worker thread that runs a single upload to uploadUrl. Any exception escaping upload is only
	 * printed, and myHandler receives no message in that case.
	 */
	class uploadpic extends Thread{
		  
		  public void run() {
			  super.run();
				try {
					upload(uploadUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
		  }
	}
	private TimeUnit timeUnit;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Number of checked photos; in the normal flow it matches the true entries in isSelected and
	 * the size of listAddress.
	 */
	private int chooseCount=0;
	/**
	 * Selection limit supplied by setList.
	 */
	private int maxCount;
	/**
	 * Parses msg.obj as an int for every message, including what 2, so obj must be a non-null
	 * numeric string or parseInt throws. Messages 1 and 3 pick a loading frame and 2 stops the
	 * timer.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			int myCount=Integer.parseInt(msg.obj.toString());
			switch(msg.what){
				case 1:
					setImageViewSrc(myCount);
					break;
				case 2:
					stopTimer();
					break;
				case 3:
					setImageViewSrc(myCount);
					break;
			}
		};
	};


	/**
	 * Cancels the task, then the timer, and nulls both, so a repeated call does nothing.
	 */
	private void stopTimer(){
		if(timerTask!=null){
			timerTask.cancel();
			timerTask=null;
		}
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
	}

	

	/**
	 * Cycles through three loading frames by count%3; for example, 7 gives 1 and shows loading2. A
	 * negative count gives a negative remainder, which matches no case and leaves the image
	 * unchanged.
	 */
	private void setImageViewSrc(int count){
		int myCount=count%3;
		switch(myCount){
			case 0: 
				progress1.setImageResource(Util.getDrawableResIDByName(mContext, "loading1"));
				break;
			case 1:
				progress1.setImageResource(Util.getDrawableResIDByName(mContext, "loading2"));
				break;
			case 2:
				progress1.setImageResource(Util.getDrawableResIDByName(mContext, "loading3"));
				break;
		}
	}
}
