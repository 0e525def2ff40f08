/*
 * Stand-in for the game's native engine (libnova.so, loaded by Nova). It does nothing a game
 * does: each native method of Nova, NovaRenderer, NovaGLSurfaceView, GLResLoader and
 * GLMediaPlayer prints its call and arguments through System.out, and the two sound counts that
 * GLMediaPlayer.init() asks for are plain values.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FN(cls, name) JNIEXPORT JNICALL Java_com_solsatra_android_GAND_GloftNOHP_##cls##_##name

#define TOTAL_SOUNDS 512
#define SOUND_INSTANCES 3

static void say(JNIEnv *env, const char *format, ...)
{
	char line[256];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

void FN(Nova, nativeInit)(JNIEnv *env, jclass c)
{
	say(env, "engine: Nova.nativeInit()");
}

void FN(NovaRenderer, nativeGetJNIEnv)(JNIEnv *env, jobject r)
{
	say(env, "engine: NovaRenderer.nativeGetJNIEnv()");
}

void FN(NovaRenderer, nativeInit)(JNIEnv *env, jobject r, jint keyboard, jint screenCount, jint width, jint height, jint lang)
{
	say(env, "engine: NovaRenderer.nativeInit(keyboard=%d, screens=%d, width=%d, height=%d, lang=%d)", keyboard, screenCount, width, height, lang);
}

void FN(NovaRenderer, nativeResize)(JNIEnv *env, jclass c, jint width, jint height)
{
	say(env, "engine: NovaRenderer.nativeResize(%d, %d)", width, height);
}

void FN(NovaRenderer, nativeRender)(JNIEnv *env, jclass c)
{
	say(env, "engine: NovaRenderer.nativeRender()");
}

void FN(NovaRenderer, nativeDestroy)(JNIEnv *env, jobject r)
{
	say(env, "engine: NovaRenderer.nativeDestroy()");
}

void FN(NovaGLSurfaceView, nativePause)(JNIEnv *env, jobject v)
{
	say(env, "engine: NovaGLSurfaceView.nativePause()");
}

void FN(NovaGLSurfaceView, nativeResume)(JNIEnv *env, jobject v)
{
	say(env, "engine: NovaGLSurfaceView.nativeResume()");
}

void FN(GLResLoader, nativeInit)(JNIEnv *env, jclass c, jint fileIO)
{
	say(env, "engine: GLResLoader.nativeInit(%d)", fileIO);
}

void FN(GLMediaPlayer, nativeInit)(JNIEnv *env, jclass c)
{
	say(env, "engine: GLMediaPlayer.nativeInit()");
}

jint FN(GLMediaPlayer, nativeGetTotalSounds)(JNIEnv *env, jclass c)
{
	say(env, "engine: GLMediaPlayer.nativeGetTotalSounds() = %d", TOTAL_SOUNDS);
	return TOTAL_SOUNDS;
}

jint FN(GLMediaPlayer, nativeGetTotalSoundsOfSameInstance)(JNIEnv *env, jclass c)
{
	say(env, "engine: GLMediaPlayer.nativeGetTotalSoundsOfSameInstance() = %d", SOUND_INSTANCES);
	return SOUND_INSTANCES;
}

void FN(GLMediaPlayer, nativeSetStopOnMusic)(JNIEnv *env, jclass c, jint musicId)
{
	say(env, "engine: GLMediaPlayer.nativeSetStopOnMusic(%d)", musicId);
}
