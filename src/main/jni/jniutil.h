/* jniutil.h - small JNI helpers for the app's libraries */
#ifndef JNIUTIL_H
#define JNIUTIL_H
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "utils.h"

/* The Java object's m_ID (GenericDecoder, ImageStorage): its native state's key */
static inline int64_t java_id(JNIEnv *env, jobject obj)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "m_ID", "J");
    return f ? (*env)->GetLongField(env, obj, f) : 0;
}

/* A malloc'd copy of a Java string, NULL for null */
static inline char *java_str(JNIEnv *env, jstring s)
{
    if (!s)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Copies w*h pixels of a Java int[] into a new frame of f; NULL if the array is too short */
static inline Frame *java_frame(JNIEnv *env, Frames *f, jintArray a, int x, int y, int w, int h)
{
    if (!a || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, a) < (jlong)w * h)
        return NULL;
    Frame *fr = frames_add(f, x, y, w, h, NULL);
    if (fr)
        (*env)->GetIntArrayRegion(env, a, 0, w * h, (jint *)fr->px);
    return fr;
}
#endif
