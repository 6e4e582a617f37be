/*
 * Holds an album's name and the live list of its pictures, which callers fill directly. The first
 * picture is the cover, and an empty album has a null cover.
 */
package cn.galnevel.plus.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个相册：名称和其中的图片，最新的在前，第一张为封面
 */
public class PhotoDirectory {
	private final String name;
	private final List<Photo> photos = new ArrayList<Photo>();

	public PhotoDirectory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Photo> getPhotos() {
		return photos;
	}

	public String getCoverPath() {
		return photos.isEmpty() ? null : photos.get(0).getPath();
	}
}
