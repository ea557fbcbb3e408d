/* libAPNGEncoder: com.application.common.APNGEncoder; one encode at a time, written at Finish */
#include "jniutil.h"

#define CLASS(f) Java_com_application_common_APNGEncoder_##f

static Frames enc;
static char *out_path;
static int delay_ms;

JNIEXPORT void JNICALL CLASS(Init)(JNIEnv *env, jobject obj)
{
    frames_free(&enc);
    free(out_path);
    out_path = NULL;
}

/* title: the GUID stored in the file; input: the animation whose build text (and GUID, if title is
   empty) the new file keeps, may be the output itself; loops: 0 = forever; w, h: the canvas */
JNIEXPORT jboolean JNICALL CLASS(Start)(JNIEnv *env, jobject obj, jstring title, jstring input, jstring output,
                                        jint loops, jint delay, jint w, jint h)
{
    char *t = java_str(env, title), *in = java_str(env, input);
    Animation a;
    CLASS(Init)(env, obj);
    memset(&enc, 0, sizeof enc);
    if (in && anim_load(in, &a) == 0) {
        strcpy(enc.build, a.build);
        strcpy(enc.guid, a.guid);
        anim_free(&a);
    }
    if (t && *t)
        text_copy(enc.guid, t);
    free(t);
    free(in);
    out_path = java_str(env, output);
    enc.width = w;
    enc.height = h;
    enc.loops = loops;
    delay_ms = delay;
    return out_path && w > 0 && h > 0;
}

/* A frame of w * h pixels at x, y; each later frame is shown over the first */
JNIEXPORT jboolean JNICALL CLASS(AddFrame)(JNIEnv *env, jobject obj, jint w, jint h, jintArray pixels, jint x, jint y)
{
    if (!out_path || x + w > enc.width || y + h > enc.height)
        return JNI_FALSE;
    Frame *f = java_frame(env, &enc, pixels, x, y, w, h);
    if (!f)
        return JNI_FALSE;
    f->delay_ms = delay_ms;
    f->dispose = enc.count > 1 ? FRAME_DISPOSE_PREVIOUS : FRAME_DISPOSE_NONE;
    f->blend = enc.count > 1 ? FRAME_BLEND_OVER : FRAME_BLEND_SOURCE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLASS(Finish)(JNIEnv *env, jobject obj)
{
    int ok = out_path && apng_write(out_path, &enc) == 0;
    CLASS(Init)(env, obj);
    return ok;
}
