package com.cocos.aidl;

import com.cocos.aidl.ICocosBinderFactoryCallback;
import com.cocos.aidl.ICocosRemoteRender;

// RenderService 服务端的工厂，创建和销毁远程渲染实例，并转发脚本事件
interface ICocosBinderFactory {
    boolean isValid();

    void setFactoryCallback(ICocosBinderFactoryCallback callback);

    void setClientOffscreenMode(boolean offscreen);

    ICocosRemoteRender createInstance(String fullClassName, String configName, String uuid);

    void destroyInstance(ICocosRemoteRender remoteRender);

    void sendToScript(String clientId, String eventName, in byte[] data, long serialData);

    void returnToScript(String extraData, in byte[] data, long serialData);
}
