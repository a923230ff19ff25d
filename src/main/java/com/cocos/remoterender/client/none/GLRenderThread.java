/*
 * Runs GL rendering for one view on its own thread. The UI thread writes the window, size, pause,
 * render mode, frame request, queued runnables and exit flag under lock, and each write calls
 * notifyAll. guardedRun wakes, picks one action per pass from that shared state in a fixed
 * priority, leaves the lock and runs the action, so drawing never blocks the UI thread's calls.
 * setWindow(null) blocks until the render thread has destroyed the surface made for the old
 * window, and requestExitAndWait joins until run() has released EGL.
 */
package com.cocos.remoterender.client.none;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The render thread that GLSurfaceView and GLTextureView share. It runs the queued runnables in
 * order, sets up EGL only once the view's window exists, and draws one frame per request, or
 * continuously when the render mode is not RENDERMODE_WHEN_DIRTY.
 */
class GLRenderThread extends Thread {

    public static final String TAG = "GLRenderThread";
    /**
     * Attribute key sent with clientVersion when the context is made; the two bits below are
     * picked by clientVersion in chooseConfig.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 0x4;
    private static final int EGL_OPENGL_ES3_BIT = 0x40;

    /**
     * Actions chosen by guardedRun; the order of its checks, not these values, sets their
     * priority, and RELEASE is reached as the switch's default case.
     */
    private static final int LOSE_SURFACE = 1;
    private static final int LOSE_CONTEXT = 2;
    private static final int RUN_EVENT = 3;
    private static final int MAKE_SURFACE = 4;
    private static final int RESIZE = 5;
    private static final int DRAW = 6;
    private static final int RELEASE = 7;

    // Settings, made by the view before setRenderer() starts the thread.
    GlRenderer renderer;
    EGLWindowSurfaceFactory surfaceFactory;
    /**
     * Sent as the context's client version; 3 or more also asks chooseConfig for the ES3
     * renderable bit, anything lower for the ES2 bit.
     */
    int clientVersion = 2;
    /**
     * When false, a pause makes the next pass release the context, so onSurfaceCreated runs again
     * once a surface is remade after resume.
     */
    boolean preserveEGLContextOnPause = false;
    // red, green, blue, alpha, depth, stencil
    int[] configSizes = {8, 8, 8, 0, 16, 0};

    // Shared with the UI thread, guarded by lock.
    private final Object lock = new Object();
    /**
     * Runnables are taken from the front, so they run in the order queued, before a surface is
     * made and even while paused once no context is left to release.
     */
    private final ArrayList<Runnable> events = new ArrayList<>();
    private Object window;
    private int width = 0;
    private int height = 0;
    private int renderMode = GLRenderView.RENDERMODE_WHEN_DIRTY;
    private boolean paused = false;
    /**
     * Cleared by the pass that takes it, so several requests made before that pass give one frame.
     */
    private boolean frameRequested = false;
    private boolean exitRequested = false;
    // The window that the EGL surface is made for, null once that surface is destroyed.
    private Object surfaceWindow;

    // Used on the render thread only.
    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface;
    /**
     * -1 never equals a view size, so the first pass with a surface always chooses RESIZE.
     */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    GLRenderThread() {
        super(TAG);
    }

    /**
     * The view's window (SurfaceHolder or SurfaceTexture) and its size. A null window waits until
     * the EGL surface made for the old one is destroyed.
     */
    void setWindow(Object newWindow, int newWidth, int newHeight) {
        synchronized (lock) {
            window = newWindow;
            width = newWidth;
            height = newHeight;
            lock.notifyAll();
            // The loop waits until destroySurface clears surfaceWindow, so the view does not give
            // up a window that an EGL surface still refers to; it re-checks because notifyAll is
            // sent for every change, and an interrupt restores the flag and returns without
            // waiting further.
            while (newWindow == null && surfaceWindow != null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    void setRenderMode(int mode) {
        synchronized (lock) {
            renderMode = mode;
            lock.notifyAll();
        }
    }

    void setPaused(boolean pause) {
        synchronized (lock) {
            paused = pause;
            lock.notifyAll();
        }
    }

    boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    void queueEvent(Runnable runnable) {
        synchronized (lock) {
            // Appended at the end; guardedRun removes index 0, giving first-in first-out order.
            events.add(runnable);
            lock.notifyAll();
        }
    }

    void requestFrame() {
        synchronized (lock) {
            frameRequested = true;
            lock.notifyAll();
        }
    }

    void requestExitAndWait() {
        synchronized (lock) {
            // Exit is checked first on every pass, so events still queued are dropped; join() then
            // waits for run()'s finally, and returns at once if the thread was never started.
            exitRequested = true;
            lock.notifyAll();
        }
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        // The finally releases EGL whether the loop returned on exit or threw; eglTerminate runs
        // only if makeSurface ever initialised EGL.
        try {
            guardedRun();
        } catch (InterruptedException e) {
            Log.w(TAG, "render thread interrupted");
        } finally {
            releaseEgl();
            if (egl != null) {
                egl.eglTerminate(display);
                egl = null;
            }
        }
    }

    private void guardedRun() throws InterruptedException {
        while (true) {
            int action;
            Runnable event = null;
            Object newWindow;
            int newWidth;
            int newHeight;
            synchronized (lock) {
                // The checks run in priority order and exactly one action is chosen per pass. For
                // example, a paused view whose window was replaced first loses its surface, then
                // its context, then runs queued events.
                while (true) {
                    if (exitRequested) {
                        return;
                    }
                    // Copied under the lock so the action uses the same window and size that chose
                    // it.
                    newWindow = window;
                    newWidth = width;
                    newHeight = height;
                    boolean ready = !paused && surface != null;
                    // Covers a replaced window and a window set to null; this is the step
                    // setWindow(null) waits for.
                    if (surfaceWindow != null && surfaceWindow != window) {
                        action = LOSE_SURFACE;
                    } else if (paused && context != null && !preserveEGLContextOnPause) {
                        action = LOSE_CONTEXT;
                    } else if (!events.isEmpty()) {
                        event = events.remove(0);
                        action = RUN_EVENT;
                    } else if (!paused && window != null && surfaceWindow == null) {
                        surfaceWindow = window;
                        action = MAKE_SURFACE;
                    } else if (ready && (width != surfaceWidth || height != surfaceHeight)) {
                        action = RESIZE;
                    } else if (frameRequested || (ready && renderMode != GLRenderView.RENDERMODE_WHEN_DIRTY)) {
                        frameRequested = false;
                        action = ready ? DRAW : RELEASE;
                    } else {
                        // Any setter's notifyAll ends this wait and the checks run again.
                        lock.wait();
                        continue;
                    }
                    break;
                }
            }

            switch (action) {
                case LOSE_SURFACE:
                    destroySurface();
                    break;
                case LOSE_CONTEXT:
                    releaseEgl();
                    break;
                case RUN_EVENT:
                    // Runs outside the lock; an exception thrown here leaves guardedRun and ends
                    // the thread after run()'s finally.
                    event.run();
                    break;
                case MAKE_SURFACE:
                    makeSurface(newWindow);
                    break;
                case RESIZE:
                    surfaceWidth = newWidth;
                    surfaceHeight = newHeight;
                    // RESIZE is chosen only when a surface exists, and a surface is made only
                    // after a context, so gl() is not null here.
                    renderer.onSurfaceChanged(gl(), newWidth, newHeight);
                    break;
                case DRAW:
                    drawFrame();
                    break;
                default:
                    // The requested frame can't be drawn, but whoever waits for it is woken.
                    renderer.onRelease();
                    break;
            }
        }
    }

    private void makeSurface(Object nativeWindow) {
        // EGL and the config are set up once per thread; after a released context only the context
        // and surface are made again.
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (!egl.eglInitialize(display, new int[2])) {
                throw new RuntimeException("eglInitialize failed: " + egl.eglGetError());
            }
            config = chooseConfig();
        }

        // onSurfaceCreated runs only for a new context, so a surface remade for a new window with
        // a kept context does not rebuild the renderer's GL objects.
        boolean newContext = context == null;
        if (newContext) {
            int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE};
            context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
            // Left null so the failure is seen as no context; the exception ends the thread
            // through run()'s finally.
            if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                context = null;
                throw new RuntimeException("eglCreateContext failed: " + egl.eglGetError());
            }
        }

        surface = surfaceFactory.createWindowSurface(egl, display, config, nativeWindow);
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            // Nothing is drawn until the view hands over another window.
            Log.e(TAG, "createWindowSurface failed: " + egl.eglGetError());
            surface = null;
            return;
        }
        // A failed eglMakeCurrent is only logged and the surface is kept.
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            Log.e(TAG, "eglMakeCurrent failed: " + egl.eglGetError());
        }

        // The next pass tells the renderer the size of the new surface.
        surfaceWidth = -1;
        surfaceHeight = -1;
        if (newContext) {
            renderer.onSurfaceCreated(gl(), config);
        }
    }

    private void drawFrame() {
        renderer.onDrawFrame(gl());
        if (!egl.eglSwapBuffers(display, surface)) {
            int error = egl.eglGetError();
            Log.w(TAG, "eglSwapBuffers failed: " + error);
            // releaseEgl also calls the renderer's onDestroy and clears surfaceWindow, so the next
            // pass makes a new context and surface and calls onSurfaceCreated again.
            if (error == EGL11.EGL_CONTEXT_LOST) {
                // The GL objects are gone: the next pass makes a new context and surface.
                releaseEgl();
            }
        }
        // Runs after the swap whether or not it failed, as GlRenderer promises.
        renderer.onRelease();
    }

    private void destroySurface() {
        if (surface != null) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            surfaceFactory.destroySurface(egl, display, surface);
            surface = null;
        }
        // Cleared even when no surface existed, as after a failed creation, and the notify wakes a
        // waiting setWindow(null).
        synchronized (lock) {
            surfaceWindow = null;
            lock.notifyAll();
        }
    }

    // The renderer releases its GL objects while the context, if any, is still current.
    private void releaseEgl() {
        // Called on every release, including a pause and a lost context, not only when the view is
        // destroyed.
        renderer.onDestroy();
        destroySurface();
        if (context != null) {
            egl.eglDestroyContext(display, context);
            context = null;
        }
    }

    private GL10 gl() {
        return context != null ? (GL10) context.getGL() : null;
    }

    private EGLConfig chooseConfig() {
        int[] spec = {
                EGL10.EGL_RED_SIZE, configSizes[0],
                EGL10.EGL_GREEN_SIZE, configSizes[1],
                EGL10.EGL_BLUE_SIZE, configSizes[2],
                EGL10.EGL_ALPHA_SIZE, configSizes[3],
                EGL10.EGL_DEPTH_SIZE, configSizes[4],
                EGL10.EGL_STENCIL_SIZE, configSizes[5],
                EGL10.EGL_RENDERABLE_TYPE, clientVersion >= 3 ? EGL_OPENGL_ES3_BIT : EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        // At most 32 matching configs are looked at; more are not returned.
        EGLConfig[] configs = new EGLConfig[32];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, spec, configs, configs.length, count) || count[0] == 0) {
            throw new IllegalArgumentException("No EGL config for " + Arrays.toString(configSizes));
        }
        // eglChooseConfig also gives configs with larger sizes: the first whose colour sizes match
        // exactly is taken, so an opaque view gets no alpha channel.
        int[] value = new int[1];
        for (int i = 0; i < count[0]; i++) {
            boolean exact = true;
            for (int c = 0; c < 4; c++) {
                // spec[c * 2] is the key of colour c, so c = 3 reads spec[6], EGL_ALPHA_SIZE; with
                // the default sizes a config with 8-bit alpha is passed over for one with none,
                // and configs[0] is the fallback when no config matches exactly.
                egl.eglGetConfigAttrib(display, configs[i], spec[c * 2], value);
                exact &= value[0] == configSizes[c];
            }
            if (exact) {
                return configs[i];
            }
        }
        return configs[0];
    }
}
