/*
 * Stand-in for the MNN inference runtime (libMNN) and its models, shared by the two stand-in
 * libraries in this folder. The real runtime and model files can't be had; these functions
 * compute each model's output from the input pixels (ARGB ints as Bitmap.getPixels gives them)
 * with plain image rules. No weights are read.
 */
#ifndef MNN_STUB_H
#define MNN_STUB_H

#include <stdint.h>

/* Subject cut-out: alpha 0..255 by colour distance from the mean border colour. */
void mnn_stub_subject_alpha(const uint32_t *argb, int w, int h, uint8_t *out);

/*
 * Cup-sticker segmentation: 255 where the pixel is bright and nearly grey (a paper label), in
 * regions that the photo's edge bounds on two sides at most.
 */
void mnn_stub_label_mask(const uint32_t *argb, int w, int h, uint8_t *out);

/* UVDoc unwarp: the identity grid in [-1, 1], gridW*gridH x values, then as many y values. */
void mnn_stub_identity_grid(float *out, int grid_w, int grid_h);

/* PP-OCR detection: 1 where dark text on a light ground lies, joined along each text line. */
void mnn_stub_text_map(const uint32_t *argb, int w, int h, float *out);

/*
 * PP-OCR recognition: reads one text line with Debian's tesseract (chi_sim, which holds Latin
 * too). Writes the UTF-8 text, words joined by single spaces, into `text` and the mean word
 * confidence (0..1) into `conf`; returns the number of bytes written, or -1 when tesseract
 * can't be run.
 */
int mnn_stub_read_line(const uint32_t *argb, int w, int h, char *text, int cap, float *conf);

#endif
