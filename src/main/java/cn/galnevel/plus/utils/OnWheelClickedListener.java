package cn.galnevel.plus.utils;

/**
 * 滚轮里的项点击侦听器接口
 */
public interface OnWheelClickedListener {
    /**
     * 发生项点击
     *
     * @param wheel       滚轮
     * @param itemIndex   被点击项的索引
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
