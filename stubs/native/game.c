/*
 * Stand-in for the game's native library libgame.so (the cocos2d-x game is not in this project).
 * It implements every native method the Java layer declares; each call, with its arguments, goes
 * to game.NativeGame (stubs/java), which prints it and keeps it in order.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void report(JNIEnv *env, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    int size = vsnprintf(NULL, 0, fmt, args) + 1;
    va_end(args);
    char *text = malloc(size);
    va_start(args, fmt);
    vsnprintf(text, size, fmt, args);
    va_end(args);
    jclass game = (*env)->FindClass(env, "game/NativeGame");
    jmethodID record = (*env)->GetStaticMethodID(env, game, "record", "(Ljava/lang/String;)V");
    jstring call = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, game, record, call);
    free(text);
}

/* A Java string as UTF-8 for the report; release with done(). */
#define UTF(s) ((s) ? (*env)->GetStringUTFChars(env, (s), NULL) : NULL)
static void done(JNIEnv *env, jstring s, const char *utf) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, utf);
}
static const char *orNull(const char *utf) { return utf ? utf : "null"; }

static void reportString(JNIEnv *env, const char *name, jstring s) {
    const char *utf = UTF(s);
    report(env, "%s(%s)", name, orNull(utf));
    done(env, s, utf);
}

static jint dispatch(JNIEnv *env, jstring event, jstring param) {
    const char *e = UTF(event), *p = UTF(param);
    report(env, "nativeOnDispatchEvent(%s, %s)", orNull(e), orNull(p));
    done(env, event, e);
    done(env, param, p);
    return 0;
}

/* LFSActivity */
JNIEXPORT void JNICALL Java_com_norlanex_lfs_LFSActivity_nativeOnTrimMemory(JNIEnv *env, jobject self, jint level) {
    report(env, "nativeOnTrimMemory(%d)", level);
}
JNIEXPORT void JNICALL Java_com_norlanex_lfs_LFSActivity_nativeOnRestart(JNIEnv *env, jobject self) {
    report(env, "nativeOnRestart()");
}
JNIEXPORT void JNICALL Java_com_norlanex_lfs_LFSActivity_nativeOnStop(JNIEnv *env, jobject self) {
    report(env, "nativeOnStop()");
}

/* EditTextLayout */
JNIEXPORT void JNICALL Java_com_norlanex_lfs_EditTextLayout_nativeEditBoxDismiss(JNIEnv *env, jclass cls) {
    report(env, "nativeEditBoxDismiss()");
}
JNIEXPORT void JNICALL Java_com_norlanex_lfs_EditTextLayout_nativeSetEditTextLayoutResult(JNIEnv *env, jclass cls, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *text = (*env)->GetByteArrayElements(env, bytes, NULL);
    report(env, "nativeSetEditTextLayoutResult(%.*s)", (int) length, (const char *) text);
    (*env)->ReleaseByteArrayElements(env, bytes, text, JNI_ABORT);
}
JNIEXPORT jboolean JNICALL Java_com_norlanex_lfs_EditTextLayout_nativeIsOpenKeyboard(JNIEnv *env, jclass cls) {
    jclass game = (*env)->FindClass(env, "game/NativeGame");
    jboolean open = (*env)->CallStaticBooleanMethod(env, game,
            (*env)->GetStaticMethodID(env, game, "isKeyboardOpen", "()Z"));
    report(env, "nativeIsOpenKeyboard() = %s", open ? "true" : "false");
    return open;
}

/* ApplicationUtility */
JNIEXPORT void JNICALL Java_com_norlanex_lfs_application_ApplicationUtility_nativeOnGetCacheDirectory(JNIEnv *env, jclass cls, jstring path) {
    reportString(env, "nativeOnGetCacheDirectory", path);
}

/* AudioController */
JNIEXPORT void JNICALL Java_com_norlanex_lfs_audiocontroller_AudioController_fadeoutMusic(JNIEnv *env, jclass cls, jfloat time) {
    report(env, "fadeoutMusic(%.1f)", time);
}
JNIEXPORT void JNICALL Java_com_norlanex_lfs_audiocontroller_AudioController_pauseBGM(JNIEnv *env, jclass cls) {
    report(env, "pauseBGM()");
}

/* AuMarketHelper and BillingProcessor */
JNIEXPORT jint JNICALL Java_com_norlanex_lfs_ausmartpass_AuMarketHelper_nativeOnDispatchEvent(JNIEnv *env, jclass cls, jstring event, jstring param) {
    return dispatch(env, event, param);
}
JNIEXPORT jint JNICALL Java_com_norlanex_lfs_billing_BillingProcessor_nativeOnDispatchEvent(JNIEnv *env, jclass cls, jstring event, jstring param) {
    return dispatch(env, event, param);
}

/* NativeIntent */
JNIEXPORT void JNICALL Java_com_norlanex_lfs_intent_NativeIntent_nativeOnOpenURI(JNIEnv *env, jclass cls, jstring uri) {
    reportString(env, "nativeOnOpenURI", uri);
}

/* LocationManagerContractController */
JNIEXPORT void JNICALL Java_com_norlanex_lfs_location_LocationManagerContractController_nativeDisabledFirstTimeLocationServiceCallbackFunction(JNIEnv *env, jclass cls) {
    report(env, "nativeDisabledFirstTimeLocationServiceCallbackFunction()");
}
JNIEXPORT void JNICALL Java_com_norlanex_lfs_location_LocationManagerContractController_nativeDisabledLocationServiceCallbackFunction(JNIEnv *env, jclass cls) {
    report(env, "nativeDisabledLocationServiceCallbackFunction()");
}
JNIEXPORT void JNICALL Java_com_norlanex_lfs_location_LocationManagerContractController_nativeFailureSettingRequestLocationServiceCallbackFunction(JNIEnv *env, jclass cls) {
    report(env, "nativeFailureSettingRequestLocationServiceCallbackFunction()");
}
JNIEXPORT void JNICALL Java_com_norlanex_lfs_location_LocationManagerContractController_nativeLocationRequestCallbackFunction(JNIEnv *env, jclass cls, jboolean success, jfloat latitude, jfloat longitude) {
    report(env, "nativeLocationRequestCallbackFunction(%s, %g, %g)", success ? "true" : "false", latitude, longitude);
}
JNIEXPORT void JNICALL Java_com_norlanex_lfs_location_LocationManagerContractController_nativeUsedMockLocationServiceCallbackFunction(JNIEnv *env, jclass cls) {
    report(env, "nativeUsedMockLocationServiceCallbackFunction()");
}

/* PushNotificationContract */
JNIEXPORT void JNICALL Java_com_norlanex_lfs_push_1notification_PushNotificationContract_nativeOnRegistered(JNIEnv *env, jclass cls, jboolean success, jstring id) {
    const char *utf = UTF(id);
    report(env, "nativeOnRegistered(%s, %s)", success ? "true" : "false", orNull(utf));
    done(env, id, utf);
}
