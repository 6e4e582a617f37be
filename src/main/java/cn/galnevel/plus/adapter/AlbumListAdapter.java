/*
 * Feeds the album popup list. Each row shows an album's cover, its name and how many pictures it
 * holds, read from a list of PhotoDirectory entries that the adapter does not copy. Rows come from
 * the "albumlistitem" layout and are recycled through convertView.
 */
package cn.galnevel.plus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galnevel.plus.Util;
import cn.galnevel.plus.utils.PhotoDirectory;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * 相册列表：封面、名称和图片数
 */
public class AlbumListAdapter extends BaseAdapter {
	private Context mContext;
	private List<PhotoDirectory> directories;

	public AlbumListAdapter(Context c, List<PhotoDirectory> directories) {
		mContext = c;
		// The caller's list is kept as it is, so albums the caller refills in place appear on the
		// next getView.
		this.directories = directories;
	}

	@Override
	public int getCount() {
		return directories.size();
	}

	@Override
	public Object getItem(int position) {
		return directories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					Util.getLayoutResIDByName(mContext, "albumlistitem"), parent, false);
		}
		PhotoDirectory directory = directories.get(position);
		ImageView ivCover = (ImageView) convertView.findViewById(Util.getIdResIDByName(mContext, "ivCover"));
		TextView tvName = (TextView) convertView.findViewById(Util.getIdResIDByName(mContext, "tvName"));
		TextView tvCount = (TextView) convertView.findViewById(Util.getIdResIDByName(mContext, "tvCount"));
		// An empty album has no cover path, so Glide is skipped for it.
		if (directory.getCoverPath() != null) {
			Glide.with(mContext).load(new File(directory.getCoverPath())).centerCrop().into(ivCover);
		}
		tvName.setText(directory.getName());
		// For example, an album of 12 pictures shows "12张".
		tvCount.setText(directory.getPhotos().size() + "张");
		return convertView;
	}
}
