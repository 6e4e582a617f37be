/*
 * Holds one picture's file path, and is Serializable so lists of them can travel as Intent extras.
 */
package cn.galnevel.plus.utils;

import java.io.Serializable;

/**
 * 一张图片，随Intent传递，所以可序列化
 */
public class Photo implements Serializable {
	private final String path;

	public Photo(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
