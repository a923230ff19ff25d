/*
 * Lets a view decide how GLRenderThread makes an EGL window surface from its window object and how
 * it destroys that surface again.
 */
package com.cocos.remoterender.client.none;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Makes and destroys the render thread's EGL window surface.
 */
public interface EGLWindowSurfaceFactory {

    EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);

    void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}
