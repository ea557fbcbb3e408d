/* utils.c - libUtils: shared frame memory, per-instance state, animations as full frames */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "utils.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- shared frame memory ---- */
typedef struct Shared { int handle, size; uint32_t *buf; struct Shared *next; } Shared;
static Shared *shared_list;
static Shared default_shared;
static int next_handle = 1;

static uint32_t *grow(Shared *s, int pixel_count)
{
    if (pixel_count > s->size) {
        uint32_t *b = realloc(s->buf, (size_t)pixel_count * 4);
        if (!b)
            return NULL;
        s->buf = b;
        s->size = pixel_count;
    }
    return s->buf;
}

uint32_t *shared_frame_alloc(int pixel_count)
{
    pthread_mutex_lock(&lock);
    uint32_t *b = grow(&default_shared, pixel_count);
    pthread_mutex_unlock(&lock);
    return b;
}

uint32_t *shared_frame(void) { return default_shared.buf; }

int shared_frame_size(void) { return default_shared.size; }

int shared_create(void)
{
    Shared *s = calloc(1, sizeof(Shared));
    if (!s)
        return 0;
    pthread_mutex_lock(&lock);
    s->handle = next_handle++;
    s->next = shared_list;
    shared_list = s;
    pthread_mutex_unlock(&lock);
    return s->handle;
}

static Shared *find_shared(int handle)
{
    for (Shared *s = shared_list; s; s = s->next)
        if (s->handle == handle)
            return s;
    return NULL;
}

uint32_t *shared_get(int handle, int pixel_count)
{
    pthread_mutex_lock(&lock);
    Shared *s = find_shared(handle);
    uint32_t *b = s ? grow(s, pixel_count) : NULL;
    pthread_mutex_unlock(&lock);
    return b;
}

int shared_size(int handle)
{
    pthread_mutex_lock(&lock);
    Shared *s = find_shared(handle);
    int n = s ? s->size : -1;
    pthread_mutex_unlock(&lock);
    return n;
}

void shared_destroy(int handle)
{
    pthread_mutex_lock(&lock);
    for (Shared **p = &shared_list; *p; p = &(*p)->next)
        if ((*p)->handle == handle) {
            Shared *s = *p;
            *p = s->next;
            free(s->buf);
            free(s);
            break;
        }
    pthread_mutex_unlock(&lock);
}

/* ---- per-instance state ---- */
Slot *slot_get(Slot **list, int64_t id, int size, int create)
{
    pthread_mutex_lock(&lock);
    Slot *s = *list;
    while (s && s->id != id)
        s = s->next;
    if (!s && create && (s = calloc(1, size)) != NULL) {
        s->id = id;
        s->next = *list;
        *list = s;
    }
    pthread_mutex_unlock(&lock);
    return s;
}

void slot_remove(Slot **list, Slot *s)
{
    pthread_mutex_lock(&lock);
    for (Slot **p = list; *p; p = &(*p)->next)
        if (*p == s) {
            *p = s->next;
            break;
        }
    pthread_mutex_unlock(&lock);
}

/* ---- frames ---- */
void text_copy(char dst[64], const char *src)
{
    snprintf(dst, 64, "%s", src ? src : "");
}

void frames_free(Frames *f)
{
    for (int i = 0; i < f->count; i++)
        free(f->frames[i].px);
    free(f->frames);
    f->frames = NULL;
    f->count = 0;
}

Frame *frames_add(Frames *f, int x, int y, int w, int h, const uint32_t *px)
{
    if (w <= 0 || h <= 0 || x < 0 || y < 0)
        return NULL;
    Frame *fr = realloc(f->frames, (f->count + 1) * sizeof(Frame));
    if (!fr)
        return NULL;
    f->frames = fr;
    fr += f->count;
    memset(fr, 0, sizeof(Frame));
    fr->x = x; fr->y = y; fr->w = w; fr->h = h;
    fr->px = malloc((size_t)w * h * 4);
    if (!fr->px)
        return NULL;
    if (px)
        memcpy(fr->px, px, (size_t)w * h * 4);
    f->count++;
    return fr;
}

/* Source-over of ARGB s on d */
static uint32_t over(uint32_t d, uint32_t s)
{
    uint32_t sa = s >> 24, da = d >> 24;
    if (sa == 255 || da == 0)
        return s;
    if (sa == 0)
        return d;
    uint32_t a = sa + da * (255 - sa) / 255, r = 0;
    for (int sh = 0; sh < 24; sh += 8) {
        uint32_t c = (((s >> sh) & 255) * sa + ((d >> sh) & 255) * da * (255 - sa) / 255) / a;
        r |= c << sh;
    }
    return r | a << 24;
}

int frames_compose(const Frames *f, Animation *out)
{
    size_t n = (size_t)f->width * f->height;
    memset(out, 0, sizeof(Animation));
    if (f->count < 1 || n == 0)
        return -1;
    uint32_t *canvas = calloc(n, 4), *saved = malloc(n * 4);
    out->pixels = malloc(n * 4 * f->count);
    if (!canvas || !saved || !out->pixels) {
        free(canvas); free(saved); free(out->pixels);
        out->pixels = NULL;
        return -1;
    }
    out->width = f->width;
    out->height = f->height;
    out->frame_count = f->count;
    out->delay_ms = f->frames[0].delay_ms;
    strcpy(out->build, f->build);
    strcpy(out->guid, f->guid);
    for (int i = 0; i < f->count; i++) {
        const Frame *fr = &f->frames[i];
        if (fr->dispose == FRAME_DISPOSE_PREVIOUS)
            memcpy(saved, canvas, n * 4);
        for (int y = 0; y < fr->h && fr->y + y < f->height; y++)
            for (int x = 0; x < fr->w && fr->x + x < f->width; x++) {
                uint32_t *d = &canvas[(size_t)(fr->y + y) * f->width + fr->x + x];
                uint32_t s = fr->px[(size_t)y * fr->w + x];
                *d = fr->blend == FRAME_BLEND_OVER ? over(*d, s) : s;
            }
        memcpy(out->pixels + n * i, canvas, n * 4);
        if (fr->dispose == FRAME_DISPOSE_PREVIOUS)
            memcpy(canvas, saved, n * 4);
        else if (fr->dispose == FRAME_DISPOSE_BACKGROUND)
            for (int y = fr->y; y < fr->y + fr->h && y < f->height; y++)
                for (int x = fr->x; x < fr->x + fr->w && x < f->width; x++)
                    canvas[(size_t)y * f->width + x] = 0;
    }
    free(canvas);
    free(saved);
    return 0;
}

/* ---- animations as full frames ---- */
int anim_load(const char *path, Animation *out)
{
    Frames f = {0};
    unsigned char sig[4] = {0};
    FILE *fp = path ? fopen(path, "rb") : NULL;
    memset(out, 0, sizeof(Animation));
    if (!fp)
        return -1;
    size_t got = fread(sig, 1, 4, fp);
    fclose(fp);
    if (got < 4)
        return -1;
    int r = memcmp(sig, "GIF8", 4) == 0 ? gif_read(path, &f) : apng_read(path, &f);
    if (r == 0)
        r = frames_compose(&f, out);
    frames_free(&f);
    return r;
}

void anim_free(Animation *a)
{
    free(a->pixels);
    a->pixels = NULL;
    a->frame_count = 0;
}

/* Full frames as raw frames that share the Animation's pixels (not to be freed) */
static int as_frames(const Animation *a, Frames *f, Frame *fr)
{
    memset(f, 0, sizeof(Frames));
    if (!a->pixels || a->frame_count < 1 || a->width <= 0 || a->height <= 0)
        return -1;
    f->width = a->width;
    f->height = a->height;
    f->count = a->frame_count;
    f->frames = fr;
    text_copy(f->build, a->build);
    text_copy(f->guid, a->guid);
    for (int i = 0; i < a->frame_count; i++) {
        memset(&fr[i], 0, sizeof(Frame));
        fr[i].w = a->width;
        fr[i].h = a->height;
        fr[i].delay_ms = a->delay_ms;
        fr[i].px = a->pixels + (size_t)a->width * a->height * i;
    }
    return 0;
}

int apng_save(const char *path, const Animation *a)
{
    Frames f;
    Frame *fr = malloc(sizeof(Frame) * (a->frame_count > 0 ? a->frame_count : 1));
    int r = fr && as_frames(a, &f, fr) == 0 ? apng_write(path, &f) : -1;
    free(fr);
    return r;
}

int gif_save(const char *path, const Animation *a, int repeat)
{
    Frames f;
    Frame *fr = malloc(sizeof(Frame) * (a->frame_count > 0 ? a->frame_count : 1));
    int r = -1;
    if (fr && as_frames(a, &f, fr) == 0) {
        f.loops = repeat;
        r = gif_write(path, &f);
    }
    free(fr);
    return r;
}
