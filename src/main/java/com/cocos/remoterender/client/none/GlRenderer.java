package com.cocos.remoterender.client.none;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * What a GLRenderView drives on its render thread.
 */
public interface GlRenderer {

    // A new EGL context is current.
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);

    // After each drawn frame is swapped, and for a requested frame that can't be drawn.
    void onRelease();

    // The view is destroyed. The context, if any, is still current.
    void onDestroy();
}
