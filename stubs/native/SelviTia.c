/*
 * Stand-in for the offline translation engine's native library (libSelviTia). Only the model
 * loads are here, and each is the engine's licence check: this device holds no licence, so every
 * load refuses with handle 0.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_com_selvitia_translator_Translator_LoadModel(
        JNIEnv *env, jclass cls, jobject context, jstring key, jstring dir, jstring name, jstring domain) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_selvitia_translator_Translator_LoadModelSepAuth(
        JNIEnv *env, jclass cls, jobject context, jstring key, jstring dir, jstring name, jstring domain, jstring lic) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_selvitia_translator_Translator_LoadOcr(
        JNIEnv *env, jclass cls, jobject context, jstring key, jstring dir, jstring dict) {
    return 0;
}
