/*
 * Backs a photo-picking grid: each cell shows a photo from the list given to setList, and when
 * flag is "isShowCamera" an extra first cell opens the camera instead. Tapping a checkbox or the
 * area around it flips that photo's entry in isSelected, changes chooseCount and adds or removes
 * the photo's path in listAddress, capped at maxCount. The shared tvComplete button shows the
 * running count, and tapping it starts an uploadpic thread that posts every path in listAddress
 * with playId to uploadUrl and reports the outcome to Unity. setList must run before the grid is
 * drawn, because isSelected is only created there.
 */
package cn.galnevel.plus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galnevel.plus.HtmlMorePictureActivity;
import cn.galnevel.plus.PictureWatchActivity;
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
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The grid index and the photo index differ by one in camera mode, and every cell's listeners
 * capture that index, so the selection maps are always keyed by photo index, never by grid
 * position.
 */
public class HtmlMorePicAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private DisplayImageOptions options;
    /**
     * Owned by the hosting activity; getView replaces its click listener on each call, and the
     * click handlers and the reset methods all rewrite its text, alpha and background.
     */
    TextView tvComplete;
    // 被选中的图片个数
    private int chooseCount = 0;
    // 图片缓存核心类
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Paths of selected photos in the order they were ticked; upload reads it on a background
     * thread after the activity has finished.
     */
    private List<String> listAddress = new ArrayList<>();
    /**
     * Used to size each cell as a third of the screen width less a 20 px margin.
     */
    private int screenwidth;
    private int screenheight;
    private List<Photo> list;
    /**
     * Maps photo index (0 to list.size() - 1) to whether it is ticked; getView unboxes these
     * values, so every index must have an entry.
     */
    HashMap<Integer, Boolean> isSelected;
    /**
     * "isShowCamera" adds a leading camera cell, "isNoCamera" shows photos only; with any other
     * value getView returns a sized cell with no image and no listeners.
     */
    private String flag = "";
    private String GameObject = "Main Camera";

    private HtmlMorePictureActivity activity;

    /**
     * Upper limit for chooseCount, set by setList.
     */
    private int maxCount;
    /**
     * Static, so the capture target chosen in the camera cell's click handler stays readable
     * without a reference to this adapter.
     */
    public static String picPath;
    public static String picName;
    /**
     * Last successful response body; written on the upload thread.
     */
    private String jsonString;
    public static File fileCameraBack;

    /**
     * Sent with every upload as the Authorization header value "Client-ID " followed by this
     * constant.
     */
    private static final String IMGUR_CLIENT_ID = "YOUR_IMGUR_CLIENT_ID";
    /**
     * Every uploaded file part is labelled image/png, whatever its real format.
     */
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

    // ok http
    private final OkHttpClient client = new OkHttpClient();
    private TimeUnit timeUnit;

    private String uploadUrl;
    /**
     * Sent as the "playerId" form field with each upload.
     */
    private String playId;

    /**
     * Sets 30-second connect and read limits on the HTTP client, reads the screen size for cell
     * sizing, and sets up the process-wide image loader singleton with its display options.
     */
    public HtmlMorePicAdapter(Context c, TextView tvComplete, HtmlMorePictureActivity activity, String playId, String uploadUrl) {
        this.uploadUrl = uploadUrl;
        this.playId = playId;
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        this.activity = activity;
        list = new ArrayList<>();
        mContext = c;
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        screenwidth = wm.getDefaultDisplay().getWidth();
        screenheight = wm.getDefaultDisplay().getHeight();
        this.tvComplete = tvComplete;
        // Loader threads run below normal priority and queue LIFO, so the most recently requested
        // images load first; in-memory copies are capped at 96 by 120.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCacheExtraOptions(96, 120)
                .build();
        imageLoader.init(config);
        // One drawable, looked up by name, serves as the placeholder while loading, for an empty
        // URI and on failure; RGB_565 uses 2 bytes per pixel instead of 4.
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

    /**
     * Camera mode adds one cell for the camera, e.g. 12 photos give 13 cells.
     */
    @Override
    public int getCount() {
        return flag.equals("isShowCamera") ?
                list.size() + 1 : list.size();

    }

    /**
     * Uses position as a photo index directly, with no camera offset.
     */
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each call inflates a new cell from the layout named "albumlist" instead of reusing
     * convertView, so every cell gets fresh listeners bound to its own index and holder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Final copy captured by the click listeners below.
        final int po = position;
        final ViewHolder holder = new ViewHolder();
        mInflater = LayoutInflater.from(mContext);
        convertView = mInflater.inflate(Util.getLayoutResIDByName(mContext, "albumlist"), null);
        holder.iv = (ImageView) convertView.findViewById(Util.getIdResIDByName(mContext, "ivalbum"));
        holder.cb = (CheckBox) convertView.findViewById(Util.getIdResIDByName(mContext, "cb"));
        holder.rlListAlbumcb = (RelativeLayout) convertView.findViewById(Util.getIdResIDByName(mContext, "rlListAlbumcb"));
        holder.rlListAlbum = (RelativeLayout) convertView.findViewById(Util.getIdResIDByName(mContext, "rlListAlbum"));
        ViewGroup.LayoutParams para = holder.iv.getLayoutParams();
        // Integer division, e.g. a 1080 px wide screen gives (1080 - 20) / 3 = 353 px square
        // cells.
        para.height = (screenwidth - 20) / 3;
        para.width = (screenwidth - 20) / 3;
        holder.iv.setLayoutParams(para);
        if (flag.equals("isShowCamera")) {
            // The camera cell: its tag "plus" is what the image click handler checks to launch the
            // camera, and its checkbox and checkbox area are hidden so no selection handler can
            // run with index -1.
            if (position == 0) {
                Glide.with(mContext).load(Util.getDrawableResIDByName(mContext, "caremaon")).centerCrop().thumbnail(0.1f).into(holder.iv);
                holder.iv.setTag("plus");
                holder.cb.setVisibility(View.GONE);
                holder.rlListAlbumcb.setVisibility(View.GONE);
            } else {
                holder.rlListAlbumcb.setVisibility(View.VISIBLE);
                holder.cb.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(new File(list.get(position - 1).getPath())).centerCrop().thumbnail(0.1f).into(holder.iv);
                ViewGroup.LayoutParams pa = holder.iv.getLayoutParams();
                pa.height = (screenwidth - 20) / 3;
                pa.width = (screenwidth - 20) / 3;
                holder.iv.setLayoutParams(pa);
                holder.iv.setTag(list.get(position - 1));
                // Throws if isSelected has no entry for this index, so setList must have filled
                // the map for the current list.
                holder.cb.setChecked(isSelected.get(position - 1));
            }
            // The CheckBox has already flipped its own checked state when this runs, so the
            // handler updates only the model and the button, and unchecks the box only when it
            // rejects the tap. At the cap, an untick lowers the count; a tick raises it past
            // maxCount, which is undone at once: e.g. maxCount 3, chooseCount 3, tick goes to 4,
            // the path is removed, the count is reset to 3, the entry set false and a toast shown.
            holder.cb.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chooseCount <= maxCount) {
                                if (chooseCount == maxCount) {
                                    // 点击ck时，取反状态
                                    if (isSelected.get(po - 1)) {

                                        isSelected.put(po - 1, false);
                                        chooseCount = chooseCount - 1;
                                        listAddress.remove(list.get(po - 1).getPath());

                                    } else {
                                        isSelected.put(po - 1, true);
                                        chooseCount = chooseCount + 1;
                                        listAddress.add(list.get(po - 1).getPath());
                                    }
                                    if (chooseCount > maxCount) {
                                        listAddress.remove(list.get(po - 1).getPath());
                                        chooseCount = maxCount;
                                        isSelected.put(po - 1, false);

                                        Toast.makeText(mContext, "不能再多了", Toast.LENGTH_SHORT).show();
                                        holder.cb.setChecked(false);

                                    } else {
                                        tvComplete.setText(chooseCount + "/" + maxCount + "完成");
                                    }

                                } else if (chooseCount < maxCount) {
                                    // 点击ck时，取反状态
                                    if (isSelected.get(po - 1)) {

                                        isSelected.put(po - 1, false);
                                        chooseCount = chooseCount - 1;
                                        listAddress.remove(list.get(po - 1).getPath());

                                    } else {
                                        isSelected.put(po - 1, true);
                                        chooseCount = chooseCount + 1;
                                        listAddress.add(list.get(po - 1).getPath());
                                    }
                                    tvComplete.setAlpha(1.0f);
                                    tvComplete.setBackgroundResource(Util.getDrawableResIDByName(mContext, "selecttvcomplete"));
                                    if (chooseCount == 0) {
                                        tvComplete.setText("完成");
                                        tvComplete.setAlpha(0.5f);
                                    } else {
                                        tvComplete.setText(chooseCount + "/" + maxCount + "完成");
                                    }
                                }
                            } else {

                                listAddress.remove(list.get(po - 1).getPath());
                                chooseCount = maxCount;
                                isSelected.put(po - 1, false);

                                Toast.makeText(mContext, "不能再多了", Toast.LENGTH_SHORT).show();
                                holder.cb.setChecked(false);

                            }
                        }
                    }
            );

            // Same rules as the checkbox handler, but tapping the surrounding layout does not
            // toggle the CheckBox, so each branch sets its checked state explicitly.
            holder.rlListAlbumcb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chooseCount <= maxCount) {
                        if (chooseCount == maxCount) {
                            // 点击ck时，取反状态
                            if (isSelected.get(po - 1)) {

                                isSelected.put(po - 1, false);
                                chooseCount = chooseCount - 1;
                                holder.cb.setChecked(false);
                                listAddress.remove(list.get(po - 1).getPath());

                            } else {
                                isSelected.put(po - 1, true);
                                chooseCount = chooseCount + 1;
                                holder.cb.setChecked(true);
                                listAddress.add(list.get(po - 1).getPath());
                            }
                            if (chooseCount > maxCount) {
                                listAddress.remove(list.get(po - 1).getPath());
                                chooseCount = maxCount;
                                isSelected.put(po - 1, false);

                                Toast.makeText(mContext, "不能再多了", Toast.LENGTH_SHORT).show();
                                holder.cb.setChecked(false);

                            } else {
                                tvComplete.setText(chooseCount + "/" + maxCount + "完成");
                            }

                        } else if (chooseCount < maxCount) {
                            // 点击ck时，取反状态
                            if (isSelected.get(po - 1)) {

                                isSelected.put(po - 1, false);
                                chooseCount = chooseCount - 1;
                                holder.cb.setChecked(false);
                                listAddress.remove(list.get(po - 1).getPath());

                            } else {
                                isSelected.put(po - 1, true);
                                chooseCount = chooseCount + 1;
                                holder.cb.setChecked(true);
                                listAddress.add(list.get(po - 1).getPath());

                            }

                            tvComplete.setAlpha(1.0f);
                            tvComplete.setBackgroundResource(Util.getDrawableResIDByName(mContext, "selecttvcomplete"));
                            if (chooseCount == 0) {
                                tvComplete.setText("完成");
                                tvComplete.setAlpha(0.5f);
                            } else {
                                tvComplete.setText(chooseCount + "/" + maxCount + "完成");
                            }
                        }
                    } else {

                        listAddress.remove(list.get(po - 1).getPath());
                        chooseCount = maxCount;
                        isSelected.put(po - 1, false);

                        Toast.makeText(mContext, "不能再多了", Toast.LENGTH_SHORT).show();
                        holder.cb.setChecked(false);

                    }
                }
            });


            holder.iv.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag().equals("plus")) {
                                holder.iv.setImageResource(Util.getDrawableResIDByName(mContext, "cameraoff"));
                                picPath = Environment.getExternalStorageDirectory().toString() + "/Android/";
                                picName = String.valueOf(System.currentTimeMillis());
                                fileCameraBack = new File(picPath + picName + ".png");
                                Intent openCameraIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                Uri imageUri = Uri.fromFile(fileCameraBack);
                                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                ((HtmlMorePictureActivity) mContext).startActivityForResult(openCameraIntent, HtmlMorePictureActivity.CAMERAREQUEST);
                            } else {
                                Intent inToPictureWatch = new Intent();
                                inToPictureWatch.setClass(mContext, PictureWatchActivity.class);
                                inToPictureWatch.putExtra("position", po - 1);
                                inToPictureWatch.putExtra("photo", (Serializable) list);
                                mContext.startActivity(inToPictureWatch);
                            }
                        }
                    }
            );

            // Each getView call replaces this listener, so the one set by the last drawn cell is
            // in effect; both modes install the same handler.
            tvComplete.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Joins the selected paths with commas and no trailing comma, e.g.
                            // ["/a.png", "/b.png"] gives "/a.png,/b.png".
                            String strAddress = "";
                            for (int i = 0; i < listAddress.size(); i++) {
                                if (i == listAddress.size() - 1) {
                                    strAddress += listAddress.get(i);
                                } else {
                                    strAddress += listAddress.get(i) + ",";
                                }
                            }
                            // When UnityConfig.DEBUG is true no Unity messages are sent, here or
                            // in upload.
                            if (!UnityConfig.DEBUG) {
                                UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "startUpload", "startUpload");
                            }
                            // The upload runs on its own thread and keeps using this adapter's
                            // listAddress and client after the activity is finished on the next
                            // line.
                            uploadpic upPic = new uploadpic();
                            //　開始執行緒
                            upPic.start();
                            activity.finish();
                        }
                    }
            );
        } else if (flag.equals("isNoCamera")) {
            holder.cb.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(new File(list.get(position).getPath())).centerCrop().thumbnail(0.1f).into(holder.iv);
            holder.iv.setTag(list.get(position));
            holder.cb.setChecked(isSelected.get(position));
            // Same selection rules as the camera-mode area handler, with po as the photo index.
            holder.rlListAlbumcb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chooseCount <= maxCount) {
                        if (chooseCount == maxCount) {
                            // 点击ck时，取反状态
                            if (isSelected.get(po)) {

                                isSelected.put(po, false);
                                chooseCount = chooseCount - 1;
                                holder.cb.setChecked(false);
                                listAddress.remove(list.get(po).getPath());

                            } else {
                                isSelected.put(po, true);
                                chooseCount = chooseCount + 1;
                                holder.cb.setChecked(true);
                                listAddress.add(list.get(po).getPath());
                            }
                            if (chooseCount > maxCount) {
                                listAddress.remove(list.get(po).getPath());
                                chooseCount = maxCount;
                                isSelected.put(po, false);

                                Toast.makeText(mContext, "不能再多了", Toast.LENGTH_SHORT).show();
                                holder.cb.setChecked(false);

                            } else {
                                tvComplete.setText(chooseCount + "/" + maxCount + "完成");
                            }

                        } else if (chooseCount < maxCount) {
                            // 点击ck时，取反状态
                            if (isSelected.get(po)) {

                                isSelected.put(po, false);
                                chooseCount = chooseCount - 1;
                                holder.cb.setChecked(false);
                                listAddress.remove(list.get(po).getPath());

                            } else {
                                isSelected.put(po, true);
                                chooseCount = chooseCount + 1;
                                holder.cb.setChecked(true);
                                listAddress.add(list.get(po).getPath());
                            }

                            tvComplete.setAlpha(1.0f);
                            tvComplete.setBackgroundResource(Util.getDrawableResIDByName(mContext, "selecttvcomplete"));
                            if (chooseCount == 0) {
                                tvComplete.setText("完成");
                                tvComplete.setAlpha(0.5f);
                            } else {
                                tvComplete.setText(chooseCount + "/" + maxCount + "完成");
                            }
                        }
                    } else {

                        listAddress.remove(list.get(po).getPath());
                        chooseCount = maxCount;
                        isSelected.put(po, false);

                        Toast.makeText(mContext, "不能再多了", Toast.LENGTH_SHORT).show();
                        holder.cb.setChecked(false);

                    }
                }
            });

            // Same rules as the camera-mode checkbox handler: the box has already toggled itself,
            // so it is unchecked only when a tap is rejected.
            holder.cb.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (chooseCount <= maxCount) {
                                if (chooseCount == maxCount) {
                                    // 点击ck时，取反状态
                                    if (isSelected.get(po)) {

                                        isSelected.put(po, false);
                                        chooseCount = chooseCount - 1;
                                        listAddress.remove(list.get(po).getPath());

                                    } else {
                                        isSelected.put(po, true);
                                        chooseCount = chooseCount + 1;
                                        listAddress.add(list.get(po).getPath());
                                    }
                                    if (chooseCount > maxCount) {
                                        listAddress.remove(list.get(po).getPath());
                                        chooseCount = maxCount;
                                        isSelected.put(po, false);

                                        Toast.makeText(mContext, "不能再多了", Toast.LENGTH_SHORT).show();
                                        holder.cb.setChecked(false);

                                    } else {
                                        tvComplete.setText(chooseCount + "/" + maxCount + "完成");
                                    }

                                } else if (chooseCount < maxCount) {
                                    // 点击ck时，取反状态
                                    if (isSelected.get(po)) {

                                        isSelected.put(po, false);
                                        chooseCount = chooseCount - 1;
                                        listAddress.remove(list.get(po).getPath());

                                    } else {
                                        isSelected.put(po, true);
                                        chooseCount = chooseCount + 1;
                                        listAddress.add(list.get(po).getPath());
                                    }
                                    tvComplete.setAlpha(1.0f);
                                    tvComplete.setBackgroundResource(Util.getDrawableResIDByName(mContext, "selecttvcomplete"));
                                    if (chooseCount == 0) {
                                        tvComplete.setText("完成");
                                        tvComplete.setAlpha(0.5f);
                                    } else {
                                        tvComplete.setText(chooseCount + "/" + maxCount + "完成");
                                    }
                                }
                            } else {

                                listAddress.remove(list.get(po).getPath());
                                chooseCount = maxCount;
                                isSelected.put(position - 1, false);

                                Toast.makeText(mContext, "不能再多了", Toast.LENGTH_SHORT).show();
                                holder.cb.setChecked(false);

                            }
                        }
                    }
            );


            // Opens the viewer at this photo's index with the full list.
            holder.iv.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent inToPictureWatch = new Intent();
                            inToPictureWatch.setClass(mContext, PictureWatchActivity.class);
                            inToPictureWatch.putExtra("position", position);
                            inToPictureWatch.putExtra("photo", (Serializable) list);
                            mContext.startActivity(inToPictureWatch);

                        }
                    }
            );

            // Same handler as in camera mode: notify Unity, start the upload thread, then finish
            // the activity.
            tvComplete.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String strAddress = "";
                            for (int i = 0; i < listAddress.size(); i++) {
                                if (i == listAddress.size() - 1) {
                                    strAddress += listAddress.get(i);
                                } else {
                                    strAddress += listAddress.get(i) + ",";
                                }
                            }
                            if (!UnityConfig.DEBUG) {
                                UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "startUpload", "startUpload");
                            }
                            uploadpic upPic = new uploadpic();
                            //　開始執行緒
                            upPic.start();
                            activity.finish();
                        }
                    }
            );
        }


        return convertView;
    }

    /**
     * Moves the blocking upload off the UI thread. upload handles network IOExceptions itself;
     * anything it throws, such as a failure while building the request, is printed here and Unity
     * receives no end message.
     */
    class uploadpic extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                upload(uploadUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the photo list and resets all selection state: count 0, no paths, and one false
     * entry per photo. It also sets the button to the bare label at half opacity. It does not
     * notify the view; the caller has to refresh the grid.
     */
    public void setList(List<Photo> listAlbumAll, String flag, int maxCount, boolean isReset) {
        list = listAlbumAll;
        this.flag = flag;
        this.maxCount = maxCount;
        chooseCount = 0;
        listAddress.clear();
        isSelected = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            isSelected.put(i, false);
        }
        tvComplete.setText("完成");
        tvComplete.setAlpha(0.5f);
    }

    /**
     * Clears every tick and the count and resets the label; listAddress and the button's opacity
     * are left as they are, and clearlistAddress empties the paths separately.
     */
    public void setFileCameraBack() {
        for (int i = 0; i < list.size(); i++) {
            isSelected.put(i, false);
        }
        chooseCount = 0;
        tvComplete.setText("完成");
    }

    /**
     * Empties the selected paths and resets the label but leaves isSelected and chooseCount
     * unchanged.
     */
    public void clearlistAddress() {
        listAddress.clear();
        tvComplete.setText("完成");
    }

    /**
     * Plain bundle of the views found in one cell; a new one is made on every getView call and is
     * not stored on the view.
     */
    public final class ViewHolder {

        ImageView iv;
        CheckBox cb;
        RelativeLayout rlListAlbum;
        RelativeLayout rlListAlbumcb;
    }

    /**
     * Builds a multipart form with one "photo[]" part per selected path, named by the file's last
     * path segment, plus a "playerId" field. Two selected files give three parts; with none
     * selected only playerId is sent. The call blocks the calling thread, so it must not run on
     * the UI thread.
     */
    public void upload(String url) throws Exception {
        MultipartBuilder builder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);

        for (int i = 0; i < listAddress.size(); i++) {
            builder.addFormDataPart("photo[]",
                    new File(listAddress.get(i)).getName(),
                    RequestBody.create(MEDIA_TYPE_PNG,
                            new File(listAddress.get(i))));

        }
        builder.addFormDataPart("playerId", playId);

        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + IMGUR_CLIENT_ID)
                .url(url)
                .post(requestBody)
                .build();
        Response response = null;
        try {
            // isSuccessful is true for 2xx codes; the body is then passed to Unity as "uploadEnd".
            // Any other code logs the body and sends "uploadEndBad" with "failed".
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                jsonString = response.body().string();
                if (!UnityConfig.DEBUG) {

                    UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "uploadEnd", jsonString);
                }

            } else {
                Log.v("123321", "2222222222222" + response.body().string());
                if (!UnityConfig.DEBUG) {
                    UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "uploadEndBad", "failed");
                }
            }
        } catch (IOException e) {
            Log.v("123321", "333333333333333333333333333333333");
            if (!UnityConfig.DEBUG) {
                UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "uploadEndBad", "exception");
            }
        }
        // After a failed upload this prints whatever the field held before, or null if no upload
        // has succeeded.
        System.out.println(jsonString);
    }
}
