/*
 * Declares native calls that bind a HardwareBuffer to an EGL image and create or wait on sync
 * fences; they are backed by the HardwareBufferPatch library loaded when the class is initialized.
 */
package com.cocos.remoterender.client.lib;

import android.hardware.HardwareBuffer;

class HardwareBufferPatch {

    public static native long bindHardwareBufferReturnEGLImage(int type, HardwareBuffer buffer);

    public static native void destroyEGLImage(long handle);

    public static native void checkEGLContext();

    public static native int insertReleaseSyncFence();

    public static native boolean insertAcquireSyncFence(int fd);

    public static native void saveHardwareBuffer(HardwareBuffer hardwareBuffer);

    static {
        System.loadLibrary("HardwareBufferPatch");
    }
}
