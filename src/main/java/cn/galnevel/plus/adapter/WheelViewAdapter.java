package cn.galnevel.plus.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * WheelViewAdapter 接口
 * 显示数据集接口
 * WheelViewAdapter interface is for providing data to the
 * wheel and showing view for this data.
 */
public interface WheelViewAdapter {
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	/**
	 * Get a View that displays an item data
	 *  for the specified position in data set
	 *  
	 * @param index the item index
	 * @param convertView the old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @return the wheel item View
	 */
	public View getItem(int index, View convertView, ViewGroup parent);
	
	/**
	 * 获取一个view指定的数据集的position，但没数据了，显示一个空的view
	 * Get a View that displays the empty wheel datas 
	 * 
	 * @param convertView the old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @return the empty data item view
	 */
	public View getEmptyItem(View convertView, ViewGroup parent);
	
	/**
	 * 注册观察者，观察数据集某一集
	 * Register an observer that is called when changes happen to the data used by this adapter.
	 * @param observer the object that gets notified when the data set changes.
	 */
	public void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * 解绑观察者，不再观察数据集某一集
	 * Unregister an observer that has previously been registered with this adapter via 
	 * {@link #registerDataSetObserver}.
	 * @param observer the object to unregister.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
}
