/* apng.c - animated PNG read/write for libUtils (8-bit RGBA out, zlib, CRCs; libpng has no APNG) */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>
#include "utils.h"

static const unsigned char SIG[8] = {137, 80, 78, 71, 13, 10, 26, 10};

static uint32_t be32(const unsigned char *p)
{
    return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

static void put32(unsigned char *p, uint32_t v)
{
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static int paeth(int a, int b, int c)
{
    int p = a + b - c, pa = abs(p - a), pb = abs(p - b), pc = abs(p - c);
    return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
}

/* ---- reading ---- */
typedef struct { Frame f; unsigned char *z; size_t len; } Pending;

static int append(Pending *p, const unsigned char *d, size_t n)
{
    unsigned char *z = realloc(p->z, p->len + n);
    if (!z)
        return -1;
    memcpy(z + p->len, d, n);
    p->z = z;
    p->len += n;
    return 0;
}

/* Inflates, unfilters and converts one frame to ARGB */
static int decode(Pending *p, int ctype, const uint32_t *pal)
{
    static const int channels[7] = {1, 0, 3, 1, 2, 0, 4};
    int bpp = channels[ctype], w = p->f.w, h = p->f.h;
    size_t stride = (size_t)w * bpp, size = (stride + 1) * h;
    uLongf got = size;
    unsigned char *raw = malloc(size), *zero = calloc(stride, 1);
    p->f.px = malloc((size_t)w * h * 4);
    if (!raw || !zero || !p->f.px || uncompress(raw, &got, p->z, p->len) != Z_OK || got != size) {
        free(raw); free(zero);
        return -1;
    }
    for (int y = 0; y < h; y++) {
        unsigned char *cur = raw + y * (stride + 1) + 1, *prev = y ? cur - stride - 1 : zero;
        int ft = cur[-1];
        if (ft > 4) {
            free(raw); free(zero);
            return -1;
        }
        for (size_t i = 0; i < stride; i++) {
            int a = i >= (size_t)bpp ? cur[i - bpp] : 0, b = prev[i], c = i >= (size_t)bpp ? prev[i - bpp] : 0;
            cur[i] += ft == 1 ? a : ft == 2 ? b : ft == 3 ? (a + b) / 2 : ft == 4 ? paeth(a, b, c) : 0;
        }
        uint32_t *out = p->f.px + (size_t)y * w;
        for (int x = 0; x < w; x++) {
            const unsigned char *s = cur + x * bpp;
            switch (ctype) {
            case 0: out[x] = 0xff000000u | s[0] * 0x10101u; break;
            case 2: out[x] = 0xff000000u | s[0] << 16 | s[1] << 8 | s[2]; break;
            case 3: out[x] = pal[s[0]]; break;
            case 4: out[x] = (uint32_t)s[1] << 24 | s[0] * 0x10101u; break;
            default: out[x] = (uint32_t)s[3] << 24 | s[0] << 16 | s[1] << 8 | s[2];
            }
        }
    }
    free(raw);
    free(zero);
    return 0;
}

int apng_read(const char *path, Frames *out)
{
    memset(out, 0, sizeof(Frames));
    FILE *fp = path ? fopen(path, "rb") : NULL;
    if (!fp)
        return -1;
    fseek(fp, 0, SEEK_END);
    long size = ftell(fp);
    fseek(fp, 0, SEEK_SET);
    unsigned char *d = size > 8 ? malloc(size) : NULL;
    if (!d || fread(d, 1, size, fp) != (size_t)size || memcmp(d, SIG, 8)) {
        fclose(fp);
        free(d);
        return -1;
    }
    fclose(fp);

    uint32_t pal[256];
    for (int i = 0; i < 256; i++)
        pal[i] = 0xff000000u;
    Pending *fr = NULL;
    int n = 0, ctype = -1, animated = 0, in_idat = 0, ok = 0, bad = 0;
    size_t pos = 8;
    while (!bad && pos + 12 <= (size_t)size) {
        uint32_t len = be32(d + pos);
        const unsigned char *type = d + pos + 4, *c = d + pos + 8;
        if (len > (size_t)size - pos - 12 || crc32(crc32(0, type, 4), c, len) != be32(c + len)) {
            bad = 1;
            break;
        }
        pos += 12 + len;
        if (!memcmp(type, "IHDR", 4) && len >= 13) {
            out->width = be32(c);
            out->height = be32(c + 4);
            ctype = c[9];
            if (c[8] != 8 || ctype > 6 || ctype == 1 || ctype == 5 || c[12] != 0
                    || out->width <= 0 || out->height <= 0 || out->width > 16384 || out->height > 16384)
                bad = 1;
        } else if (ctype < 0) {
            bad = 1;
        } else if (!memcmp(type, "PLTE", 4)) {
            for (uint32_t i = 0; i < len / 3 && i < 256; i++)
                pal[i] = 0xff000000u | c[i * 3] << 16 | c[i * 3 + 1] << 8 | c[i * 3 + 2];
        } else if (!memcmp(type, "tRNS", 4) && ctype == 3) {
            for (uint32_t i = 0; i < len && i < 256; i++)
                pal[i] = (pal[i] & 0xffffff) | (uint32_t)c[i] << 24;
        } else if (!memcmp(type, "tEXt", 4)) {
            char t[80];
            snprintf(t, sizeof t, "%.*s", (int)(len < 79 ? len : 79), (const char *)c);
            size_t k = strlen(t) + 1;
            if (k < len && (!strcmp(t, "Build") || !strcmp(t, "GUID")))
                snprintf(t[0] == 'B' ? out->build : out->guid, 64, "%.*s", (int)(len - k), (const char *)c + k);
        } else if (!memcmp(type, "acTL", 4) && len >= 8) {
            animated = 1;
            out->loops = be32(c + 4);
        } else if (!memcmp(type, "fcTL", 4) && len >= 26) {
            Pending *p = realloc(fr, (n + 1) * sizeof(Pending));
            if (!p) {
                bad = 1;
                break;
            }
            fr = p;
            p += n++;
            memset(p, 0, sizeof(Pending));
            p->f.w = be32(c + 4); p->f.h = be32(c + 8);
            p->f.x = be32(c + 12); p->f.y = be32(c + 16);
            int num = c[20] << 8 | c[21], den = c[22] << 8 | c[23];
            p->f.delay_ms = num * 1000 / (den ? den : 100);
            p->f.dispose = c[24];
            p->f.blend = c[25];
            if (p->f.w <= 0 || p->f.h <= 0 || p->f.x < 0 || p->f.y < 0 || p->f.x > out->width - p->f.w
                    || p->f.y > out->height - p->f.h || p->f.dispose > 2 || p->f.blend > 1)
                bad = 1;
        } else if (!memcmp(type, "IDAT", 4)) {
            if (!animated && n == 0) {          /* plain PNG: the image is the only frame */
                if (!(fr = calloc(1, sizeof(Pending))))
                    bad = 1;
                else {
                    n = 1;
                    fr->f.w = out->width;
                    fr->f.h = out->height;
                }
            }
            if (n == 1 && (in_idat || fr->len == 0) && append(fr, c, len))
                bad = 1;                       /* an IDAT without fcTL before it is no frame: skipped */
            in_idat = 1;
        } else if (!memcmp(type, "fdAT", 4)) {
            if (n < 1 || len < 4 || append(&fr[n - 1], c + 4, len - 4))
                bad = 1;
        } else if (!memcmp(type, "IEND", 4)) {
            ok = 1;
            break;
        }
        if (memcmp(type, "IDAT", 4))
            in_idat = 0;
    }
    free(d);
    ok = ok && !bad && n > 0;
    for (int i = 0; i < n; i++) {
        if (ok && decode(&fr[i], ctype, pal))
            ok = 0;
        free(fr[i].z);
    }
    out->frames = (Frame *)fr;                  /* Pending starts with its Frame: repack */
    for (int i = 0; i < n; i++)
        memmove(&out->frames[i], &fr[i].f, sizeof(Frame));
    out->count = n;
    if (!ok) {
        frames_free(out);
        return -1;
    }
    return 0;
}

/* ---- writing ---- */
static int chunk(FILE *fp, const char *type, const unsigned char *c, size_t len)
{
    unsigned char h[8];
    put32(h, len);
    memcpy(h + 4, type, 4);
    uint32_t crc = crc32(crc32(0, (const unsigned char *)type, 4), c, len);
    unsigned char t[4];
    put32(t, crc);
    return fwrite(h, 1, 8, fp) == 8 && (len == 0 || fwrite(c, 1, len, fp) == len) && fwrite(t, 1, 4, fp) == 4 ? 0 : -1;
}

static int text(FILE *fp, const char *key, const char *value)
{
    unsigned char t[80];
    size_t k = strlen(key) + 1, v = strlen(value);
    memcpy(t, key, k);
    memcpy(t + k, value, v);
    return v ? chunk(fp, "tEXt", t, k + v) : 0;
}

/* Filters each row with the type of the smallest sum, then deflates; returns the zlib data */
static unsigned char *encode(const uint32_t *px, int w, int h, uLongf *zlen)
{
    size_t stride = (size_t)w * 4, size = (stride + 1) * h;
    unsigned char *raw = malloc(size), *rgba = malloc(stride * 2), *cand = malloc(stride * 5);
    unsigned char *z = NULL;
    if (raw && rgba && cand) {
        memset(rgba + stride, 0, stride);
        for (int y = 0; y < h; y++) {
            unsigned char *cur = rgba + (y & 1) * stride, *prev = rgba + ((y + 1) & 1) * stride;
            if (y == 0)
                memset(prev, 0, stride);
            for (int x = 0; x < w; x++) {
                uint32_t p = px[(size_t)y * w + x];
                cur[x * 4] = p >> 16; cur[x * 4 + 1] = p >> 8; cur[x * 4 + 2] = p; cur[x * 4 + 3] = p >> 24;
            }
            int best = 0;
            long best_sum = -1;
            for (int ft = 0; ft < 5; ft++) {
                unsigned char *o = cand + ft * stride;
                long sum = 0;
                for (size_t i = 0; i < stride; i++) {
                    int a = i >= 4 ? cur[i - 4] : 0, b = prev[i], c = i >= 4 ? prev[i - 4] : 0;
                    o[i] = cur[i] - (ft == 1 ? a : ft == 2 ? b : ft == 3 ? (a + b) / 2 : ft == 4 ? paeth(a, b, c) : 0);
                    sum += abs((signed char)o[i]);
                }
                if (best_sum < 0 || sum < best_sum) {
                    best_sum = sum;
                    best = ft;
                }
            }
            raw[y * (stride + 1)] = best;
            memcpy(raw + y * (stride + 1) + 1, cand + best * stride, stride);
        }
        *zlen = compressBound(size);
        z = malloc(*zlen + 4);
        if (z && compress2(z + 4, zlen, raw, size, 6) != Z_OK) {
            free(z);
            z = NULL;
        }
    }
    free(raw); free(rgba); free(cand);
    return z;                                   /* 4 bytes left free in front for fdAT's number */
}

int apng_write(const char *path, const Frames *f)
{
    if (!path || f->count < 1 || f->width <= 0 || f->height <= 0)
        return -1;
    for (int i = 0; i < f->count; i++) {
        const Frame *fr = &f->frames[i];
        if (fr->x < 0 || fr->y < 0 || fr->w <= 0 || fr->h <= 0 || fr->x + fr->w > f->width || fr->y + fr->h > f->height)
            return -1;
    }
    FILE *fp = fopen(path, "wb");
    if (!fp)
        return -1;
    unsigned char c[26] = {0};
    put32(c, f->width);
    put32(c + 4, f->height);
    c[8] = 8;
    c[9] = 6;
    int r = fwrite(SIG, 1, 8, fp) == 8 ? chunk(fp, "IHDR", c, 13) : -1;
    r |= text(fp, "Build", f->build) | text(fp, "GUID", f->guid);
    put32(c, f->count);
    put32(c + 4, f->loops < 0 ? 1 : f->loops);
    r |= chunk(fp, "acTL", c, 8);
    uint32_t seq = 0;
    for (int i = 0; i < f->count && r == 0; i++) {
        Frame fr = f->frames[i];
        uint32_t *canvas = NULL;
        if (i == 0 && (fr.x || fr.y || fr.w != f->width || fr.h != f->height)) {
            /* the first frame is the PNG's own image: put it on a clear canvas */
            canvas = calloc((size_t)f->width * f->height, 4);
            if (!canvas) {
                r = -1;
                break;
            }
            for (int y = 0; y < fr.h; y++)
                memcpy(canvas + (size_t)(fr.y + y) * f->width + fr.x, fr.px + (size_t)y * fr.w, fr.w * 4);
            fr.x = fr.y = 0;
            fr.w = f->width;
            fr.h = f->height;
            fr.px = canvas;
        }
        put32(c, seq++);
        put32(c + 4, fr.w); put32(c + 8, fr.h);
        put32(c + 12, fr.x); put32(c + 16, fr.y);
        int ms = fr.delay_ms < 0 ? 0 : fr.delay_ms > 65535 ? 65535 : fr.delay_ms;
        c[20] = ms >> 8; c[21] = ms;
        c[22] = 1000 >> 8; c[23] = 1000 & 255;
        c[24] = fr.dispose;
        c[25] = fr.blend;
        r |= chunk(fp, "fcTL", c, 26);
        uLongf zlen = 0;
        unsigned char *z = encode(fr.px, fr.w, fr.h, &zlen);
        free(canvas);
        if (!z) {
            r = -1;
            break;
        }
        if (i == 0)
            r |= chunk(fp, "IDAT", z + 4, zlen);
        else {
            put32(z, seq++);
            r |= chunk(fp, "fdAT", z, zlen + 4);
        }
        free(z);
    }
    r |= chunk(fp, "IEND", c, 0);
    if (fclose(fp) || r) {
        remove(path);
        return -1;
    }
    return 0;
}
