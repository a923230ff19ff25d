/*
 * Gives GLSurfaceView and GLTextureView one shared implementation of the EGL settings and the
 * GLRenderView calls, each default method reaching the view's own GLRenderThread through
 * renderThread(). The setters write the thread's plain fields without its lock, so they belong
 * before setRenderer(), which stores the renderer and starts the thread. The other calls use the
 * thread's locked methods; destroy() blocks until the thread has ended.
 */
package com.cocos.remoterender.client.none;

/**
 * What GLSurfaceView and GLTextureView share: each hands its settings and GLRenderView calls to
 * its own render thread.
 */
interface GLRenderThreadView extends GLRenderView {

    GLRenderThread renderThread();

    default void setEGLWindowSurfaceFactory(EGLWindowSurfaceFactory factory) {
        renderThread().surfaceFactory = factory;
    }

    default void setEGLContextClientVersion(int version) {
        renderThread().clientVersion = version;
    }

    default void setPreserveEGLContextOnPause(boolean preserveOnPause) {
        renderThread().preserveEGLContextOnPause = preserveOnPause;
    }

    default void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        renderThread().configSizes = new int[]{red, green, blue, alpha, depth, stencil};
    }

    // The settings above are made before this, which starts the render thread.
    default void setRenderer(GlRenderer renderer) {
        renderThread().renderer = renderer;
        // A Thread starts only once, so a second setRenderer() throws IllegalThreadStateException.
        renderThread().start();
    }

    default void setRenderMode(int renderMode) {
        renderThread().setRenderMode(renderMode);
    }

    @Override
    default void onPause() {
        renderThread().setPaused(true);
    }

    @Override
    default void onResume() {
        renderThread().setPaused(false);
    }

    @Override
    default void destroy() {
        renderThread().requestExitAndWait();
    }

    @Override
    default void runOnRenderThread(Runnable runnable) {
        renderThread().queueEvent(runnable);
    }

    @Override
    default void requestFrame() {
        renderThread().requestFrame();
    }

    @Override
    default boolean isRenderPaused() {
        return renderThread().isPaused();
    }
}
