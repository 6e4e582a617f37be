/*
 * Lets the player pick a date, and optionally an hour, minute and second, on wheels that start at
 * the current time. The intent's "h", "min" and "sec" flags decide which time wheels are shown. A
 * change on the year or month wheel rebuilds the day wheel's adapter to that month's length.
 * Confirm sends the formatted choice to Unity's dateReturn and closes the picker, while cancel
 * only closes it.
 */
package cn.galnevel.plus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.galnevel.plus.adapter.NumericWheelAdapter;
import cn.galnevel.plus.utils.OnWheelChangedListener;
import cn.galnevel.plus.utils.WheelView;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

/**
 * 日期选择：年月日滚轮，时分秒按"h"、"min"、"sec"显示，确定后把所选时间发给Unity
 */
public class DatePickerActivity extends Activity {
	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2100;

	private WheelView year, month, day, hour, minute, second;
	private boolean h, min, sec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Util.getLayoutResIDByName(this, "datepicker"));
		h = getIntent().getBooleanExtra("h", false);
		min = getIntent().getBooleanExtra("min", false);
		sec = getIntent().getBooleanExtra("sec", false);
		Calendar now = Calendar.getInstance();
		year = initWheel("wvYear", MIN_YEAR, MAX_YEAR, now.get(Calendar.YEAR), "%04d", true);
		month = initWheel("wvMonth", 1, 12, now.get(Calendar.MONTH) + 1, "%02d", true);
		day = initWheel("wvDay", 1, 31, now.get(Calendar.DAY_OF_MONTH), "%02d", true);
		// The change listeners are attached further down, so setting the initial positions
		// triggers nothing, and today's month length has to be applied here.
		updateDays();
		hour = initWheel("wvHour", 0, 23, now.get(Calendar.HOUR_OF_DAY), "%02d", h);
		minute = initWheel("wvMinute", 0, 59, now.get(Calendar.MINUTE), "%02d", min);
		second = initWheel("wvSecond", 0, 59, now.get(Calendar.SECOND), "%02d", sec);

		// 年或月改变时，日的天数跟着变
		OnWheelChangedListener daysUpdater = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		year.addChangingListener(daysUpdater);
		month.addChangingListener(daysUpdater);

		findViewById(Util.getIdResIDByName(this, "btnConfirm")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Indexes are turned back into values: the year adds MIN_YEAR, month and day add
				// 1, and the time wheels start at 0. For example, year index 124 gives 2024.
				StringBuilder text = new StringBuilder(String.format("%04d-%02d-%02d",
						MIN_YEAR + year.getCurrentItem(), month.getCurrentItem() + 1, day.getCurrentItem() + 1));
				if (h) {
					text.append(String.format(" %02d", hour.getCurrentItem()));
				}
				if (min) {
					text.append(String.format(":%02d", minute.getCurrentItem()));
				}
				if (sec) {
					text.append(String.format(":%02d", second.getCurrentItem()));
				}
				UnityPlayer.UnitySendMessage(UnityConfig.GameObject, "dateReturn", text.toString());
				finish();
			}
		});
		findViewById(Util.getIdResIDByName(this, "btnCancel")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private WheelView initWheel(String id, int minValue, int maxValue, int current, String format, boolean shown) {
		WheelView wheel = (WheelView) findViewById(Util.getIdResIDByName(this, id));
		wheel.setViewAdapter(new NumericWheelAdapter(this, minValue, maxValue, format));
		// Wheels index from minValue, so month 3 with minValue 1 is index 2.
		wheel.setCurrentItem(current - minValue);
		wheel.setVisibility(shown ? View.VISIBLE : View.GONE);
		return wheel;
	}

	// 按所选年月设置日的天数(28到31)，当前日超出时取该月最后一天
	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Calendar months are 0-based like the month wheel's index, so the index goes in
		// unchanged.
		calendar.set(MIN_YEAR + year.getCurrentItem(), month.getCurrentItem(), 1);
		// Swapping the adapter makes WheelView clamp the current day, so day 31 becomes 30 when
		// April is chosen.
		day.setViewAdapter(new NumericWheelAdapter(this, 1,
				calendar.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
	}
}
