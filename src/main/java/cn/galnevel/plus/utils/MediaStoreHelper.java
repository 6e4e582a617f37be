/*
 * Groups the media store's pictures into albums for the picture pickers. One query over external
 * images, newest first, fills an all-pictures album and one album per bucket. The resulting list
 * is then handed to a callback.
 */
package cn.galnevel.plus.utils;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取媒体库中的图片，按相册分组
 */
public class MediaStoreHelper {

	public interface PhotosResultCallback {
		void onResultCallback(List<PhotoDirectory> directories);
	}

	/**
	 * Calls back with every album, newest photo first. Index 0 is all photos and is there even when
	 * the media store holds none.
	 */
	public static void getPhotoDirs(FragmentActivity activity, Bundle args,
			PhotosResultCallback resultCallback) {
		PhotoDirectory all = new PhotoDirectory("所有图片");
		Map<String, PhotoDirectory> buckets = new LinkedHashMap<String, PhotoDirectory>();
		// The columns come back in this order, so indexes 0, 1 and 2 are the path, bucket id and
		// bucket name.
		Cursor cursor = activity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Photo photo = new Photo(cursor.getString(0));
				// Albums are keyed by bucket id, not by name, so two folders with the same name
				// stay separate. The LinkedHashMap keeps albums in first-seen order, so the album
				// with the newest picture comes first.
				PhotoDirectory directory = buckets.get(cursor.getString(1));
				if (directory == null) {
					directory = new PhotoDirectory(cursor.getString(2));
					buckets.put(cursor.getString(1), directory);
				}
				directory.getPhotos().add(photo);
				all.getPhotos().add(photo);
			}
			cursor.close();
		}
		List<PhotoDirectory> directories = new ArrayList<PhotoDirectory>();
		directories.add(all);
		directories.addAll(buckets.values());
		// The callback runs before this method returns, on the caller's thread.
		resultCallback.onResultCallback(directories);
	}
}
