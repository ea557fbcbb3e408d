/* ImageManager.c - libImageManager: the native side of com.application.common.ImageManager.
   Keeps the captured frames (Java int ARGB), checks their light level, aligns them against the reference frame
   (anti-shake, through libMotionEstimator), applies the colour filters and writes the animation through libUtils.
   The Java wrapper serializes every call but load, init and cancel. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "utils.h"
#include "motion.h"

/* ---------------------------------------------------------------- state */

static uint32_t **frames;        /* frames[i]: w*h pixels, or NULL */
static int cap, count, maxFrames, fw, fh;
static int refFrame, rangeStart, rangeEnd = 0x7fffffff;
static int edges[4];             /* unusable width at left, top, right, bottom after alignment */
static double lumaSum; static int lumaFrames, processed;
static volatile int cancelled;   /* set by Cancel from another thread, cleared when a long call ends */

static void store_clear(void)
{
    for (int i = 0; i < cap; i++) free(frames[i]);
    free(frames);
    frames = NULL; cap = count = fw = fh = 0;
    refFrame = rangeStart = 0; rangeEnd = 0x7fffffff;
    memset(edges, 0, sizeof edges);
}

/* the slot for frame i, made w*h big; NULL if out of bounds, of another size or out of memory */
static uint32_t *store_slot(int i, int w, int h)
{
    if (i < 0 || w <= 0 || h <= 0 || (maxFrames > 0 && i >= maxFrames)) return NULL;
    if (count > 0 && (w != fw || h != fh)) return NULL;
    if (i >= cap) {
        int n = cap ? cap : 16;
        while (n <= i) n *= 2;
        uint32_t **p = realloc(frames, n * sizeof *p);
        if (!p) return NULL;
        memset(p + cap, 0, (n - cap) * sizeof *p);
        frames = p; cap = n;
    }
    if (!frames[i] && !(frames[i] = malloc((size_t)w * h * 4))) return NULL;
    fw = w; fh = h;
    if (i >= count) count = i + 1;
    return frames[i];
}

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
static int ref_index(void) { return clampi(refFrame, 0, count - 1); }
static void range_of(int *s, int *e)
{
    *s = clampi(rangeStart, 0, count - 1);
    *e = clampi(rangeEnd, *s, count - 1);
}

static char *jstr(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void copy_text(char *dst, const char *src)
{
    dst[0] = 0;
    if (src) { strncpy(dst, src, 63); dst[63] = 0; }
}

/* ---------------------------------------------------------------- colour filters */

enum {
    FILTER_NORMAL, FILTER_BW, FILTER_WARM, FILTER_COOL, FILTER_SEPIA, FILTER_SATURATION, FILTER_TONE_CURVE,
    FILTER_VINTAGE, FILTER_SOFT, FILTER_FOCUS, FILTER_VIGNETTE, FILTER_SOBEL, FILTER_HDR, FILTER_CARTOON,
    FILTER_ORTON, FILTER_OLD_FILM, FILTER_OIL_PAINT, FILTER_COUNT
};

#define RR(c) ((int)(((c) >> 16) & 255))
#define GG(c) ((int)(((c) >> 8) & 255))
#define BB(c) ((int)((c) & 255))

static int c255(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
static uint32_t pack(uint32_t a, int r, int g, int b)
{
    return (a & 0xff000000u) | ((uint32_t)c255(r) << 16) | ((uint32_t)c255(g) << 8) | (uint32_t)c255(b);
}
static int luma(uint32_t c) { return (RR(c) * 77 + GG(c) * 150 + BB(c) * 29) >> 8; }

/* squared distance from the centre, 0 there and 1024 in the corners */
static int radial(int x, int y, int w, int h)
{
    int dx = (2 * x - w) * 32 / (w ? w : 1), dy = (2 * y - h) * 32 / (h ? h : 1);
    return (dx * dx + dy * dy) / 2;
}

/* separable box blur of radius r into dst (alpha kept from src) */
static int box_blur(const uint32_t *src, uint32_t *dst, int w, int h, int r)
{
    int *t = malloc((size_t)w * h * 3 * sizeof *t), n = 2 * r + 1;
    if (!t) return -1;
    for (int y = 0; y < h; y++) {
        const uint32_t *row = src + y * w;
        int sr = 0, sg = 0, sb = 0;
        for (int i = -r; i <= r; i++) { uint32_t c = row[clampi(i, 0, w - 1)]; sr += RR(c); sg += GG(c); sb += BB(c); }
        for (int x = 0; x < w; x++) {
            int *o = t + 3 * (y * w + x);
            o[0] = sr; o[1] = sg; o[2] = sb;
            uint32_t a = row[clampi(x - r, 0, w - 1)], b = row[clampi(x + r + 1, 0, w - 1)];
            sr += RR(b) - RR(a); sg += GG(b) - GG(a); sb += BB(b) - BB(a);
        }
    }
    for (int x = 0; x < w; x++) {
        int sr = 0, sg = 0, sb = 0;
        for (int i = -r; i <= r; i++) { int *c = t + 3 * (clampi(i, 0, h - 1) * w + x); sr += c[0]; sg += c[1]; sb += c[2]; }
        for (int y = 0; y < h; y++) {
            dst[y * w + x] = pack(src[y * w + x], sr / (n * n), sg / (n * n), sb / (n * n));
            int *a = t + 3 * (clampi(y - r, 0, h - 1) * w + x), *b = t + 3 * (clampi(y + r + 1, 0, h - 1) * w + x);
            sr += b[0] - a[0]; sg += b[1] - a[1]; sb += b[2] - a[2];
        }
    }
    free(t);
    return 0;
}

/* edge strength of the luma at each pixel (Sobel), 0..255 */
static void sobel(const uint32_t *px, int w, int h, uint8_t *out)
{
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int l[9], k = 0;
            for (int j = -1; j <= 1; j++)
                for (int i = -1; i <= 1; i++) l[k++] = luma(px[clampi(y + j, 0, h - 1) * w + clampi(x + i, 0, w - 1)]);
            int gx = l[2] + 2 * l[5] + l[8] - l[0] - 2 * l[3] - l[6];
            int gy = l[6] + 2 * l[7] + l[8] - l[0] - 2 * l[1] - l[2];
            out[y * w + x] = (uint8_t)c255(((gx < 0 ? -gx : gx) + (gy < 0 ? -gy : gy)) / 2);
        }
}

static uint32_t sepia(uint32_t c)
{
    int r = RR(c), g = GG(c), b = BB(c);
    return pack(c, (r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
                (r * 272 + g * 534 + b * 131) / 1000);
}

static uint32_t saturate(uint32_t c, int pct)
{
    int l = luma(c);
    return pack(c, l + (RR(c) - l) * pct / 100, l + (GG(c) - l) * pct / 100, l + (BB(c) - l) * pct / 100);
}

static uint32_t darken(uint32_t c, int pct)
{
    return pack(c, RR(c) * pct / 100, GG(c) * pct / 100, BB(c) * pct / 100);
}

static uint32_t mix(uint32_t a, uint32_t b, int pct)
{
    return pack(a, RR(a) + (RR(b) - RR(a)) * pct / 100, GG(a) + (GG(b) - GG(a)) * pct / 100,
                BB(a) + (BB(b) - BB(a)) * pct / 100);
}

static int screen(int a, int b) { return 255 - (255 - a) * (255 - b) / 255; }

/* the filter at full strength, in place; tmp and edge are scratch buffers of w*h */
static int filter_full(uint32_t *px, uint32_t *tmp, uint8_t *edge, int w, int h, int id, int seed)
{
    int n = w * h, big = (w > h ? w : h);
    switch (id) {
    case FILTER_BW:
        for (int i = 0; i < n; i++) { int l = luma(px[i]); px[i] = pack(px[i], l, l, l); }
        break;
    case FILTER_WARM:
        for (int i = 0; i < n; i++) { uint32_t c = px[i]; px[i] = pack(c, RR(c) + (255 - RR(c)) / 5, GG(c) + (255 - GG(c)) / 20, BB(c) * 4 / 5); }
        break;
    case FILTER_COOL:
        for (int i = 0; i < n; i++) { uint32_t c = px[i]; px[i] = pack(c, RR(c) * 4 / 5, GG(c), BB(c) + (255 - BB(c)) / 5); }
        break;
    case FILTER_SEPIA:
        for (int i = 0; i < n; i++) px[i] = sepia(px[i]);
        break;
    case FILTER_SATURATION:
        for (int i = 0; i < n; i++) px[i] = saturate(px[i], 170);
        break;
    case FILTER_TONE_CURVE: {
        int lut[256];
        for (int v = 0; v < 256; v++) lut[v] = v * v * (765 - 2 * v) / 65025; /* smoothstep: darker darks, brighter lights */
        for (int i = 0; i < n; i++) px[i] = pack(px[i], lut[RR(px[i])], lut[GG(px[i])], lut[BB(px[i])]);
        break;
    }
    case FILTER_VINTAGE:
        for (int y = 0, i = 0; y < h; y++)
            for (int x = 0; x < w; x++, i++) {
                uint32_t c = saturate(px[i], 55);
                c = pack(c, 40 + RR(c) * 3 / 4 + 12, 40 + GG(c) * 3 / 4, 40 + BB(c) * 3 / 4 - 15);
                px[i] = darken(c, 100 - radial(x, y, w, h) * 30 / 1024);
            }
        break;
    case FILTER_SOFT:
        if (box_blur(px, tmp, w, h, 2 + big / 150)) return -1;
        for (int i = 0; i < n; i++) px[i] = mix(px[i], tmp[i], 60);
        break;
    case FILTER_FOCUS: /* sharp in the middle, more and more blurred towards the edges */
        if (box_blur(px, tmp, w, h, 2 + big / 80)) return -1;
        for (int y = 0, i = 0; y < h; y++)
            for (int x = 0; x < w; x++, i++) px[i] = mix(px[i], tmp[i], clampi((radial(x, y, w, h) - 150) * 100 / 450, 0, 100));
        break;
    case FILTER_VIGNETTE:
        for (int y = 0, i = 0; y < h; y++)
            for (int x = 0; x < w; x++, i++) px[i] = darken(px[i], 100 - radial(x, y, w, h) * 70 / 1024);
        break;
    case FILTER_SOBEL:
        sobel(px, w, h, edge);
        for (int i = 0; i < n; i++) px[i] = pack(px[i], edge[i], edge[i], edge[i]);
        break;
    case FILTER_HDR: /* squeeze the overall tones, boost the local detail */
        if (box_blur(px, tmp, w, h, 4 + big / 40)) return -1;
        for (int i = 0; i < n; i++) {
            uint32_t c = px[i], b = tmp[i];
            px[i] = saturate(pack(c, 128 + (RR(b) - 128) * 6 / 10 + (RR(c) - RR(b)) * 2,
                                  128 + (GG(b) - 128) * 6 / 10 + (GG(c) - GG(b)) * 2,
                                  128 + (BB(b) - 128) * 6 / 10 + (BB(c) - BB(b)) * 2), 120);
        }
        break;
    case FILTER_CARTOON: /* flat colours with dark outlines */
        sobel(px, w, h, edge);
        if (box_blur(px, tmp, w, h, 1)) return -1;
        for (int i = 0; i < n; i++) {
            uint32_t c = tmp[i];
            px[i] = edge[i] > 60 ? pack(c, 0, 0, 0) : pack(c, RR(c) / 52 * 255 / 4, GG(c) / 52 * 255 / 4, BB(c) / 52 * 255 / 4);
        }
        break;
    case FILTER_ORTON: /* the picture screened with a blurred copy of itself: a bright glow */
        if (box_blur(px, tmp, w, h, 3 + big / 100)) return -1;
        for (int i = 0; i < n; i++) {
            uint32_t c = px[i], b = tmp[i];
            px[i] = mix(c, pack(c, screen(RR(c), RR(b)), screen(GG(c), GG(b)), screen(BB(c), BB(b))), 70);
        }
        break;
    case FILTER_OLD_FILM: { /* faded sepia with grain that changes each frame and dark corners */
        uint32_t s = 2166136261u ^ (uint32_t)seed * 16777619u;
        for (int y = 0, i = 0; y < h; y++)
            for (int x = 0; x < w; x++, i++) {
                s = s * 1103515245u + 12345u;
                int g = (int)((s >> 16) & 63) - 32;
                uint32_t c = sepia(px[i]);
                c = pack(c, 20 + RR(c) * 4 / 5 + g, 20 + GG(c) * 4 / 5 + g, 20 + BB(c) * 4 / 5 + g);
                px[i] = darken(c, 100 - radial(x, y, w, h) * 45 / 1024);
            }
        break;
    }
    case FILTER_OIL_PAINT: /* each pixel takes the mean colour of the most common brightness around it */
        memcpy(tmp, px, (size_t)n * 4);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int cnt[16] = {0}, sr[16] = {0}, sg[16] = {0}, sb[16] = {0}, best = 0;
                for (int j = -2; j <= 2; j++)
                    for (int i = -2; i <= 2; i++) {
                        uint32_t c = tmp[clampi(y + j, 0, h - 1) * w + clampi(x + i, 0, w - 1)];
                        int k = luma(c) >> 4;
                        cnt[k]++; sr[k] += RR(c); sg[k] += GG(c); sb[k] += BB(c);
                    }
                for (int k = 1; k < 16; k++) if (cnt[k] > cnt[best]) best = k;
                px[y * w + x] = pack(tmp[y * w + x], sr[best] / cnt[best], sg[best] / cnt[best], sb[best] / cnt[best]);
            }
        break;
    default:
        return -1;
    }
    return 0;
}

/* The filter with the strength of mode: 0 "Lower", 1 "Low", 2 default, 3 "High" (full, more contrast).
   Returns 0, or -1 for an unknown id or no memory. */
static int filter_apply(uint32_t *px, int w, int h, int id, int mode, int seed)
{
    static const int strength[4] = {35, 65, 100, 100};
    int n = w * h, rc = -1;
    if (id == FILTER_NORMAL) return 0;
    if (id < 0 || id >= FILTER_COUNT) return -1;
    if (mode < 0 || mode > 3) mode = 2;
    uint32_t *orig = malloc((size_t)n * 4), *tmp = malloc((size_t)n * 4);
    uint8_t *edge = malloc(n);
    if (orig && tmp && edge) {
        memcpy(orig, px, (size_t)n * 4);
        rc = filter_full(px, tmp, edge, w, h, id, seed);
        if (rc == 0 && strength[mode] < 100)
            for (int i = 0; i < n; i++) px[i] = mix(orig[i], px[i], strength[mode]);
        if (rc == 0 && mode == 3)
            for (int i = 0; i < n; i++) {
                uint32_t c = px[i];
                px[i] = pack(c, 128 + (RR(c) - 128) * 5 / 4, 128 + (GG(c) - 128) * 5 / 4, 128 + (BB(c) - 128) * 5 / 4);
            }
    }
    free(orig); free(tmp); free(edge);
    return rc;
}

/* The filters in the order given; ids from 8 on are the premium ones and take premiumMode, the others filterMode. */
static int apply_filters(uint32_t *px, int w, int h, const jint *ids, int n, int filterMode, int premiumMode, int seed)
{
    for (int i = 0; i < n; i++)
        if (filter_apply(px, w, h, ids[i], ids[i] >= FILTER_SOFT ? premiumMode : filterMode, seed)) return -1;
    return 0;
}

/* ---------------------------------------------------------------- JNI: frames */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_application_common_ImageManager_##name

JNI(void, Load)(JNIEnv *env, jclass cls) { cancelled = 0; }

/* Starts an empty store. The argument (the wrapper's nThreads; the capture passes its screen orientation) is not
   needed: the work runs on the caller's thread. */
JNI(void, Init)(JNIEnv *env, jclass cls, jint n) { cancelled = 0; store_clear(); }

/* At most n frames may be added; room is taken as they come. */
JNI(jint, Alloc)(JNIEnv *env, jclass cls, jint n) { store_clear(); maxFrames = n > 0 ? n : 0; return 0; }

/* Stores frame i, w*h ARGB pixels of data. x and y (0 from the wrapper) are not used. 0 = stored, -1 = refused. */
JNI(jint, AddImageRGBA)(JNIEnv *env, jclass cls, jint i, jintArray data, jint x, jint y, jint w, jint h)
{
    if (!data || (*env)->GetArrayLength(env, data) < w * h) return -1;
    uint32_t *f = store_slot(i, w, h);
    if (!f) return -1;
    (*env)->GetIntArrayRegion(env, data, 0, w * h, (jint *)f);
    return 0;
}

/* n frames have been added: they make the animation, the reference being the first. */
JNI(void, EndAddFrames)(JNIEnv *env, jclass cls, jint n)
{
    if (n >= 0 && n < count) count = n;
    refFrame = rangeStart = 0; rangeEnd = 0x7fffffff;
}

JNI(void, Destroy)(JNIEnv *env, jclass cls) { store_clear(); maxFrames = 0; cancelled = 0; }

JNI(void, Cancel)(JNIEnv *env, jclass cls) { cancelled = 1; }

/* ---------------------------------------------------------------- JNI: processing */

JNI(void, InitProcessor)(JNIEnv *env, jclass cls) { lumaSum = 0; lumaFrames = processed = 0; }

/* Measures the light level of frame i and turns it upright from the sensor's landscape: a quarter turn clockwise for
   the back camera (the wrapper's bBackCamera), counter-clockwise for the front one. fw, fh are the upright size from
   the first frame processed on. The last flag (false) is not used. */
JNI(void, ProcessFrame)(JNIEnv *env, jclass cls, jint i, jboolean backCamera, jboolean z)
{
    int w = lumaFrames ? fh : fw, h = lumaFrames ? fw : fh; /* frame i as decoded */
    uint32_t *t;
    if (i < 0 || i >= count || !frames[i] || !(t = malloc((size_t)w * h * 4))) return;
    long long s = 0;
    for (int p = 0; p < fw * fh; p++) s += luma(frames[i][p]);
    lumaSum += (double)s / (fw * fh);
    lumaFrames++;
    if (i + 1 > processed) processed = i + 1;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) t[backCamera ? x * h + h - 1 - y : (w - 1 - x) * h + y] = frames[i][y * w + x];
    free(frames[i]); frames[i] = t; fw = h; fh = w;
}

/* Ends processing: the processed frames make the animation. Returns whether they are bright enough. */
JNI(jboolean, ReleaseProcessor)(JNIEnv *env, jclass cls)
{
    if (processed > 0 && processed < count) {
        count = processed;
        refFrame = rangeStart = 0; rangeEnd = 0x7fffffff;
    }
    return lumaFrames == 0 || lumaSum / lumaFrames >= 32.0;
}

JNI(void, SetRefFrame)(JNIEnv *env, jclass cls, jint i) { refFrame = i; }

JNI(void, SetFramesRange)(JNIEnv *env, jclass cls, jint s, jint e) { rangeStart = s; rangeEnd = e; }

/* {left, top, right, bottom}: how wide the edges are that alignment filled from the reference frame */
JNI(void, GetFrameEdgesWidth)(JNIEnv *env, jclass cls, jintArray out)
{
    if (out) (*env)->SetIntArrayRegion(env, out, 0, clampi((*env)->GetArrayLength(env, out), 0, 4), edges);
}

/* Finds each frame's shift against the reference frame. Returns true when every shift lies inside the search
   range (steady enough); then, when align is set, moves the frames onto the reference, fills the edges left
   uncovered from the reference frame and records their widths. A cancel returns false. */
JNI(jboolean, EstimateMotionFrames)(JNIEnv *env, jclass cls, jboolean align, jboolean z2, jboolean z3)
{
    jboolean steady = JNI_TRUE;
    int *dx = NULL, *dy = NULL, r = ref_index();
    MotionEstimator *me = NULL;
    if (count < 2 || !frames[r]) goto done;
    dx = calloc(count, sizeof *dx); dy = calloc(count, sizeof *dy);
    me = me_create(frames[r], fw, fh, 0);
    if (!dx || !dy || !me) { steady = JNI_FALSE; goto done; }
    for (int i = 0; i < count && steady; i++) {
        if (cancelled) steady = JNI_FALSE;
        else if (i != r && frames[i] && me_find(me, frames[i], &dx[i], &dy[i])) steady = JNI_FALSE;
    }
    if (steady && align) {
        uint32_t *tmp = malloc((size_t)fw * fh * 4);
        if (!tmp) { steady = JNI_FALSE; goto done; }
        memset(edges, 0, sizeof edges);
        for (int i = 0; i < count; i++) {
            if (i == r || !frames[i] || (dx[i] == 0 && dy[i] == 0)) continue;
            for (int y = 0; y < fh; y++)
                for (int x = 0; x < fw; x++) {
                    int sx = x + dx[i], sy = y + dy[i];
                    tmp[y * fw + x] = (sx >= 0 && sx < fw && sy >= 0 && sy < fh) ? frames[i][sy * fw + sx] : frames[r][y * fw + x];
                }
            memcpy(frames[i], tmp, (size_t)fw * fh * 4);
            if (-dx[i] > edges[0]) edges[0] = -dx[i];
            if (-dy[i] > edges[1]) edges[1] = -dy[i];
            if (dx[i] > edges[2]) edges[2] = dx[i];
            if (dy[i] > edges[3]) edges[3] = dy[i];
        }
        free(tmp);
    }
done:
    me_destroy(me); free(dx); free(dy);
    cancelled = 0;
    return steady;
}

/* ---------------------------------------------------------------- JNI: display */

/* {x, y, width, height} of the frames */
JNI(void, GetDisplayProperties)(JNIEnv *env, jclass cls, jintArray out)
{
    jint p[4] = {0, 0, fw, fh};
    if (out) (*env)->SetIntArrayRegion(env, out, 0, clampi((*env)->GetArrayLength(env, out), 0, 4), p);
}

/* Copies frame i into out; returns the number of pixels copied (0 if there is no such frame). */
JNI(jint, GetDisplayBuffer)(JNIEnv *env, jclass cls, jint i, jintArray out)
{
    if (i < 0 || i >= count || !frames[i] || !out) return 0;
    int n = clampi((*env)->GetArrayLength(env, out), 0, fw * fh);
    (*env)->SetIntArrayRegion(env, out, 0, n, (const jint *)frames[i]);
    return n;
}

/* {width, height, 0, 0} of frame i as PreviewColorFilter gives it; 0, or -1 if there is no such frame */
JNI(jint, GetFilteredFrameProperties)(JNIEnv *env, jclass cls, jint i, jintArray out)
{
    jint p[4] = {fw, fh, 0, 0};
    if (out) (*env)->SetIntArrayRegion(env, out, 0, clampi((*env)->GetArrayLength(env, out), 0, 4), p);
    return (i >= 0 && i < count && frames[i]) ? 0 : -1;
}

/* Fills out with the reference frame through the n filters of ids (see apply_filters). The APK path is not needed. */
JNI(jboolean, PreviewColorFilter)(JNIEnv *env, jclass cls, jintArray out, jintArray ids, jint n, jint filterMode,
                                  jint premiumMode, jstring apk)
{
    if (count == 0 || !out || !frames[ref_index()]) return JNI_FALSE;
    int np = fw * fh;
    n = ids ? clampi(n, 0, (*env)->GetArrayLength(env, ids)) : 0;
    uint32_t *px = malloc((size_t)np * 4);
    jint *fl = malloc((n + 1) * sizeof *fl);
    jboolean ok = JNI_FALSE;
    if (px && fl) {
        if (n) (*env)->GetIntArrayRegion(env, ids, 0, n, fl);
        memcpy(px, frames[ref_index()], (size_t)np * 4);
        if (apply_filters(px, fw, fh, fl, n, filterMode, premiumMode, 0) == 0) {
            (*env)->SetIntArrayRegion(env, out, 0, clampi((*env)->GetArrayLength(env, out), 0, np), (const jint *)px);
            ok = JNI_TRUE;
        }
    }
    free(px); free(fl);
    return ok;
}

/* ---------------------------------------------------------------- JNI: animation */

/* Marks in mask the pixels whose centres lie inside the polygon (even-odd rule). */
static void fill_polygon(uint8_t *mask, int w, int h, const jshort *xs, const jshort *ys, int n, double *cross)
{
    for (int y = 0; y < h; y++) {
        double yc = y + 0.5;
        int k = 0;
        for (int i = 0, j = n - 1; i < n; j = i++)
            if ((ys[i] > yc) != (ys[j] > yc)) {
                double x = xs[i] + (yc - ys[i]) * (xs[j] - xs[i]) / (double)(ys[j] - ys[i]);
                int m = k++;
                while (m > 0 && cross[m - 1] > x) { cross[m] = cross[m - 1]; m--; }
                cross[m] = x;
            }
        for (int c = 0; c + 1 < k; c += 2)
            for (int x = clampi((int)cross[c] - 1, 0, w); x < w && x + 0.5 < cross[c + 1]; x++)
                if (x + 0.5 > cross[c]) mask[y * w + x] = 1;
    }
}

/* The union of the MotionRegion polygons (fields short[] dataX, dataY in frame pixels); NULL if out of memory. */
static uint8_t *region_mask(JNIEnv *env, jobjectArray regions)
{
    uint8_t *mask = calloc((size_t)fw * fh, 1);
    int nr = regions ? (*env)->GetArrayLength(env, regions) : 0;
    for (int r = 0; mask && r < nr; r++) {
        jobject mr = (*env)->GetObjectArrayElement(env, regions, r);
        if (!mr) continue;
        jclass c = (*env)->GetObjectClass(env, mr);
        jshortArray ax = (*env)->GetObjectField(env, mr, (*env)->GetFieldID(env, c, "dataX", "[S"));
        jshortArray ay = (*env)->GetObjectField(env, mr, (*env)->GetFieldID(env, c, "dataY", "[S"));
        if (ax && ay) {
            int n = (*env)->GetArrayLength(env, ax), ny = (*env)->GetArrayLength(env, ay);
            if (ny < n) n = ny;
            jshort *xs = (*env)->GetShortArrayElements(env, ax, NULL), *ys = (*env)->GetShortArrayElements(env, ay, NULL);
            double *cross = malloc((n + 1) * sizeof *cross);
            if (xs && ys && cross && n >= 3) fill_polygon(mask, fw, fh, xs, ys, n, cross);
            free(cross);
            if (xs) (*env)->ReleaseShortArrayElements(env, ax, xs, JNI_ABORT);
            if (ys) (*env)->ReleaseShortArrayElements(env, ay, ys, JNI_ABORT);
        }
        (*env)->DeleteLocalRef(env, ax); (*env)->DeleteLocalRef(env, ay);
        (*env)->DeleteLocalRef(env, c); (*env)->DeleteLocalRef(env, mr);
    }
    return mask;
}

/* Writes the animation to outPath, as the callers pass it: (outPath, name kept as the file's id, version kept as its
   build, APK path (not needed), filter ids, their count, filter mode, premium mode, MotionRegion[] or null,
   play mode (PlayMode ordinal: 0 forward, 1 yo-yo, 2 backward), frame delay in ms, whole frame moves, flag unused,
   GIF instead of APNG). The frames of the range play inside the regions (everywhere for a whole frame) and the
   reference frame stays still outside them; the filters apply to every frame. False on error or cancel. */
JNI(jboolean, GenerateAnimation)(JNIEnv *env, jclass cls, jstring outPath, jstring name, jstring version, jstring apk,
                                 jintArray ids, jint nIds, jint filterMode, jint premiumMode, jobjectArray regions,
                                 jint playMode, jint delay, jboolean fullFrame, jboolean z2, jboolean asGif)
{
    jboolean ok = JNI_FALSE;
    char *path = jstr(env, outPath), *guid = jstr(env, name), *build = jstr(env, version);
    uint8_t *mask = NULL;
    jint *fl = NULL;
    Animation a;
    memset(&a, 0, sizeof a);
    if (!path || count == 0 || !frames[ref_index()]) goto done;
    int s, e, r = ref_index(), np = fw * fh;
    range_of(&s, &e);
    int n = e - s + 1, total = playMode == 1 && n > 1 ? 2 * n - 2 : n;
    nIds = ids ? clampi(nIds, 0, (*env)->GetArrayLength(env, ids)) : 0;
    fl = malloc((nIds + 1) * sizeof *fl);
    mask = fullFrame ? NULL : region_mask(env, regions);
    a.pixels = malloc((size_t)total * np * 4);
    if (!fl || (!fullFrame && !mask) || !a.pixels) goto done;
    if (nIds) (*env)->GetIntArrayRegion(env, ids, 0, nIds, fl);
    a.width = fw; a.height = fh; a.frame_count = total; a.delay_ms = delay > 0 ? delay : 66;
    copy_text(a.guid, guid); copy_text(a.build, build);
    /* frame k of the range goes to output position k, backward and yo-yo put it where it plays */
    for (int k = 0; k < n; k++) {
        if (cancelled) goto done;
        int pos = playMode == 2 ? n - 1 - k : k;
        uint32_t *dst = a.pixels + (size_t)pos * np, *src = frames[s + k] ? frames[s + k] : frames[r];
        for (int p = 0; p < np; p++) dst[p] = (fullFrame || mask[p]) ? src[p] : frames[r][p];
        if (apply_filters(dst, fw, fh, fl, nIds, filterMode, premiumMode, s + k)) goto done;
    }
    for (int k = n; k < total; k++) memcpy(a.pixels + (size_t)k * np, a.pixels + (size_t)(2 * n - 2 - k) * np, (size_t)np * 4);
    if (cancelled) goto done;
    ok = (asGif ? gif_save(path, &a, 0) : apng_save(path, &a)) == 0;
done:
    free(path); free(guid); free(build); free(mask); free(fl); free(a.pixels);
    cancelled = 0;
    return ok;
}

/* Loads the animation at path into the frames for editing (range: all of it, reference: the first) and writes it
   to AppPaths.basePath + "edit", where the editor plays it. Returns the frame count, -1 on error or cancel. */
JNI(jint, PrepareAnimationForEdit)(JNIEnv *env, jclass cls, jstring jpath)
{
    char *path = jstr(env, jpath);
    Animation a;
    int n = -1;
    if (!path || anim_load(path, &a) != 0) { free(path); cancelled = 0; return -1; }
    store_clear(); maxFrames = 0;
    int np = a.width * a.height;
    for (n = 0; n < a.frame_count; n++) {
        uint32_t *f = store_slot(n, a.width, a.height);
        if (!f || cancelled) { store_clear(); n = -1; break; }
        memcpy(f, a.pixels + (size_t)n * np, (size_t)np * 4);
    }
    jclass c = (*env)->FindClass(env, "com/application/common/AppPaths");
    jfieldID fid = c ? (*env)->GetStaticFieldID(env, c, "basePath", "Ljava/lang/String;") : NULL;
    char *base = fid ? jstr(env, (*env)->GetStaticObjectField(env, c, fid)) : NULL;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (n > 0 && base) {
        char *edit = malloc(strlen(base) + 5);
        if (edit) { strcpy(edit, base); strcat(edit, "edit"); if (apng_save(edit, &a) != 0) n = -1; }
        free(edit);
    }
    free(base); free(path);
    anim_free(&a);
    cancelled = 0;
    return n;
}

static int ends_with_gif(const char *p)
{
    size_t l = strlen(p);
    if (l < 4) return 0;
    p += l - 4;
    return p[0] == '.' && (p[1] | 32) == 'g' && (p[2] | 32) == 'i' && (p[3] | 32) == 'f';
}

/* Writes a copy of the animation at in, each side scaled to scale percent, to out (into it, under the same name,
   when out is a folder): GIF when that name ends in .gif, APNG otherwise. Returns the written path, or null. */
JNI(jstring, ScaleAnimation)(JNIEnv *env, jclass cls, jstring jin, jstring jout, jint scale)
{
    char *in = jstr(env, jin), *out = jstr(env, jout), *dst = NULL;
    jstring res = NULL;
    Animation a, b;
    memset(&b, 0, sizeof b);
    if (!in || !out || scale <= 0 || anim_load(in, &a) != 0) goto end;
    struct stat st;
    size_t lo = strlen(out);
    const char *slash = strrchr(in, '/');
    if (lo && stat(out, &st) == 0 && S_ISDIR(st.st_mode)) {
        dst = malloc(lo + strlen(in) + 2);
        if (dst) sprintf(dst, "%s%s%s", out, out[lo - 1] == '/' ? "" : "/", slash ? slash + 1 : in);
    }
    if (!dst) dst = strdup(out);
    b = a;
    b.width = a.width * scale / 100; b.height = a.height * scale / 100;
    if (b.width < 1) b.width = 1;
    if (b.height < 1) b.height = 1;
    b.pixels = dst ? malloc((size_t)b.frame_count * b.width * b.height * 4) : NULL;
    if (b.pixels) {
        int ok = 1;
        for (int f = 0; f < a.frame_count && ok; f++) {
            const uint32_t *sp = a.pixels + (size_t)f * a.width * a.height;
            uint32_t *dp = b.pixels + (size_t)f * b.width * b.height;
            if (cancelled) ok = 0;
            /* each target pixel is the mean of the source pixels it covers */
            for (int y = 0; ok && y < b.height; y++) {
                int y0 = y * a.height / b.height, y1 = clampi((y + 1) * a.height / b.height, y0 + 1, a.height);
                for (int x = 0; x < b.width; x++) {
                    int x0 = x * a.width / b.width, x1 = clampi((x + 1) * a.width / b.width, x0 + 1, a.width);
                    unsigned long long sa = 0, sr = 0, sg = 0, sb = 0, cnt = (unsigned long long)(y1 - y0) * (x1 - x0);
                    for (int yy = y0; yy < y1; yy++)
                        for (int xx = x0; xx < x1; xx++) {
                            uint32_t c = sp[yy * a.width + xx];
                            sa += c >> 24; sr += RR(c); sg += GG(c); sb += BB(c);
                        }
                    dp[y * b.width + x] = (uint32_t)(sa / cnt) << 24 | (uint32_t)(sr / cnt) << 16 | (uint32_t)(sg / cnt) << 8 | (uint32_t)(sb / cnt);
                }
            }
        }
        if (ok && (ends_with_gif(dst) ? gif_save(dst, &b, 0) : apng_save(dst, &b)) == 0) res = (*env)->NewStringUTF(env, dst);
    }
    free(b.pixels);
    anim_free(&a);
end:
    free(in); free(out); free(dst);
    cancelled = 0;
    return res;
}

/* Converts the animation at apng (APNG, or GIF, whichever it holds) to a looping GIF at gif. */
JNI(jboolean, ConvertAPNGtoGIF)(JNIEnv *env, jclass cls, jstring japng, jstring jgif)
{
    char *in = jstr(env, japng), *out = jstr(env, jgif);
    Animation a;
    jboolean ok = JNI_FALSE;
    if (in && out && anim_load(in, &a) == 0) {
        ok = !cancelled && gif_save(out, &a, 0) == 0;
        anim_free(&a);
    }
    free(in); free(out);
    cancelled = 0;
    return ok;
}
