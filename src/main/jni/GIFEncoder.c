/* libGIFEncoder: com.application.common.GIFEncoder; one encode at a time, written at Finish */
#include "jniutil.h"

#define CLASS(f) Java_com_application_common_GIFEncoder_##f

static Frames enc;
static char *out_path;
static int delay_ms, repeat;

JNIEXPORT void JNICALL CLASS(Init)(JNIEnv *env, jobject obj, jboolean unused)
{
    frames_free(&enc);
    memset(&enc, 0, sizeof enc);
    free(out_path);
    out_path = NULL;
    delay_ms = repeat = 0;
}

JNIEXPORT jboolean JNICALL CLASS(Start)(JNIEnv *env, jobject obj, jstring path)
{
    frames_free(&enc);
    memset(&enc, 0, sizeof enc);
    free(out_path);
    out_path = java_str(env, path);
    return out_path != NULL;
}

JNIEXPORT void JNICALL CLASS(SetDelay)(JNIEnv *env, jobject obj, jint ms) { delay_ms = ms; }

/* 0 = forever */
JNIEXPORT void JNICALL CLASS(SetRepeat)(JNIEnv *env, jobject obj, jint n) { repeat = n; }

/* A frame of w * h pixels at x, y; each later frame is shown over the first */
JNIEXPORT jboolean JNICALL CLASS(AddFrame)(JNIEnv *env, jobject obj, jint w, jint h, jintArray pixels, jint x, jint y)
{
    Frame *f = java_frame(env, &enc, pixels, x, y, w, h);
    if (!f)
        return JNI_FALSE;
    f->delay_ms = delay_ms;
    f->dispose = enc.count > 1 ? FRAME_DISPOSE_PREVIOUS : FRAME_DISPOSE_NONE;
    f->blend = FRAME_BLEND_OVER;
    enc.width = x + w > enc.width ? x + w : enc.width;
    enc.height = y + h > enc.height ? y + h : enc.height;
    return JNI_TRUE;
}

/* title: the GUID stored in the file; path: where it goes (the one given to Start if null) */
JNIEXPORT jboolean JNICALL CLASS(Finish)(JNIEnv *env, jobject obj, jstring title, jstring path)
{
    char *t = java_str(env, title), *p = java_str(env, path);
    text_copy(enc.guid, t);
    enc.loops = repeat;
    int ok = (p || out_path) && gif_write(p ? p : out_path, &enc) == 0;
    free(t);
    free(p);
    frames_free(&enc);
    enc.width = enc.height = 0;
    return ok;
}
