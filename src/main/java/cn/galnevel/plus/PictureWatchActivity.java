/*
 * Shows one picture full screen without a title bar. The intent's serialized "photo" list is
 * indexed by its "position" extra, which defaults to 0, and Glide loads that photo's file into the
 * image view.
 */
package cn.galnevel.plus;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.galnevel.plus.utils.Photo;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * 全屏查看"photo"列表中"position"位置的图片，返回键关闭
 */
public class PictureWatchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(Util.getLayoutResIDByName(this, "picturewatch"));
		List<Photo> photos = (List<Photo>) getIntent().getSerializableExtra("photo");
		Photo photo = photos.get(getIntent().getIntExtra("position", 0));
		ImageView ivWatch = (ImageView) findViewById(Util.getIdResIDByName(this, "ivWatch"));
		Glide.with(this).load(new File(photo.getPath())).into(ivWatch);
	}
}
