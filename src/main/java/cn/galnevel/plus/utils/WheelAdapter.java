package cn.galnevel.plus.utils;

/**
 * 滚轮视图适配器接口
 */
public interface WheelAdapter {
    /**
     * 获取项目的数目
     * @return 项的数目
     */
    public int getItemsCount();
    
    /**
     * 获取项
     * @param index 项目索引
     * @return 项可见字符串
     */
    public String getItem(int index);
    
    /**
     * 获取最大长度
     * @return 索引的最大长度
     */
    public int getMaximumLength();
}
