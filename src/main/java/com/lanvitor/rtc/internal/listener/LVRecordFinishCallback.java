package com.lanvitor.rtc.internal.listener;

import com.lanvitor.rtc.entity.LVThumbnailImage;

public interface LVRecordFinishCallback {



    void onRecordFinish(int state, int type, long create_time, String liveStartUrl, String coverUrl, LVThumbnailImage[] thumbImagesArray);

    void onUploadPersent(String videoFileUrl,int progress);


    void didReceivePictureInPictureMessage(String videoFileUrl,boolean isSuccess);

    void didReceivePictureInPictureException(int errorCode);
}
