/*
 * Stand-in for libTorreTiaBreeze, the maker's native engine (not rebuilt). It exports every native
 * method the app declares. BreezeJNI's calls go on to the Java stand-in, standin.Engine, found
 * through the class loader of the calling class; the media ones do nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jclass engine(JNIEnv *env)
{
	return (*env)->FindClass(env, "standin/Engine");
}

static void call_engine(JNIEnv *env, const char *name, const char *sig, ...)
{
	va_list args;
	jclass cls = engine(env);
	if (cls == NULL)
		return;
	jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (m != NULL) {
		va_start(args, sig);
		(*env)->CallStaticVoidMethodV(env, cls, m, args);
		va_end(args);
	}
	(*env)->DeleteLocalRef(env, cls);
}

static void print_line(JNIEnv *env, const char *prefix, jstring tag, jstring msg)
{
	const char *t = tag ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
	const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
	printf("%s%s%s%s\n", prefix, t ? t : "", t ? ": " : "", m ? m : "");
	fflush(stdout);
	if (t)
		(*env)->ReleaseStringUTFChars(env, tag, t);
	if (m)
		(*env)->ReleaseStringUTFChars(env, msg, m);
}

/* com.torretia.breeze2.BreezeJNI */

JNIEXPORT void JNICALL Java_com_torretia_breeze2_BreezeJNI_JNIphoneLoopStart(JNIEnv *env, jclass c, jstring files, jstring noBackup)
{
	call_engine(env, "start", "(Ljava/lang/String;Ljava/lang/String;)V", files, noBackup);
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_BreezeJNI_JNIactionStart(JNIEnv *env, jclass c, jlong id, jbyteArray json)
{
	call_engine(env, "action", "(J[B)V", id, json);
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_BreezeJNI_JNIconnectivityUpdate(JNIEnv *env, jclass c)
{
	call_engine(env, "connectivityUpdate", "()V");
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_BreezeJNI_JNIdebugLog(JNIEnv *env, jclass c, jint prio, jstring tag, jstring msg)
{
	char prefix[16];
	snprintf(prefix, sizeof prefix, "%d ", (int) prio);
	print_line(env, prefix, tag, msg);
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_BreezeJNI_JNIgenerateCrash(JNIEnv *env, jclass c, jstring message)
{
	print_line(env, "crash requested: ", NULL, message);
	call_engine(env, "crash", "(Ljava/lang/String;)V", message);
}

/* Media: no capture, rendering or audio device behind them. */

JNIEXPORT void JNICALL Java_com_torretia_breeze2_audio_AudioSupport_setOpenSlesSuggestedOutputConfig(JNIEnv *env, jclass c, jint samplesPerSec, jint framesPerBuffer, jboolean performanceMode)
{
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_video_CameraWrapper_disconnected(JNIEnv *env, jobject o, jlong info)
{
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_video_CameraWrapper_frameCallback(JNIEnv *env, jobject o, jlong info, jint width, jint height, jint format, jint orientation, jbyteArray data)
{
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_video_CameraWrapper_modeSelectorCallback(JNIEnv *env, jobject o, jlong selector, jint index, jint width, jint height, jint fps, jint format)
{
}

JNIEXPORT jint JNICALL Java_com_torretia_breeze2_video_CameraWrapper_modeSelectorDone(JNIEnv *env, jobject o, jlong selector)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_video_AndroidCameraCapture_enumerateCameraCallback(JNIEnv *env, jclass c, jlong info, jint breezeIndex, jint androidIndex, jstring name, jint resIndex, jint width, jint height, jint fps, jint format)
{
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_video_GLRenderer_glsetup(JNIEnv *env, jobject o, jlong id)
{
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_video_GLRenderer_render(JNIEnv *env, jobject o, jint width, jint height, jlong frameTime, jlong averageDrawFrameTime, jint rightOffset, jint offset, jboolean disablePIP, jboolean forceSelfOnly, jboolean showContent, jboolean localVideoMuted, jlong id, jboolean mirrorPIP, jboolean switchingCameras, jdouble dpPixels)
{
}

JNIEXPORT jint JNICALL Java_com_torretia_breeze2_video_GLRenderer_identifyPoint(JNIEnv *env, jclass c, jdouble x, jdouble y)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_video_GLRenderer_resetSmartLayouts(JNIEnv *env, jclass c)
{
}

JNIEXPORT void JNICALL Java_com_torretia_breeze2_video_GLSurfaceHolder_glclean(JNIEnv *env, jobject o)
{
}
