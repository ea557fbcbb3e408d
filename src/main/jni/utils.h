/* utils.h - shared by the app's JNI libraries (libUtils) */
#ifndef UTILS_H
#define UTILS_H
#include <stdint.h>

/* Pixels are Java int ARGB values (0xAARRGGBB), as an int[] from Bitmap.getPixels holds them. */
typedef struct {
    int width, height, frame_count, delay_ms;   /* one delay for all frames */
    uint32_t *pixels;                           /* frame_count * width * height, full frames */
    char build[64]; char guid[64];              /* texts stored in the file, "" if none */
} Animation;

int  anim_load(const char *path, Animation *out);          /* APNG/PNG or GIF by signature; 0 = ok, -1 = error */
void anim_free(Animation *a);
int  apng_save(const char *path, const Animation *a);     /* 0 = ok; loops forever */
int  gif_save(const char *path, const Animation *a, int repeat); /* 0 = ok; palette made from the frames */

/* shared frame memory (InitSharedMemory / FillFrameShared / CreateSharedMemory / AddShared pass frames through it) */
uint32_t *shared_frame_alloc(int pixel_count);  /* the default buffer, grown to pixel_count; NULL on failure */
uint32_t *shared_frame(void);
int shared_frame_size(void);
/* Numbered buffers: ImageStorage.CreateSharedMemory returns a handle, the decoders fill it. */
int  shared_create(void);                       /* new empty buffer; handle > 0, 0 on failure */
uint32_t *shared_get(int handle, int pixel_count); /* its memory, grown to pixel_count; NULL if unknown */
int  shared_size(int handle);                   /* pixels it holds, -1 if unknown */
void shared_destroy(int handle);

/* Raw frames as the file stores them: each a rectangle of the canvas, drawn by its blend/dispose ops. */
enum { FRAME_DISPOSE_NONE, FRAME_DISPOSE_BACKGROUND, FRAME_DISPOSE_PREVIOUS }; /* as APNG numbers them */
enum { FRAME_BLEND_SOURCE, FRAME_BLEND_OVER };
typedef struct { int x, y, w, h, delay_ms, dispose, blend; uint32_t *px; } Frame;
typedef struct {
    int width, height, count, loops;            /* loops: 0 = forever, < 0 = play once (GIF) */
    Frame *frames;
    char build[64]; char guid[64];
} Frames;
int  apng_read(const char *path, Frames *out);  /* 0 = ok; also a plain PNG (one frame) */
int  apng_write(const char *path, const Frames *f);
int  gif_read(const char *path, Frames *out);
int  gif_write(const char *path, const Frames *f);
void frames_free(Frames *f);
Frame *frames_add(Frames *f, int x, int y, int w, int h, const uint32_t *px); /* copies px; NULL on failure */
int  frames_compose(const Frames *f, Animation *out); /* raw frames -> full frames; 0 = ok */
void text_copy(char dst[64], const char *src);   /* "" for NULL, cut to 63 bytes */

/* Per-instance native state, keyed by the Java object's m_ID (see GenericDecoder, ImageStorage).
   Each state struct starts with a Slot. */
typedef struct Slot { int64_t id; struct Slot *next; } Slot;
Slot *slot_get(Slot **list, int64_t id, int size, int create); /* create: zeroed state of size bytes */
void  slot_remove(Slot **list, Slot *s);         /* unlinks s; the caller frees it */
#endif
