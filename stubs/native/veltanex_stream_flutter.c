/*
 * Stand-in for the veltanex_stream_flutter native library, a streaming engine that can't be had
 * here. It has the JNI functions that VeltanexStreamFlutterPlugin declares and nothing more: it
 * marks the bridge ready, hands out handles for registered surfaces, and logs through
 * android.util.Log (tag "veltanex_stream_flutter") what the plugin reports to it, as the real
 * library reports to logcat. It decodes, plays and sends nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define SURFACES 256

static int ready;
static jlong next_handle;
static jlong surfaces[SURFACES];

static void say(JNIEnv *env, const char *format, ...) {
  va_list arguments;
  va_start(arguments, format);
  int length = vsnprintf(NULL, 0, format, arguments);
  va_end(arguments);
  char *line = malloc(length + 1);
  va_start(arguments, format);
  vsnprintf(line, length + 1, format, arguments);
  va_end(arguments);
  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "veltanex_stream_flutter"),
      (*env)->NewStringUTF(env, line));
  free(line);
}

/* A Java string as C text for one log line; "(null)" for null. */
static const char *text(JNIEnv *env, jstring value) {
  return value ? (*env)->GetStringUTFChars(env, value, NULL) : "(null)";
}

static void done(JNIEnv *env, jstring value, const char *chars) {
  if (value) (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_norsatix_veltanex_1stream_1flutter_VeltanexStreamFlutterPlugin_nativeInitBridge(JNIEnv *env, jclass type) {
  ready = 1;
}

JNIEXPORT jlong JNICALL Java_com_norsatix_veltanex_1stream_1flutter_VeltanexStreamFlutterPlugin_nativeRegisterAndroidSurface(
    JNIEnv *env, jclass type, jlong texture, jobject surface, jint width, jint height) {
  if (!ready || !surface || width <= 0 || height <= 0) return 0;
  for (int index = 0; index < SURFACES; index++) {
    if (surfaces[index] == 0) return surfaces[index] = ++next_handle;
  }
  return 0;
}

JNIEXPORT void JNICALL Java_com_norsatix_veltanex_1stream_1flutter_VeltanexStreamFlutterPlugin_nativeUnregisterAndroidSurface(
    JNIEnv *env, jclass type, jlong handle) {
  for (int index = 0; index < SURFACES; index++) {
    if (surfaces[index] == handle) surfaces[index] = 0;
  }
}

JNIEXPORT void JNICALL Java_com_norsatix_veltanex_1stream_1flutter_VeltanexStreamFlutterPlugin_nativeVideoOutput(
    JNIEnv *env, jclass type, jlong token, jint width, jint height, jlong timestamp, jstring error) {
  if (!error) {
    say(env, "video output token=%lld %dx%d pts=%lld", (long long) token, width, height, (long long) timestamp);
    return;
  }
  const char *message = text(env, error);
  say(env, "video error token=%lld: %s", (long long) token, message);
  done(env, error, message);
}

JNIEXPORT void JNICALL Java_com_norsatix_veltanex_1stream_1flutter_VeltanexStreamFlutterPlugin_nativeVideoNeedsKeyframe(
    JNIEnv *env, jclass type, jlong token) {
  say(env, "video keyframe needed token=%lld", (long long) token);
}

JNIEXPORT void JNICALL Java_com_norsatix_veltanex_1stream_1flutter_VeltanexStreamFlutterPlugin_nativeVideoDecoderInfo(
    JNIEnv *env, jclass type, jlong token, jstring info) {
  const char *message = text(env, info);
  say(env, "video decoder token=%lld: %s", (long long) token, message);
  done(env, info, message);
}

JNIEXPORT void JNICALL Java_com_norsatix_veltanex_1stream_1flutter_VeltanexStreamFlutterPlugin_nativeClipboardError(
    JNIEnv *env, jclass type, jstring error) {
  const char *message = text(env, error);
  say(env, "clipboard error: %s", message);
  done(env, error, message);
}

JNIEXPORT void JNICALL Java_com_norsatix_veltanex_1stream_1flutter_VeltanexStreamFlutterPlugin_nativeUsbDiagnostic(
    JNIEnv *env, jclass type, jstring category, jstring event, jstring detail) {
  const char *what = text(env, category), *name = text(env, event), *message = text(env, detail);
  say(env, "usb %s %s: %s", what, name, message);
  done(env, category, what);
  done(env, event, name);
  done(env, detail, message);
}

JNIEXPORT void JNICALL Java_com_norsatix_veltanex_1stream_1flutter_VeltanexStreamFlutterPlugin_nativeUsbPermission(
    JNIEnv *env, jclass type, jlong handle, jstring device) {
  const char *name = text(env, device);
  say(env, "usb permission handle=%lld device=%s", (long long) handle, name);
  done(env, device, name);
}
