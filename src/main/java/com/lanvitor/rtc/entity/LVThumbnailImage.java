/*
 * Pairs a thumbnail address with its time point; toString prints the time under the label point.
 */
package com.lanvitor.rtc.entity;

public class LVThumbnailImage {
    // 缩略图的地址
    public String url;

    // 缩略图的时间点
    public int time;

    public LVThumbnailImage(String url, int time) {
        this.url = url;
        this.time = time;
    }

    @Override
    public String toString() {
        return "LVThumbnailImage{" +
                "url='" + url + '\'' +
                ", point=" + time +
                '}';
    }
}
