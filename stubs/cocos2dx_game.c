/*
 * Stand-in for a Cocos2d-x game's C++ side: the two JNI functions the game implements for
 * com.calvonia.adplugin.AdPlugIn. Each logs the values the game receives through android.util.Log
 * (tag "Cocos2dxGame"), called over JNI. Built by gcc into libcocos2dxgame.so during the Maven build.
 */
#include <jni.h>
#include <stdio.h>

static void log_line(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "Cocos2dxGame"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_calvonia_adplugin_AdPlugIn_nativePurchaseID(JNIEnv *env, jclass cls,
        jstring sku, jboolean succ, jboolean isRestore)
{
    char text[512];
    const char *s = (*env)->GetStringUTFChars(env, sku, NULL);
    snprintf(text, sizeof text, "purchase sku=%s succ=%d restore=%d", s, succ, isRestore);
    (*env)->ReleaseStringUTFChars(env, sku, s);
    log_line(env, text);
}

JNIEXPORT void JNICALL Java_com_calvonia_adplugin_AdPlugIn_nativeGetProductPrice(JNIEnv *env, jclass cls,
        jstring sku, jstring desc, jstring price, jboolean succ)
{
    char text[512];
    const char *s = (*env)->GetStringUTFChars(env, sku, NULL);
    const char *d = (*env)->GetStringUTFChars(env, desc, NULL);
    const char *p = (*env)->GetStringUTFChars(env, price, NULL);
    snprintf(text, sizeof text, "price sku=%s desc=%s price=%s succ=%d", s, d, p, succ);
    (*env)->ReleaseStringUTFChars(env, sku, s);
    (*env)->ReleaseStringUTFChars(env, desc, d);
    (*env)->ReleaseStringUTFChars(env, price, p);
    log_line(env, text);
}
