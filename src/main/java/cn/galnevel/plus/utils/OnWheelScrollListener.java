package cn.galnevel.plus.utils;

/**
 * 滚轮滚动侦听器接口
 */
public interface OnWheelScrollListener {
    /**
     * 滚动开始
     *
     * @param wheel   滚轮
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 滚动完成
     *
     * @param wheel   滚轮
     */
    void onScrollingFinished(WheelView wheel);
}
