package com.cocos.aidl;

import android.hardware.HardwareBuffer;
import android.os.ParcelFileDescriptor;

// 远程渲染实例回调给客户端的接口
interface ICocosRemoteRenderCallback {
    void onUpdateHardwareBuffer(in HardwareBuffer hardwareBuffer);

    void onWaitClientFinishRender();

    void onUpdateEGLSync(in ParcelFileDescriptor renderedFence);

    void onHeartBeatForRemoteRenderCallback();

    void onReportError(String errMsg);
}
