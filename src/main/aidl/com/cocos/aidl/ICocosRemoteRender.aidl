package com.cocos.aidl;

import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import com.cocos.aidl.ICocosRemoteRenderCallback;

// 服务端的远程渲染实例
interface ICocosRemoteRender {
    void setCallback(ICocosRemoteRenderCallback callback);

    void setRealClientId(int clientId);

    void start();

    void pause();

    void resume();

    void stop();

    void updateClientWindowSize(int width, int height);

    boolean onTouchEvent(in MotionEvent event);

    void insertReleaseSyncFence(in ParcelFileDescriptor releaseFence);
}
