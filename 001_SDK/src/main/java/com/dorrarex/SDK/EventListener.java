package com.dorrarex.SDK;

/**
 * 事件回调
 */
public interface EventListener {

    /**
     * 广告开始播放
     *
     * @param slotId 位置ID
     */
    void onAdStart(String slotId);

    /**
     * 广告播放结束
     *
     * @param slotId 位置ID
     * @param finished 是否正常播放完毕
     * @param actionClicked 是否跳过广告播放
     */
    void onAdEnd(String slotId, boolean finished, boolean actionClicked);

    /**
     * 广告播放是否有效
     *
     * @param isValid 是否有效
     */
    void onAdPlayableChanged(boolean isValid);

    /**
     * 广告无效
     *
     * @param slotId 位置ID
     */
    void onAdUnavailable(String slotId);
}
