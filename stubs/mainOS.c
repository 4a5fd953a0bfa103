/*
 * Stand-in for libmainOS, the GG Engine's native library, which is not rebuilt here.
 * Every native method that GGEngineGameActivity, GGEngineGLSurfaceView and GGEngineRenderer
 * declare is implemented, and each only logs one line through android.util.Log, tag "GGEngine",
 * with its name and arguments, so that a run or a test sees what the Java side handed the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void engineLog(JNIEnv *env, const char *format, ...)
{
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "GGEngine"), (*env)->NewStringUTF(env, line));
}

#define ACTIVITY(name) Java_com_mirazo_ggengine_GGEngineGameActivity_##name
#define RENDERER(name) Java_com_mirazo_ggengine_GGEngineRenderer_##name
#define VIEW(name) Java_com_mirazo_ggengine_GGEngineGLSurfaceView_##name

JNIEXPORT void JNICALL ACTIVITY(nativeInit)(JNIEnv *env, jobject self) { engineLog(env, "GGEngineGameActivity.nativeInit()"); }

#define RENDERER_CALL(name) \
    JNIEXPORT void JNICALL RENDERER(name)(JNIEnv *env, jclass cls) { engineLog(env, #name "()"); }
#define RENDERER_SECONDS(name) \
    JNIEXPORT void JNICALL RENDERER(name)(JNIEnv *env, jclass cls, jfloat value) { engineLog(env, #name "(%g)", value); }

RENDERER_CALL(nativeInit)
RENDERER_CALL(GGEngineInit)
RENDERER_CALL(GGEngineInitOpenGL)
RENDERER_CALL(GGEngineRender)
RENDERER_CALL(GGEngineBackPressed)
RENDERER_CALL(GGEngineRestoreSucceeded)
RENDERER_CALL(GGEngineRestoreTextures)
RENDERER_CALL(GGEnginePause)
RENDERER_CALL(GGEngineResume)
RENDERER_CALL(GGEngineShutdown)
RENDERER_CALL(GGEngineMainMenuPressed)
RENDERER_CALL(GGEnginePurchaseSucceeded)
RENDERER_SECONDS(GGEngineUpdate)
RENDERER_SECONDS(GGEngineSetLastSystemSeconds)
RENDERER_SECONDS(GGEngineSetCurrSystemSeconds)

JNIEXPORT void JNICALL VIEW(nativeInit)(JNIEnv *env, jclass cls) { engineLog(env, "GGEngineGLSurfaceView.nativeInit()"); }

#define VIEW_RECT(name) \
    JNIEXPORT void JNICALL VIEW(name)(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h) \
    { engineLog(env, #name "(%d, %d, %d, %d)", x, y, w, h); }
#define VIEW_POINT(name) \
    JNIEXPORT void JNICALL VIEW(name)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { engineLog(env, #name "(%g, %g)", x, y); }
#define VIEW_KEY(name) \
    JNIEXPORT void JNICALL VIEW(name)(JNIEnv *env, jclass cls, jint keyCode) { engineLog(env, #name "(%d)", keyCode); }

VIEW_RECT(GGEngineScreenDimensions)
VIEW_RECT(GGEngineGameDimensions)
VIEW_RECT(GGEngineViewDimensions)
VIEW_POINT(GGEngineTouchBegan)
VIEW_POINT(GGEngineTouchMoved)
VIEW_POINT(GGEngineTouchEnd)
VIEW_POINT(GGEngineOneFingerTap)
VIEW_POINT(GGEngineOneFingerDoubleTap)
VIEW_KEY(GGEngineKeyDown)
VIEW_KEY(GGEngineKeyUp)

JNIEXPORT void JNICALL VIEW(GGEngineAssetDirectory)(JNIEnv *env, jclass cls, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    engineLog(env, "GGEngineAssetDirectory(%s)", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL VIEW(GGEngineOneFingerPan)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat movX, jfloat movY, jboolean hackTap)
{
    engineLog(env, "GGEngineOneFingerPan(%g, %g, %g, %g, %s)", x, y, movX, movY, hackTap ? "true" : "false");
}

JNIEXPORT void JNICALL VIEW(GGEngineTwoFingerPinch)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat movY)
{
    engineLog(env, "GGEngineTwoFingerPinch(%g, %g, %g)", x, y, movY);
}

JNIEXPORT void JNICALL VIEW(GGEngineOneFingerSwipe)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint dir)
{
    engineLog(env, "GGEngineOneFingerSwipe(%g, %g, %d)", x, y, dir);
}
