/* gif.c - GIF read/write for libUtils through giflib; one palette made from all frames */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <gif_lib.h>
#include "utils.h"

static void read_ext(const ExtensionBlock *e, int count, Frames *out)
{
    for (int i = 0; i < count; i++) {
        const char *b = (const char *)e[i].Bytes;
        int n = e[i].ByteCount;
        if (e[i].Function == COMMENT_EXT_FUNC_CODE && n > 6 && !memcmp(b, "Build:", 6))
            snprintf(out->build, 64, "%.*s", n - 6, b + 6);
        else if (e[i].Function == COMMENT_EXT_FUNC_CODE && n > 5 && !memcmp(b, "GUID:", 5))
            snprintf(out->guid, 64, "%.*s", n - 5, b + 5);
        else if (e[i].Function == APPLICATION_EXT_FUNC_CODE && n == 11 && !memcmp(b, "NETSCAPE2.0", 11)
                 && i + 1 < count && e[i + 1].ByteCount >= 3 && e[i + 1].Bytes[0] == 1)
            out->loops = e[i + 1].Bytes[1] | e[i + 1].Bytes[2] << 8;
    }
}

int gif_read(const char *path, Frames *out)
{
    int err;
    memset(out, 0, sizeof(Frames));
    GifFileType *g = path ? DGifOpenFileName(path, &err) : NULL;
    if (!g)
        return -1;
    int ok = DGifSlurp(g) == GIF_OK && g->ImageCount > 0;
    out->width = g->SWidth;
    out->height = g->SHeight;
    out->loops = -1;
    read_ext(g->ExtensionBlocks, g->ExtensionBlockCount, out);
    for (int i = 0; ok && i < g->ImageCount; i++) {
        SavedImage *si = &g->SavedImages[i];
        GifImageDesc *d = &si->ImageDesc;
        ColorMapObject *cm = d->ColorMap ? d->ColorMap : g->SColorMap;
        GraphicsControlBlock gcb = {DISPOSAL_UNSPECIFIED, false, 0, NO_TRANSPARENT_COLOR};
        Frame *fr;
        read_ext(si->ExtensionBlocks, si->ExtensionBlockCount, out);
        DGifSavedExtensionToGCB(g, i, &gcb);
        if (!cm || !si->RasterBits || !(fr = frames_add(out, d->Left, d->Top, d->Width, d->Height, NULL))) {
            ok = 0;
            break;
        }
        fr->delay_ms = gcb.DelayTime * 10;
        fr->dispose = gcb.DisposalMode == DISPOSE_BACKGROUND ? FRAME_DISPOSE_BACKGROUND
                    : gcb.DisposalMode == DISPOSE_PREVIOUS ? FRAME_DISPOSE_PREVIOUS : FRAME_DISPOSE_NONE;
        fr->blend = FRAME_BLEND_OVER;
        for (size_t k = 0; k < (size_t)d->Width * d->Height; k++) {
            int c = si->RasterBits[k];
            GifColorType *rgb = &cm->Colors[c < cm->ColorCount ? c : 0];
            fr->px[k] = c == gcb.TransparentColor ? 0 : 0xff000000u | rgb->Red << 16 | rgb->Green << 8 | rgb->Blue;
        }
        if (d->Left + d->Width > out->width)
            out->width = d->Left + d->Width;
        if (d->Top + d->Height > out->height)
            out->height = d->Top + d->Height;
    }
    DGifCloseFile(g, &err);
    if (!ok) {
        frames_free(out);
        return -1;
    }
    return 0;
}

/* ---- palette ---- */
typedef struct { int c, k; uint32_t n; } Bin;   /* 15-bit colour, sort key, pixel count */

static int by_key(const void *a, const void *b)
{
    return ((const Bin *)a)->k - ((const Bin *)b)->k;
}

static int channel(int c15, int ch) { return (c15 >> (10 - ch * 5)) & 31; }

/* Median cut of the 15-bit histogram into at most max colours */
static int median_cut(const uint32_t *hist, GifColorType *pal, int max)
{
    Bin *b = malloc(32768 * sizeof(Bin));
    int m = 0, nbox = 1, start[256], end[256];
    if (!b)
        return 0;
    for (int c = 0; c < 32768; c++)
        if (hist[c])
            b[m++] = (Bin){c, 0, hist[c]};
    start[0] = 0;
    end[0] = m;
    while (nbox < max) {
        int best = -1, axis = 0, range = 0;
        for (int i = 0; i < nbox; i++)
            for (int ch = 0; ch < 3 && end[i] - start[i] > 1; ch++) {
                int lo = 31, hi = 0;
                for (int j = start[i]; j < end[i]; j++) {
                    int v = channel(b[j].c, ch);
                    lo = v < lo ? v : lo;
                    hi = v > hi ? v : hi;
                }
                if (hi - lo > range) {
                    range = hi - lo;
                    best = i;
                    axis = ch;
                }
            }
        if (best < 0)
            break;
        uint64_t total = 0, half = 0;
        for (int j = start[best]; j < end[best]; j++) {
            b[j].k = channel(b[j].c, axis);
            total += b[j].n;
        }
        qsort(b + start[best], end[best] - start[best], sizeof(Bin), by_key);
        int s = start[best];
        while (s < end[best] - 1 && (half += b[s].n) * 2 < total)
            s++;
        s = s <= start[best] ? start[best] + 1 : s;
        start[nbox] = s;
        end[nbox++] = end[best];
        end[best] = s;
    }
    for (int i = 0; i < nbox; i++) {
        uint64_t sum[3] = {0}, n = 0;
        for (int j = start[i]; j < end[i]; j++) {
            for (int ch = 0; ch < 3; ch++)
                sum[ch] += (uint64_t)(channel(b[j].c, ch) << 3 | 4) * b[j].n;
            n += b[j].n;
        }
        pal[i].Red = n ? sum[0] / n : 0;
        pal[i].Green = n ? sum[1] / n : 0;
        pal[i].Blue = n ? sum[2] / n : 0;
    }
    free(b);
    return m ? nbox : 0;
}

typedef struct {
    GifColorType pal[256];
    int colors, trans;                          /* trans: transparent index or -1 */
    uint32_t key[1024]; uint8_t idx[1024];      /* exact colours: rgb + 1 -> index */
    int16_t near[32768];                        /* else: 15-bit colour -> nearest index, -1 unknown */
} Palette;

static int slot_of(Palette *p, uint32_t rgb)
{
    int h = (rgb * 2654435761u) >> 22;
    while (p->key[h] && p->key[h] != rgb + 1)
        h = (h + 1) & 1023;
    return h;
}

static int make_palette(const Frames *f, Palette *p, uint32_t *hist)
{
    int max = 256, exact = 1;
    p->colors = 0;
    p->trans = -1;
    for (int i = 0; i < f->count; i++) {
        const Frame *fr = &f->frames[i];
        for (size_t k = 0; k < (size_t)fr->w * fr->h; k++) {
            uint32_t px = fr->px[k];
            if (px >> 24 < 128) {
                if (p->trans < 0 && p->colors > 255)
                    exact = 0;
                p->trans = 0;                   /* its index is set last */
                max = 255;
                continue;
            }
            px &= 0xffffff;
            hist[(px >> 9 & 0x7c00) | (px >> 6 & 0x3e0) | (px >> 3 & 31)]++;
            if (exact) {
                int h = slot_of(p, px);
                if (!p->key[h]) {
                    if (p->colors == max) {
                        exact = 0;
                        continue;
                    }
                    p->key[h] = px + 1;
                    p->idx[h] = p->colors;
                    p->pal[p->colors++] = (GifColorType){px >> 16, px >> 8 & 255, px & 255};
                }
            }
        }
    }
    if (!exact) {
        memset(p->key, 0, sizeof p->key);
        memset(p->near, 0xff, sizeof p->near);
        p->colors = median_cut(hist, p->pal, max);
    }
    if (p->trans >= 0)
        p->trans = p->colors++;
    return exact;
}

static int index_of(Palette *p, int exact, uint32_t px)
{
    if (px >> 24 < 128)
        return p->trans;
    px &= 0xffffff;
    if (exact)
        return p->idx[slot_of(p, px)];
    int c = (px >> 9 & 0x7c00) | (px >> 6 & 0x3e0) | (px >> 3 & 31);
    if (p->near[c] < 0) {
        int best = 0, bd = 1 << 30;
        for (int i = 0; i < p->colors; i++) {
            if (i == p->trans)
                continue;
            int dr = p->pal[i].Red - (int)(px >> 16), dg = p->pal[i].Green - (int)(px >> 8 & 255),
                db = p->pal[i].Blue - (int)(px & 255), d = dr * dr + dg * dg + db * db;
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        p->near[c] = best;
    }
    return p->near[c];
}

static int comment(GifFileType *g, const char *key, const char *value)
{
    char t[80];
    snprintf(t, sizeof t, "%s:%s", key, value);
    return *value ? EGifPutComment(g, t) : GIF_OK;
}

int gif_write(const char *path, const Frames *f)
{
    int err, bits = 1;
    if (!path || f->count < 1 || f->width <= 0 || f->height <= 0 || f->width > 65535 || f->height > 65535)
        return -1;
    Palette *p = calloc(1, sizeof(Palette));
    uint32_t *hist = calloc(32768, 4);
    GifByteType *line = malloc(f->width);
    GifFileType *g = p && hist && line ? EGifOpenFileName(path, false, &err) : NULL;
    int r = g ? GIF_OK : GIF_ERROR;
    if (g) {
        int exact = make_palette(f, p, hist);
        while ((1 << bits) < p->colors)
            bits++;
        ColorMapObject *cm = GifMakeMapObject(1 << bits, NULL);
        if (cm)
            memcpy(cm->Colors, p->pal, p->colors * sizeof(GifColorType));
        EGifSetGifVersion(g, true);
        r = cm ? EGifPutScreenDesc(g, f->width, f->height, bits, 0, cm) : GIF_ERROR;
        GifFreeMapObject(cm);
        if (r == GIF_OK && f->loops >= 0) {
            GifByteType loop[3] = {1, f->loops & 255, f->loops >> 8 & 255};
            if (EGifPutExtensionLeader(g, APPLICATION_EXT_FUNC_CODE) != GIF_OK
                    || EGifPutExtensionBlock(g, 11, "NETSCAPE2.0") != GIF_OK
                    || EGifPutExtensionBlock(g, 3, loop) != GIF_OK || EGifPutExtensionTrailer(g) != GIF_OK)
                r = GIF_ERROR;
        }
        if (r == GIF_OK && (comment(g, "Build", f->build) != GIF_OK || comment(g, "GUID", f->guid) != GIF_OK))
            r = GIF_ERROR;
        for (int i = 0; i < f->count && r == GIF_OK; i++) {
            const Frame *fr = &f->frames[i];
            GraphicsControlBlock gcb = {fr->dispose == FRAME_DISPOSE_BACKGROUND ? DISPOSE_BACKGROUND
                                        : fr->dispose == FRAME_DISPOSE_PREVIOUS ? DISPOSE_PREVIOUS : DISPOSE_DO_NOT,
                                        false, (fr->delay_ms + 5) / 10, p->trans < 0 ? NO_TRANSPARENT_COLOR : p->trans};
            GifByteType ext[4];
            int n = EGifGCBToExtension(&gcb, ext);
            if (fr->x < 0 || fr->y < 0 || fr->x + fr->w > f->width || fr->y + fr->h > f->height
                    || EGifPutExtension(g, GRAPHICS_EXT_FUNC_CODE, n, ext) != GIF_OK
                    || EGifPutImageDesc(g, fr->x, fr->y, fr->w, fr->h, false, NULL) != GIF_OK) {
                r = GIF_ERROR;
                break;
            }
            for (int y = 0; y < fr->h && r == GIF_OK; y++) {
                for (int x = 0; x < fr->w; x++)
                    line[x] = index_of(p, exact, fr->px[(size_t)y * fr->w + x]);
                r = EGifPutLine(g, line, fr->w);
            }
        }
        if (EGifCloseFile(g, &err) != GIF_OK)
            r = GIF_ERROR;
        if (r != GIF_OK)
            remove(path);
    }
    free(p); free(hist); free(line);
    return r == GIF_OK ? 0 : -1;
}
