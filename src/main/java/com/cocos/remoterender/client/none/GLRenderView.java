package com.cocos.remoterender.client.none;

/**
 * A view that draws with its own render thread. GLSurfaceView and GLTextureView implement it.
 */
public interface GLRenderView {

    // Draw only when a frame is requested.
    int RENDERMODE_WHEN_DIRTY = 0;

    void onPause();

    void onResume();

    /**
     * Runs the renderer's onDestroy() on the render thread, tears EGL down and ends the thread.
     */
    void destroy();

    /**
     * Runs the runnable on the render thread, in order, whether or not a surface exists.
     */
    void runOnRenderThread(Runnable runnable);

    /**
     * Draws one frame. A frame that can't be drawn (paused, no surface) still calls onRelease().
     */
    void requestFrame();

    boolean isRenderPaused();
}
