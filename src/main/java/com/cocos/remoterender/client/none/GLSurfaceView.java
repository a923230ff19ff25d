package com.cocos.remoterender.client.none;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that draws through its own render thread. EGL is set up only once the holder's
 * surface exists.
 */
public class GLSurfaceView extends SurfaceView implements GLRenderThreadView, SurfaceHolder.Callback {

    private final GLRenderThread renderThread = new GLRenderThread();

    public GLSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public GLRenderThread renderThread() {
        return renderThread;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The size comes with surfaceChanged, which always follows.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        renderThread.setWindow(holder, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        renderThread.setWindow(null, 0, 0);
    }
}
