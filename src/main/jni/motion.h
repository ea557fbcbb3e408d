/* motion.h - libMotionEstimator: finds how far a frame has moved against a reference frame */
#ifndef MOTION_H
#define MOTION_H
#include <stdint.h>

typedef struct MotionEstimator MotionEstimator;

/* ref: w*h Java int ARGB pixels, copied. The search reaches range pixels each way (0 = chosen from the size). */
MotionEstimator *me_create(const uint32_t *ref, int w, int h, int range);
/* Finds (dx, dy) such that img(x+dx, y+dy) matches ref(x, y) best.
   Returns 0 when found inside the search range, 1 when the best match lies on its edge or
   still differs much (too much motion). */
int me_find(MotionEstimator *me, const uint32_t *img, int *dx, int *dy);
void me_destroy(MotionEstimator *me);

#endif
