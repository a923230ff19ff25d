package com.cocos.remoterender.client.none;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * A TextureView that draws through its own render thread. EGL is set up only once the
 * SurfaceTexture exists.
 */
public class GLTextureView extends TextureView implements GLRenderThreadView, TextureView.SurfaceTextureListener {

    private final GLRenderThread renderThread = new GLRenderThread();

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public GLRenderThread renderThread() {
        return renderThread;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        renderThread.setWindow(surfaceTexture, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        renderThread.setWindow(surfaceTexture, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        renderThread.setWindow(null, 0, 0);
        // The EGL surface is gone, so the view may release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
