/*
 * Its constructor takes a Context but keeps no state.
 */
package cn.galnevel.plus.utils;

import android.content.Context;

/**
 * 拍照管理，图片选择页面创建时生成
 */
public class ImageCaptureManager {

	public ImageCaptureManager(Context context) {
	}
}
