/*
 * Stand-in for libzhengdian_mnn, the app's JNI bridge to the MNN runtime, which can't be had.
 * It implements every `external fun` of MnnNativeBridge: a session is a placeholder model file
 * (an .mnn file of src/main/assets/models) whose `task=` line says which model it stands for, and each
 * run reads the Bitmap's pixels through JNI (Bitmap.getPixels) and hands them to the stand-in
 * runtime (mnn_core.c, libMNN). Only the CPU backend exists here; other forward types fail to
 * create a session, as a device without them would. Loaded as "zhengdian_mnn".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "mnn_stub.h"

#define RESULT_OK 0
#define ERR_INVALID_HANDLE (-1)
#define ERR_INVALID_INPUT (-2)
#define ERR_INFERENCE_FAILED (-4)
#define FORWARD_CPU 0

typedef struct {
    char task[32];
    int grid_w, grid_h;
    int dict_size;
    char **dict;
} Session;

/* Reads `key=value` from the placeholder model file. */
static int model_value(const char *path, const char *key, char *out, int cap) {
    FILE *f = fopen(path, "r");
    char line[512];
    int found = 0;
    if (!f) return 0;
    while (!found && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (strncmp(line, key, strlen(key)) == 0 && line[strlen(key)] == '=') {
            snprintf(out, cap, "%s", line + strlen(key) + 1);
            found = 1;
        }
    }
    fclose(f);
    return found;
}

static Session *open_session(JNIEnv *env, jstring model_path, const char *task_a, const char *task_b) {
    const char *path = (*env)->GetStringUTFChars(env, model_path, NULL);
    Session *s = calloc(1, sizeof(Session));
    char grid[32];
    int ok = model_value(path, "task", s->task, sizeof s->task)
        && (strcmp(s->task, task_a) == 0 || (task_b && strcmp(s->task, task_b) == 0));
    if (ok && model_value(path, "grid", grid, sizeof grid)) {
        ok = sscanf(grid, "%dx%d", &s->grid_w, &s->grid_h) == 2 && s->grid_w > 1 && s->grid_h > 1;
    }
    (*env)->ReleaseStringUTFChars(env, model_path, path);
    if (!ok) { free(s); return NULL; }
    return s;
}

/* The Bitmap's pixels as ARGB ints, through the Java method Bitmap.getPixels. */
static uint32_t *bitmap_pixels(JNIEnv *env, jobject bitmap, int *w, int *h) {
    if (!bitmap) return NULL;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if (*w <= 0 || *h <= 0) return NULL;
    jintArray arr = (*env)->NewIntArray(env, *w * *h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
        arr, 0, *w, 0, 0, *w, *h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    uint32_t *px = malloc(sizeof(uint32_t) * *w * *h);
    (*env)->GetIntArrayRegion(env, arr, 0, *w * *h, (jint *)px);
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

/* The recognition model's classes: the app's dictionary asset, one entry a line. */
static int load_dictionary(JNIEnv *env, Session *s, const char *asset) {
    jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
    if (!at) { (*env)->ExceptionClear(env); return 0; }
    jobject app = (*env)->CallStaticObjectMethod(env, at,
        (*env)->GetStaticMethodID(env, at, "currentApplication", "()Landroid/app/Application;"));
    if (!app) return 0;
    jobject assets = (*env)->CallObjectMethod(env, app, (*env)->GetMethodID(env,
        (*env)->GetObjectClass(env, app), "getAssets", "()Landroid/content/res/AssetManager;"));
    jobject in = (*env)->CallObjectMethod(env, assets, (*env)->GetMethodID(env,
        (*env)->GetObjectClass(env, assets), "open", "(Ljava/lang/String;)Ljava/io/InputStream;"),
        (*env)->NewStringUTF(env, asset));
    if ((*env)->ExceptionCheck(env) || !in) { (*env)->ExceptionClear(env); return 0; }
    jclass in_cls = (*env)->GetObjectClass(env, in);
    jbyteArray bytes = (*env)->CallObjectMethod(env, in,
        (*env)->GetMethodID(env, in_cls, "readAllBytes", "()[B"));
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, in_cls, "close", "()V"));
    if ((*env)->ExceptionCheck(env) || !bytes) { (*env)->ExceptionClear(env); return 0; }
    int n = (*env)->GetArrayLength(env, bytes);
    char *data = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)data);
    data[n] = 0;
    s->dict = malloc(sizeof(char *) * (n + 1));
    for (char *line = data; *line;) {
        char *end = strchr(line, '\n');
        if (end) *end = 0;
        line[strcspn(line, "\r")] = 0;
        s->dict[s->dict_size++] = strdup(line);
        if (!end) break;
        line = end + 1;
    }
    free(data);
    return 1;
}

static void close_session(jlong handle) {
    Session *s = (Session *)(intptr_t)handle;
    if (!s) return;
    for (int i = 0; i < s->dict_size; i++) free(s->dict[i]);
    free(s->dict);
    free(s);
}

JNIEXPORT jlong JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeCreateSession(
    JNIEnv *env, jobject self, jstring model_path, jint forward_type, jint precision, jint threads,
    jint gpu_mode, jint input_size, jstring cache_path) {
    if (forward_type != FORWARD_CPU || input_size <= 0) return 0;
    return (jlong)(intptr_t)open_session(env, model_path, "subject_alpha", "label_segmentation");
}

JNIEXPORT jlong JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeCreateFloatSession(
    JNIEnv *env, jobject self, jstring model_path, jint forward_type, jint precision, jint threads,
    jint gpu_mode, jint input_w, jint input_h, jstring cache_path) {
    if (forward_type != FORWARD_CPU || input_w <= 0 || input_h <= 0) return 0;
    return (jlong)(intptr_t)open_session(env, model_path, "uvdoc_grid", NULL);
}

JNIEXPORT jint JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeRunAlpha(
    JNIEnv *env, jobject self, jlong handle, jobject bitmap, jbyteArray out_alpha,
    jboolean normalize, jboolean sigmoid) {
    Session *s = (Session *)(intptr_t)handle;
    if (!s || strcmp(s->task, "uvdoc_grid") == 0) return ERR_INVALID_HANDLE;
    int w, h;
    uint32_t *px = bitmap_pixels(env, bitmap, &w, &h);
    if (!px || !out_alpha || (*env)->GetArrayLength(env, out_alpha) != w * h) {
        free(px);
        return ERR_INVALID_INPUT;
    }
    uint8_t *alpha = malloc(w * h);
    if (strcmp(s->task, "subject_alpha") == 0) {
        mnn_stub_subject_alpha(px, w, h, alpha);
    } else {
        mnn_stub_label_mask(px, w, h, alpha);
    }
    (*env)->SetByteArrayRegion(env, out_alpha, 0, w * h, (jbyte *)alpha);
    free(alpha);
    free(px);
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeRunFloatModel(
    JNIEnv *env, jobject self, jlong handle, jobject bitmap, jfloatArray mean, jfloatArray scale,
    jfloatArray out_floats, jintArray out_shape) {
    Session *s = (Session *)(intptr_t)handle;
    if (!s || strcmp(s->task, "uvdoc_grid") != 0) return ERR_INVALID_HANDLE;
    int w, h, count = 2 * s->grid_w * s->grid_h;
    uint32_t *px = bitmap_pixels(env, bitmap, &w, &h);
    int has_input = px != NULL;
    free(px);
    if (!has_input || !out_floats || (*env)->GetArrayLength(env, out_floats) < count) return ERR_INVALID_INPUT;
    float *grid = malloc(sizeof(float) * count);
    mnn_stub_identity_grid(grid, s->grid_w, s->grid_h);
    (*env)->SetFloatArrayRegion(env, out_floats, 0, count, grid);
    free(grid);
    if (out_shape && (*env)->GetArrayLength(env, out_shape) >= 4) {
        jint shape[4] = {1, 2, s->grid_h, s->grid_w};
        (*env)->SetIntArrayRegion(env, out_shape, 0, 4, shape);
    }
    return RESULT_OK;
}

JNIEXPORT void JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeReleaseFloatSession(
    JNIEnv *env, jobject self, jlong handle) {
    close_session(handle);
}

JNIEXPORT jlong JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeOcrCreate(
    JNIEnv *env, jobject self, jstring model_path, jint threads) {
    Session *s = open_session(env, model_path, "ocr_det", "ocr_rec");
    if (s && strcmp(s->task, "ocr_rec") == 0) {
        const char *path = (*env)->GetStringUTFChars(env, model_path, NULL);
        char asset[256];
        int ok = model_value(path, "dictionary", asset, sizeof asset) && load_dictionary(env, s, asset);
        (*env)->ReleaseStringUTFChars(env, model_path, path);
        if (!ok) { close_session((jlong)(intptr_t)s); return 0; }
    }
    return (jlong)(intptr_t)s;
}

JNIEXPORT jint JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeOcrRunDet(
    JNIEnv *env, jobject self, jlong handle, jobject bitmap, jfloatArray out_prob) {
    Session *s = (Session *)(intptr_t)handle;
    if (!s || strcmp(s->task, "ocr_det") != 0) return ERR_INVALID_HANDLE;
    int w, h;
    uint32_t *px = bitmap_pixels(env, bitmap, &w, &h);
    if (!px || !out_prob || (*env)->GetArrayLength(env, out_prob) < w * h) {
        free(px);
        return ERR_INVALID_INPUT;
    }
    float *prob = malloc(sizeof(float) * w * h);
    mnn_stub_text_map(px, w, h, prob);
    (*env)->SetFloatArrayRegion(env, out_prob, 0, w * h, prob);
    free(prob);
    free(px);
    return RESULT_OK;
}

/* Index of one UTF-8 character in the dictionary: entry k of the file is class k + 1. */
static int class_of(const Session *s, const char *ch, int len) {
    if (len == 1 && ch[0] == ' ') return s->dict_size + 1;
    for (int i = 0; i < s->dict_size; i++) {
        if ((int)strlen(s->dict[i]) == len && memcmp(s->dict[i], ch, len) == 0) return i + 1;
    }
    return -1;
}

/*
 * Returns the number of CTC steps: each recognised character, then a blank (class 0). A space
 * is kept only between two ASCII characters, as PP-OCR writes Chinese text without spaces.
 */
JNIEXPORT jint JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeOcrRunRec(
    JNIEnv *env, jobject self, jlong handle, jobject bitmap, jintArray out_indices, jfloatArray out_probs) {
    Session *s = (Session *)(intptr_t)handle;
    if (!s || strcmp(s->task, "ocr_rec") != 0) return ERR_INVALID_HANDLE;
    int w, h;
    uint32_t *px = bitmap_pixels(env, bitmap, &w, &h);
    if (!px || !out_indices || !out_probs) { free(px); return ERR_INVALID_INPUT; }
    char text[2048];
    float conf = 0;
    int len = mnn_stub_read_line(px, w, h, text, sizeof text, &conf);
    free(px);
    if (len < 0) return ERR_INFERENCE_FAILED;
    int cap = (*env)->GetArrayLength(env, out_indices), steps = 0;
    if ((*env)->GetArrayLength(env, out_probs) < cap) cap = (*env)->GetArrayLength(env, out_probs);
    jint *idx = malloc(sizeof(jint) * (cap + 1));
    jfloat *prob = malloc(sizeof(jfloat) * (cap + 1));
    for (int i = 0; i < len && steps + 2 <= cap;) {
        int n = 1;
        unsigned char c = (unsigned char)text[i];
        if (c >= 0xf0) n = 4; else if (c >= 0xe0) n = 3; else if (c >= 0xc0) n = 2;
        int ascii_around = i > 0 && (unsigned char)text[i - 1] < 0x80
            && i + 1 < len && (unsigned char)text[i + 1] < 0x80;
        int k = (c == ' ' && !ascii_around) ? -1 : class_of(s, text + i, n);
        if (k > 0) {
            idx[steps] = k; prob[steps++] = conf;
            idx[steps] = 0; prob[steps++] = conf;
        }
        i += n;
    }
    (*env)->SetIntArrayRegion(env, out_indices, 0, steps, idx);
    (*env)->SetFloatArrayRegion(env, out_probs, 0, steps, prob);
    free(idx);
    free(prob);
    return steps;
}

JNIEXPORT void JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeOcrRelease(
    JNIEnv *env, jobject self, jlong handle) {
    close_session(handle);
}

JNIEXPORT void JNICALL Java_com_quaririo_zhengdian_data_cutout_MnnNativeBridge_nativeRelease(
    JNIEnv *env, jobject self, jlong handle) {
    close_session(handle);
}
