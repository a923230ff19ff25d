package com.cocos.aidl;

// 服务端脚本发给客户端的事件和返回值
interface ICocosBinderFactoryCallback {
    boolean onScriptEvent(String fullClassName, String eventName, String extraData, in byte[] data, long serialData);

    boolean onScriptReturn(String fullClassName, in byte[] data, long serialData);
}
