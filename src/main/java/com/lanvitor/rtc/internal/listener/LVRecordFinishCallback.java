/*
 * Callback contract for a recording: the final result with its code, duration, size, id, URL and
 * thumbnails, plus upload progress and picture-in-picture outcomes.
 */
package com.lanvitor.rtc.internal.listener;

import com.lanvitor.rtc.entity.LVThumbnailImage;

public interface LVRecordFinishCallback {



    void onRecordFinish(int code, int duration, long size, String videoId, String fileUrl, LVThumbnailImage[] thumbImagesArray);

    void onUploadPersent(String videoFileUrl,int progress);


    void didReceivePictureInPictureMessage(String videoFileUrl,boolean isSuccess);

    void didReceivePictureInPictureException(int errorCode);
}
