/*
 * Supplies a WheelView with one centred black TextView for each integer from minValue to maxValue,
 * formatted with the given format string. Empty items get the same styling with blank text, so
 * placeholder rows match real ones.
 */
package cn.galnevel.plus.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数字滚轮适配器：从minValue到maxValue，每项一个TextView
 */
public class NumericWheelAdapter implements WheelViewAdapter {
	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final String format;
	private final DataSetObservable observable = new DataSetObservable();

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Both ends count, so 1 to 31 gives 31 items and 1900 to 2100 gives 201.
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView item = (TextView) getEmptyItem(convertView, parent);
		// Index 0 is minValue, so "%02d" over 1 to 12 shows "03" at index 2.
		item.setText(String.format(format, minValue + index));
		return item;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		item.setGravity(Gravity.CENTER);
		item.setTextColor(Color.BLACK);
		item.setTextSize(18);
		// This clears any text that a reused view may still carry.
		item.setText("");
		return item;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
