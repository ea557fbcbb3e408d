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
int  apng_save(const char *path, const Animation *a);     /* 0 = ok */
int  gif_save(const char *path, const Animation *a, int repeat); /* 0 = ok; palette made from the frames */

/* shared frame memory (InitSharedMemory / FillFrameShared / CreateSharedMemory / AddShared pass frames through it) */
uint32_t *shared_frame_alloc(int pixel_count);
uint32_t *shared_frame(void);
int shared_frame_size(void);
void shared_frame_free(void);

#endif
