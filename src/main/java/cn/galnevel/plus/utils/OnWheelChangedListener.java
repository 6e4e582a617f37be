package cn.galnevel.plus.utils;

/**
 * 滚轮改变侦听器接口
 */
public interface OnWheelChangedListener {
    /**
     * 当前项发生了变化
     *
     * @param wheel   滚轮
     * @param oldValue  发生变化前的值
     * @param newValue  发生变化后的当前值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
