/* libImageStorage: com.application.common.ImageStorage, a store of ARGB frames per Java object (m_ID) */
#include "jniutil.h"

#define CLASS(f) Java_com_application_common_ImageStorage_##f

typedef struct { Slot slot; Frames f; int cap, shared; } Store;
static Slot *stores;

static Store *store(JNIEnv *env, jobject obj, int create)
{
    return (Store *)slot_get(&stores, java_id(env, obj), sizeof(Store), create);
}

static Frame *frame(JNIEnv *env, jobject obj, jint i)
{
    Store *s = store(env, obj, 0);
    return s && i >= 0 && i < s->f.count ? &s->f.frames[i] : NULL;
}

/* Room for n frames; the frames held before are dropped */
JNIEXPORT jboolean JNICALL CLASS(Alloc)(JNIEnv *env, jobject obj, jint n)
{
    Store *s = store(env, obj, 1);
    if (!s || n < 0)
        return JNI_FALSE;
    frames_free(&s->f);
    s->cap = 0;
    if (n > 0 && !(s->f.frames = malloc(n * sizeof(Frame))))
        return JNI_FALSE;
    s->cap = n;
    return JNI_TRUE;
}

/* Appends the pixels (w * h) as the next frame, placed at x, y */
JNIEXPORT jboolean JNICALL CLASS(Add)(JNIEnv *env, jobject obj, jintArray pixels, jint x, jint y, jint w, jint h)
{
    Store *s = store(env, obj, 0);
    return s && s->f.count < s->cap && java_frame(env, &s->f, pixels, x, y, w, h);
}

/* Appends the shared memory's first w * h pixels as the next frame, placed at x, y */
JNIEXPORT jboolean JNICALL CLASS(AddShared)(JNIEnv *env, jobject obj, jint x, jint y, jint w, jint h)
{
    Store *s = store(env, obj, 0);
    if (!s || s->f.count >= s->cap || w <= 0 || h <= 0 || shared_size(s->shared) < w * h)
        return JNI_FALSE;
    return frames_add(&s->f, x, y, w, h, shared_get(s->shared, 0)) != NULL;
}

JNIEXPORT jint JNICALL CLASS(CreateSharedMemory)(JNIEnv *env, jobject obj)
{
    Store *s = store(env, obj, 1);
    if (!s)
        return 0;
    shared_destroy(s->shared);
    return s->shared = shared_create();
}

JNIEXPORT void JNICALL CLASS(DestroySharedMemory)(JNIEnv *env, jobject obj)
{
    Store *s = store(env, obj, 0);
    if (s) {
        shared_destroy(s->shared);
        s->shared = 0;
    }
}

static void props(JNIEnv *env, jintArray a, jint x, jint y, jint w, jint h)
{
    jint v[4] = {x, y, w, h};
    if (a && (*env)->GetArrayLength(env, a) >= 4)
        (*env)->SetIntArrayRegion(env, a, 0, 4, v);
}

/* x, y, width, height of frame i; zeros if there is none */
JNIEXPORT void JNICALL CLASS(GetProperties)(JNIEnv *env, jobject obj, jint i, jintArray a)
{
    Frame *f = frame(env, obj, i);
    if (f)
        props(env, a, f->x, f->y, f->w, f->h);
    else
        props(env, a, 0, 0, 0, 0);
}

static void pixels(JNIEnv *env, jintArray a, const uint32_t *px, int n)
{
    if (a && px) {
        jsize len = (*env)->GetArrayLength(env, a);
        (*env)->SetIntArrayRegion(env, a, 0, n < len ? n : len, (const jint *)px);
    }
}

JNIEXPORT void JNICALL CLASS(GetBuffer)(JNIEnv *env, jobject obj, jint i, jintArray a)
{
    Frame *f = frame(env, obj, i);
    if (f)
        pixels(env, a, f->px, f->w * f->h);
}

/* As turned 90 degrees left within the canvas that frame 0 spans */
JNIEXPORT void JNICALL CLASS(GetPropertiesRotated90Left)(JNIEnv *env, jobject obj, jint i, jintArray a)
{
    Frame *f = frame(env, obj, i), *f0 = frame(env, obj, 0);
    if (f)
        props(env, a, f->y, f0->x + f0->w - f->x - f->w, f->h, f->w);
    else
        props(env, a, 0, 0, 0, 0);
}

/* h rows of w pixels become w rows of h: the right column is the top row */
JNIEXPORT void JNICALL CLASS(GetBufferRotated90Left)(JNIEnv *env, jobject obj, jint i, jintArray a)
{
    Frame *f = frame(env, obj, i);
    uint32_t *r = f ? malloc((size_t)f->w * f->h * 4) : NULL;
    if (!r)
        return;
    for (int y = 0; y < f->h; y++)
        for (int x = 0; x < f->w; x++)
            r[(size_t)(f->w - 1 - x) * f->h + y] = f->px[(size_t)y * f->w + x];
    pixels(env, a, r, f->w * f->h);
    free(r);
}

/* The number of frames added so far: the next frame's index */
JNIEXPORT jint JNICALL CLASS(GetIndex)(JNIEnv *env, jobject obj)
{
    Store *s = store(env, obj, 0);
    return s ? s->f.count : 0;
}

JNIEXPORT void JNICALL CLASS(Clear)(JNIEnv *env, jobject obj)
{
    Store *s = store(env, obj, 0);
    if (s) {
        frames_free(&s->f);
        s->cap = 0;
    }
}

JNIEXPORT void JNICALL CLASS(Delete)(JNIEnv *env, jobject obj)
{
    Store *s = store(env, obj, 0);
    if (s) {
        slot_remove(&stores, &s->slot);
        frames_free(&s->f);
        shared_destroy(s->shared);
        free(s);
    }
}
