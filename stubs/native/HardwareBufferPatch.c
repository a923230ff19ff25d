/*
 * Stand-in for libHardwareBufferPatch, the library's native GPU helper, which needs a device's EGL.
 * It is built for the JVM, for the tests and the example only: an EGL image is a plain handle that
 * holds its buffer, and a sync fence is the read end of a pipe whose write end is closed, so it is
 * signalled from the start.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

typedef struct {
    jint texture;
    jobject buffer;
} EGLImageStandIn;

JNIEXPORT jlong JNICALL
Java_com_cocos_remoterender_client_lib_HardwareBufferPatch_bindHardwareBufferReturnEGLImage(
        JNIEnv *env, jclass cls, jint texture, jobject buffer) {
    if (buffer == NULL) {
        return 0;
    }
    jclass bufferClass = (*env)->GetObjectClass(env, buffer);
    jmethodID isClosed = (*env)->GetMethodID(env, bufferClass, "isClosed", "()Z");
    if (isClosed == NULL || (*env)->CallBooleanMethod(env, buffer, isClosed)
            || (*env)->ExceptionCheck(env)) {
        return 0;
    }
    EGLImageStandIn *image = malloc(sizeof *image);
    if (image == NULL) {
        return 0;
    }
    image->texture = texture;
    image->buffer = (*env)->NewGlobalRef(env, buffer);
    return (jlong) (intptr_t) image;
}

JNIEXPORT void JNICALL
Java_com_cocos_remoterender_client_lib_HardwareBufferPatch_destroyEGLImage(
        JNIEnv *env, jclass cls, jlong handle) {
    EGLImageStandIn *image = (EGLImageStandIn *) (intptr_t) handle;
    if (image != NULL) {
        (*env)->DeleteGlobalRef(env, image->buffer);
        free(image);
    }
}

JNIEXPORT void JNICALL
Java_com_cocos_remoterender_client_lib_HardwareBufferPatch_checkEGLContext(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL
Java_com_cocos_remoterender_client_lib_HardwareBufferPatch_insertReleaseSyncFence(JNIEnv *env, jclass cls) {
    int fds[2];
    if (pipe(fds) != 0) {
        return -1;
    }
    close(fds[1]);
    return fds[0];
}

JNIEXPORT jboolean JNICALL
Java_com_cocos_remoterender_client_lib_HardwareBufferPatch_insertAcquireSyncFence(
        JNIEnv *env, jclass cls, jint fd) {
    if (fcntl(fd, F_GETFD) == -1) {
        return JNI_FALSE;
    }
    struct pollfd waiter = {fd, POLLIN, 0};
    while (poll(&waiter, 1, -1) < 0 && errno == EINTR) {
    }
    close(fd);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_cocos_remoterender_client_lib_HardwareBufferPatch_saveHardwareBuffer(
        JNIEnv *env, jclass cls, jobject buffer) {
}
