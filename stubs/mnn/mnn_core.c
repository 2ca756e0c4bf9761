/*
 * Stand-in for libMNN, the MNN inference runtime, which can't be had: instead of running the
 * app's models it derives each model's output from the input pixels (see mnn_stub.h). Built
 * by the Maven build with gcc for this machine; loaded as "MNN" by MnnNativeBridge.
 */
#include "mnn_stub.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define R(p) ((int)(((p) >> 16) & 0xff))
#define G(p) ((int)(((p) >> 8) & 0xff))
#define B(p) ((int)((p) & 0xff))

static int luma(uint32_t p) { return (299 * R(p) + 587 * G(p) + 114 * B(p)) / 1000; }

void mnn_stub_subject_alpha(const uint32_t *argb, int w, int h, uint8_t *out) {
    /* Mean colour and mean deviation of a frame 2% wide: the ground around the subject. */
    int frame = w / 50 + 1, n = 0;
    double sum[3] = {0, 0, 0}, dev = 0;
    for (int pass = 0; pass < 2; pass++) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x >= frame && x < w - frame && y >= frame && y < h - frame) continue;
                uint32_t p = argb[y * w + x];
                if (pass == 0) {
                    sum[0] += R(p); sum[1] += G(p); sum[2] += B(p); n++;
                } else {
                    dev += sqrt(pow(R(p) - sum[0], 2) + pow(G(p) - sum[1], 2) + pow(B(p) - sum[2], 2));
                }
            }
        }
        if (pass == 0) for (int c = 0; c < 3; c++) sum[c] /= n;
    }
    double lo = fmax(30.0, 2.5 * dev / n), hi = lo + 40.0;
    for (int i = 0; i < w * h; i++) {
        uint32_t p = argb[i];
        double d = sqrt(pow(R(p) - sum[0], 2) + pow(G(p) - sum[1], 2) + pow(B(p) - sum[2], 2));
        double a = (d - lo) / (hi - lo);
        out[i] = (uint8_t)(255.0 * fmin(1.0, fmax(0.0, a)));
    }
}

/*
 * How many lines from one edge of the image are all the colour of its first line: the pad that
 * a letterbox adds round the photo. Lines start at first and step by line_step; a line's
 * pixels step by px_step.
 */
static int pad_lines(const uint32_t *argb, int first, int line_step, int px_step, int lines, int len) {
    int k = 0;
    for (; k < lines; k++) {
        for (int j = 0; j < len; j++) {
            if ((argb[first + k * line_step + j * px_step] & 0xffffff) != (argb[first] & 0xffffff)) return k;
        }
    }
    return k;
}

void mnn_stub_label_mask(const uint32_t *argb, int w, int h, uint8_t *out) {
    for (int i = 0; i < w * h; i++) {
        uint32_t p = argb[i];
        int mx = R(p) > G(p) ? R(p) : G(p), mn = R(p) < G(p) ? R(p) : G(p);
        if (B(p) > mx) mx = B(p);
        if (B(p) < mn) mn = B(p);
        out[i] = (luma(p) >= 170 && mx - mn <= 60) ? 255 : 0;
    }
    /*
     * A label sits inside the photo with darker cup round it: a bright region that reaches the
     * photo's edge (the image's edge, or the one-colour pad of a letterbox) on three or more
     * sides is the ground, not a label.
     */
    int n = w * h, edge[4] = {
        pad_lines(argb, 0, w, 1, h, w), pad_lines(argb, (h - 1) * w, -w, 1, h, w),
        pad_lines(argb, 0, 1, w, w, h), pad_lines(argb, w - 1, -1, w, w, h),
    };
    int *queue = malloc(sizeof(int) * n);
    uint8_t *seen = calloc(n, 1);
    for (int s = 0; s < n; s++) {
        if (!out[s] || seen[s]) continue;
        int head = 0, tail = 0, sides = 0, count = 0;
        queue[tail++] = s;
        seen[s] = 1;
        while (head < tail) {
            int i = queue[head++], x = i % w, y = i / w;
            sides |= (y <= edge[0] + 2) | (y >= h - 3 - edge[1]) << 1 | (x <= edge[2] + 2) << 2 | (x >= w - 3 - edge[3]) << 3;
            int next[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && out[next[k]] && !seen[next[k]]) { seen[next[k]] = 1; queue[tail++] = next[k]; }
            }
        }
        for (int k = 0; k < 4; k++) count += (sides >> k) & 1;
        if (count >= 3) for (int k = 0; k < tail; k++) out[queue[k]] = 0;
    }
    free(queue);
    free(seen);
}

void mnn_stub_identity_grid(float *out, int grid_w, int grid_h) {
    for (int y = 0; y < grid_h; y++) {
        for (int x = 0; x < grid_w; x++) {
            out[y * grid_w + x] = -1.0f + 2.0f * x / (grid_w - 1);
            out[grid_w * grid_h + y * grid_w + x] = -1.0f + 2.0f * y / (grid_h - 1);
        }
    }
}

/* Otsu's threshold of the luma histogram; also gives the two class means. */
static int otsu(const int *hist, int total, double *dark_mean, double *light_mean) {
    double all = 0, best = -1, below = 0;
    int count = 0, t_best = 128;
    for (int i = 0; i < 256; i++) all += (double)i * hist[i];
    for (int t = 0; t < 256; t++) {
        count += hist[t];
        below += (double)t * hist[t];
        if (count == 0 || count == total) continue;
        double m0 = below / count, m1 = (all - below) / (total - count);
        double between = (double)count * (total - count) * (m0 - m1) * (m0 - m1);
        if (between > best) { best = between; t_best = t; *dark_mean = m0; *light_mean = m1; }
    }
    return t_best;
}

void mnn_stub_text_map(const uint32_t *argb, int w, int h, float *out) {
    int n = w * h, hist[256] = {0}, top = 0;
    uint8_t *dark = calloc(n, 1);
    int *stack = malloc(sizeof(int) * n);
    memset(out, 0, sizeof(float) * n);
    for (int i = 0; i < n; i++) hist[luma(argb[i])]++;
    double m0 = 0, m1 = 0;
    int t = otsu(hist, n, &m0, &m1);
    if (m1 - m0 < 40) t = -1;
    for (int i = 0; i < n; i++) dark[i] = luma(argb[i]) <= t;
    /* Dark regions that reach the edge are the ground around the label, not text on it. */
    for (int i = 0; i < n; i++) {
        int x = i % w, y = i / w;
        if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && dark[i]) { dark[i] = 0; stack[top++] = i; }
    }
    while (top > 0) {
        int i = stack[--top], x = i % w, y = i / w;
        int next[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
        for (int k = 0; k < 4; k++) {
            if (next[k] >= 0 && dark[next[k]]) { dark[next[k]] = 0; stack[top++] = next[k]; }
        }
    }
    /*
     * Close the gaps between the strokes and characters of one line (up to rh across, rv
     * down), as a text-line map does, without growing past the text itself.
     */
    int rh = h / 30 + 2, rv = h / 60 + 2;
    for (int y = 0; y < h; y++) {
        for (int x = 0, last = -1; x < w; x++) {
            if (!dark[y * w + x]) continue;
            for (int xx = (last >= 0 && x - last <= 2 * rh) ? last : x; xx <= x; xx++) out[y * w + xx] = 1.0f;
            last = x;
        }
    }
    for (int x = 0; x < w; x++) {
        for (int y = 0, last = -1; y < h; y++) {
            if (out[y * w + x] < 1.0f) continue;
            for (int yy = (last >= 0 && y - last <= 2 * rv) ? last : y; yy < y; yy++) out[yy * w + x] = 1.0f;
            last = y;
        }
    }
    free(dark);
    free(stack);
}

int mnn_stub_read_line(const uint32_t *argb, int w, int h, char *text, int cap, float *conf) {
    /* The line goes to tesseract as a greyscale PGM, on a margin of its own border colour. */
    char path[] = "/tmp/zhengdian-ocr-XXXXXX.pgm";
    int fd = mkstemps(path, 4);
    if (fd < 0) return -1;
    FILE *f = fdopen(fd, "wb");
    int pad = h / 3, pw = w + 2 * pad, ph = h + 2 * pad;
    long border = 0;
    for (int x = 0; x < w; x++) border += luma(argb[x]) + luma(argb[(h - 1) * w + x]);
    fprintf(f, "P5\n%d %d\n255\n", pw, ph);
    for (int y = -pad; y < h + pad; y++) {
        for (int x = -pad; x < w + pad; x++) {
            int inside = x >= 0 && x < w && y >= 0 && y < h;
            fputc(inside ? luma(argb[y * w + x]) : (int)(border / (2 * w)), f);
        }
    }
    fclose(f);
    char cmd[256];
    snprintf(cmd, sizeof cmd,
        "OMP_THREAD_LIMIT=1 tesseract %s stdout -l chi_sim --psm 7 tsv 2>/dev/null", path);
    FILE *p = popen(cmd, "r");
    if (!p) { unlink(path); return -1; }
    /* TSV rows of level 5 are words: ... conf in column 11, text in column 12. */
    char line[4096];
    int len = 0, words = 0;
    double conf_sum = 0;
    text[0] = 0;
    while (fgets(line, sizeof line, p)) {
        line[strcspn(line, "\r\n")] = 0;
        char *col[12];
        int k = 0;
        for (char *s = line; k < 12; k++) {
            col[k] = s;
            char *tab = strchr(s, '\t');
            if (!tab) { k++; break; }
            *tab = 0;
            s = tab + 1;
        }
        if (k < 12 || strcmp(col[0], "5") != 0 || atof(col[10]) < 0 || !col[11][0]) continue;
        int need = (int)strlen(col[11]) + (len ? 1 : 0);
        if (len + need >= cap) break;
        len += snprintf(text + len, cap - len, "%s%s", len ? " " : "", col[11]);
        conf_sum += atof(col[10]) / 100.0;
        words++;
    }
    int rc = pclose(p);
    unlink(path);
    if (rc != 0) return -1;
    *conf = words ? (float)(conf_sum / words) : 0.0f;
    return len;
}
