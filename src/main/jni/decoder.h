/* decoder.h - the JNI side of APNGDecoder and GIFDecoder: define CLASS(name) and READ, then include.
   Each Java decoder (keyed by its m_ID) holds the raw frames of one file. */
#include "jniutil.h"

typedef struct { Slot slot; Frames f; int shared; } Dec;
static Slot *decoders;

static Dec *dec(JNIEnv *env, jobject obj, int create)
{
    return (Dec *)slot_get(&decoders, java_id(env, obj), sizeof(Dec), create);
}

static Frame *frame(JNIEnv *env, jobject obj, jint i)
{
    Dec *d = dec(env, obj, 0);
    return d && i >= 0 && i < d->f.count ? &d->f.frames[i] : NULL;
}

JNIEXPORT jboolean JNICALL CLASS(Init)(JNIEnv *env, jobject obj)
{
    Dec *d = dec(env, obj, 1);
    if (d) {
        frames_free(&d->f);
        d->shared = 0;
    }
    return d != NULL;
}

JNIEXPORT jboolean JNICALL CLASS(Open)(JNIEnv *env, jobject obj, jstring path)
{
    Dec *d = dec(env, obj, 1);
    char *p = java_str(env, path);
    int ok = d && p;
    if (d)
        frames_free(&d->f);
    ok = ok && READ(p, &d->f) == 0;
    free(p);
    return ok;
}

JNIEXPORT jint JNICALL CLASS(GetFramesCount)(JNIEnv *env, jobject obj)
{
    Dec *d = dec(env, obj, 0);
    return d ? d->f.count : 0;
}

JNIEXPORT jint JNICALL CLASS(GetDelay)(JNIEnv *env, jobject obj)
{
    Frame *f = frame(env, obj, 0);
    return f ? f->delay_ms : 0;
}

JNIEXPORT jstring JNICALL CLASS(GetGUID)(JNIEnv *env, jobject obj)
{
    Dec *d = dec(env, obj, 0);
    return (*env)->NewStringUTF(env, d ? d->f.guid : "");
}

JNIEXPORT jstring JNICALL CLASS(GetBuild)(JNIEnv *env, jobject obj)
{
    Dec *d = dec(env, obj, 0);
    return (*env)->NewStringUTF(env, d ? d->f.build : "");
}

/* x, y, width, height of frame i's rectangle */
JNIEXPORT jboolean JNICALL CLASS(GetFrameData)(JNIEnv *env, jobject obj, jint i, jintArray props)
{
    Frame *f = frame(env, obj, i);
    if (!f || !props || (*env)->GetArrayLength(env, props) < 4)
        return JNI_FALSE;
    jint v[4] = {f->x, f->y, f->w, f->h};
    (*env)->SetIntArrayRegion(env, props, 0, 4, v);
    return JNI_TRUE;
}

/* Frame i's own pixels (width * height ARGB), not drawn over the others */
JNIEXPORT jboolean JNICALL CLASS(FillFrameBitmap)(JNIEnv *env, jobject obj, jint i, jintArray pixels)
{
    Frame *f = frame(env, obj, i);
    if (!f || !pixels || (*env)->GetArrayLength(env, pixels) < f->w * f->h)
        return JNI_FALSE;
    (*env)->SetIntArrayRegion(env, pixels, 0, f->w * f->h, (const jint *)f->px);
    return JNI_TRUE;
}

/* handle: from ImageStorage.CreateSharedMemory */
JNIEXPORT jboolean JNICALL CLASS(InitSharedMemory)(JNIEnv *env, jobject obj, jint handle)
{
    Dec *d = dec(env, obj, 0);
    if (!d || shared_size(handle) < 0)
        return JNI_FALSE;
    d->shared = handle;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLASS(FillFrameShared)(JNIEnv *env, jobject obj, jint i)
{
    Dec *d = dec(env, obj, 0);
    Frame *f = frame(env, obj, i);
    uint32_t *buf = f ? shared_get(d->shared, f->w * f->h) : NULL;
    if (!buf)
        return JNI_FALSE;
    memcpy(buf, f->px, (size_t)f->w * f->h * 4);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL CLASS(Destroy)(JNIEnv *env, jobject obj)
{
    Dec *d = dec(env, obj, 0);
    if (d) {
        slot_remove(&decoders, &d->slot);
        frames_free(&d->f);
        free(d);
    }
}
