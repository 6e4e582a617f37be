/*
 * Robolectric tests of the date picker as Unity drives it. MainActivity.dateReturn starts the
 * picker, and each test rebuilds it from that same intent. The tests then move wheels by
 * setCurrentItem or by simulated drags, press the buttons and check what reached Unity's
 * dateReturn. setUp resets the game object because it is static and may have been changed by
 * another test.
 */
package cn.galnevel.plus;

import static cn.galnevel.plus.TestSupport.awaitUnity;
import static cn.galnevel.plus.TestSupport.unityMessages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.galnevel.plus.utils.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {
	private MainActivity main;

	@Before
	public void setUp() {
		UnityConfig.GameObject = "Main Camera";
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Building the picker from the intent that dateReturn started passes the h, min and sec extras
	 * exactly as on a device.
	 */
	private DatePickerActivity open(boolean h, boolean min, boolean sec) {
		main.dateReturn(h, min, sec);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DatePickerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DatePickerActivity.class, intent).setup().get();
	}

	private static WheelView wheel(DatePickerActivity picker, String id) {
		return (WheelView) picker.findViewById(Util.getIdResIDByName(picker, id));
	}

	private static void press(DatePickerActivity picker, String id) {
		picker.findViewById(Util.getIdResIDByName(picker, id)).performClick();
	}

	// Drags the wheel up by the given number of rows, as a finger would.
	private static void drag(WheelView wheel, int rows) {
		// Each move goes one row plus one pixel past the last point, so WheelView's truncating
		// division yields exactly one step per move despite float rounding. The row height is read
		// from the wheel's first child.
		int row = wheel.getChildAt(0).getLayoutParams().height;
		long now = SystemClock.uptimeMillis();
		float y = 3 * row;
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= rows; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, 10, y - i * row - 1, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * rows + 10, MotionEvent.ACTION_UP, 10, y - rows * row - 1, 0));
	}

	@Test
	public void theChosenDateAndTimeGoToUnity() throws Exception {
		DatePickerActivity picker = open(true, true, true);
		WheelView year = wheel(picker, "wvYear");
		year.setCurrentItem(2024 - 1900);
		wheel(picker, "wvMonth").setCurrentItem(0);
		wheel(picker, "wvDay").setCurrentItem(4);
		wheel(picker, "wvHour").setCurrentItem(7);
		wheel(picker, "wvMinute").setCurrentItem(5);
		wheel(picker, "wvSecond").setCurrentItem(9);
		// The wheels start from 2024-01-05 07:05:09. Dragging the year up two rows gives 2026 and
		// dragging the month up one row gives February. Day index 4 survives because February has
		// at least five days, so the result is "2026-02-05 07:05:09".
		drag(year, 2);
		drag(wheel(picker, "wvMonth"), 1);
		press(picker, "btnConfirm");
		assertEquals("2026-02-05 07:05:09", awaitUnity("dateReturn"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void theWheelsStartAtNow() {
		Calendar now = Calendar.getInstance();
		DatePickerActivity picker = open(false, false, false);
		assertEquals(now.get(Calendar.YEAR), 1900 + wheel(picker, "wvYear").getCurrentItem());
		assertEquals(now.get(Calendar.MONTH), wheel(picker, "wvMonth").getCurrentItem());
		assertEquals(now.get(Calendar.DAY_OF_MONTH), 1 + wheel(picker, "wvDay").getCurrentItem());
	}

	// The number of days the day wheel offers: its last item.
	private static int days(WheelView day) {
		// Index 99 is clamped to the last day, and that index plus one is the month's length. This
		// also leaves the wheel on that day.
		day.setCurrentItem(99);
		return day.getCurrentItem() + 1;
	}

	@Test
	public void theDayWheelFollowsTheMonthAndYear() {
		DatePickerActivity picker = open(false, false, false);
		WheelView year = wheel(picker, "wvYear");
		WheelView month = wheel(picker, "wvMonth");
		WheelView day = wheel(picker, "wvDay");
		year.setCurrentItem(2024 - 1900);
		month.setCurrentItem(1);
		assertEquals(29, days(day));
		year.setCurrentItem(2023 - 1900);
		assertEquals(28, days(day));

		month.setCurrentItem(0);
		assertEquals(31, days(day));
		// days() left the wheel on the 31st, and switching to April clamps it to the 30th, that
		// month's last day.
		month.setCurrentItem(3);
		assertEquals(30, day.getCurrentItem() + 1);
		assertEquals(30, days(day));
	}

	@Test
	public void onlyTheFlaggedPartsAreShownAndSent() throws Exception {
		DatePickerActivity picker = open(true, false, false);
		assertEquals(View.VISIBLE, wheel(picker, "wvHour").getVisibility());
		assertEquals(View.GONE, wheel(picker, "wvMinute").getVisibility());
		assertEquals(View.GONE, wheel(picker, "wvSecond").getVisibility());
		press(picker, "btnConfirm");
		// Only the hour follows the date, since minute and second are switched off.
		assertTrue(awaitUnity("dateReturn").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}"));
	}

	@Test
	public void cancelClosesWithoutAnswer() {
		DatePickerActivity picker = open(true, true, false);
		press(picker, "btnCancel");
		assertTrue(picker.isFinishing());
		assertTrue(unityMessages().isEmpty());
	}
}
