/* MotionEstimator.c - libMotionEstimator: global shift of a frame against a reference frame by block matching,
   first on a quarter-size copy over the whole range, then at full size around that match. */
#include <stdlib.h>
#include "motion.h"

struct MotionEstimator {
    int w, h, w4, h4, range;
    uint8_t *ref, *ref4, *img, *img4;
};

static void luma(const uint32_t *px, int n, uint8_t *out)
{
    for (int i = 0; i < n; i++) {
        uint32_t c = px[i];
        out[i] = (uint8_t)((((c >> 16) & 255) * 77 + ((c >> 8) & 255) * 150 + (c & 255) * 29) >> 8);
    }
}

/* quarter size: each pixel is the mean of a 4x4 block */
static void shrink(const uint8_t *src, int w, int w4, int h4, uint8_t *out)
{
    for (int y = 0; y < h4; y++)
        for (int x = 0; x < w4; x++) {
            int s = 0;
            for (int j = 0; j < 4; j++)
                for (int i = 0; i < 4; i++) s += src[(y * 4 + j) * w + x * 4 + i];
            out[y * w4 + x] = (uint8_t)(s >> 4);
        }
}

/* sum of absolute differences over the window [m, w-m) x [m, h-m), sampled every step pixels */
static long long sad(const uint8_t *a, const uint8_t *b, int w, int h, int m, int dx, int dy, int step)
{
    long long s = 0;
    for (int y = m; y < h - m; y += step) {
        const uint8_t *pa = a + y * w, *pb = b + (y + dy) * w + dx;
        for (int x = m; x < w - m; x += step) { int d = pa[x] - pb[x]; s += d < 0 ? -d : d; }
    }
    return s;
}

/* best shift in [cx-r, cx+r] x [cy-r, cy+r]. Each pixel of shift costs a quarter level per sampled pixel, so
   frames that match equally well at several shifts (flat or plain gradients) keep the smallest one.
   Returns the best match's mean difference per sampled pixel. */
static int search(const uint8_t *a, const uint8_t *b, int w, int h, int m, int cx, int cy, int r, int step,
                   int *bx, int *by)
{
    long long n = (long long)((w - 2 * m + step - 1) / step) * ((h - 2 * m + step - 1) / step), best = -1, bs = 0;
    for (int dy = cy - r; dy <= cy + r; dy++)
        for (int dx = cx - r; dx <= cx + r; dx++) {
            long long s = sad(a, b, w, h, m, dx, dy, step);
            long long c = s + n * ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy)) / 4;
            if (best < 0 || c < best) { best = c; bs = s; *bx = dx; *by = dy; }
        }
    return (int)(bs / n);
}

MotionEstimator *me_create(const uint32_t *ref, int w, int h, int range)
{
    MotionEstimator *me = calloc(1, sizeof *me);
    if (!me) return NULL;
    me->w = w; me->h = h; me->w4 = w / 4; me->h4 = h / 4;
    if (range <= 0) range = (w < h ? w : h) / 8;
    me->range = range < 8 ? 8 : range;
    me->ref = malloc((size_t)w * h); me->img = malloc((size_t)w * h);
    me->ref4 = malloc((size_t)me->w4 * me->h4 + 1); me->img4 = malloc((size_t)me->w4 * me->h4 + 1);
    if (!me->ref || !me->img || !me->ref4 || !me->img4) { me_destroy(me); return NULL; }
    luma(ref, w * h, me->ref);
    shrink(me->ref, w, me->w4, me->h4, me->ref4);
    return me;
}

int me_find(MotionEstimator *me, const uint32_t *img, int *dx, int *dy)
{
    int r4 = me->range / 4, cx = 0, cy = 0;
    *dx = *dy = 0;
    /* too small to search: taken as still */
    if (me->w4 <= 2 * r4 + 4 || me->h4 <= 2 * r4 + 4) return 0;
    luma(img, me->w * me->h, me->img);
    shrink(me->img, me->w, me->w4, me->h4, me->img4);
    search(me->ref4, me->img4, me->w4, me->h4, r4, 0, 0, r4, 1, &cx, &cy);
    int err = search(me->ref, me->img, me->w, me->h, 4 * r4 + 4, 4 * cx, 4 * cy, 3, me->w * me->h > 200000 ? 2 : 1, dx, dy);
    /* on the range's edge, or no good match anywhere in it */
    return (cx == r4 || cx == -r4 || cy == r4 || cy == -r4 || err > 40) ? 1 : 0;
}

void me_destroy(MotionEstimator *me)
{
    if (!me) return;
    free(me->ref); free(me->img); free(me->ref4); free(me->img4);
    free(me);
}
