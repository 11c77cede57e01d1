/* Stand-in for the native FuImageCodec library, written from its Java callers in
 * com.faceunity.ImageCodec. It encodes for real by handing on to zlib (APNG, chunks written
 * here), giflib (GIF) and libwebpmux (animated WebP). */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <zlib.h>
#include <gif_lib.h>
#include <webp/encode.h>
#include <webp/mux.h>

#define F(cls, name) JNICALL Java_com_faceunity_ImageCodec_##cls##_##name
#define ENC(h) ((Encoder *)(intptr_t)(h))
#define REPORT(code) Report(env, ec, code, __func__)
#define ENUM "com/faceunity/ImageCodec/ImageCodecAPI$EFuImageCodecErrorCode"
#define CODES X(SUCCESS) X(INVALID_PARAM) X(IMAGE_SIZE_NOT_SET) X(INVALID_BUFFER_SIZE) X(INVALID_IMAGE_SIZE) \
    X(INVALID_WRITE_PATH) X(NO_FRAME_DATA) X(STATE_LOCKED) X(INVALID_FPS) X(NULL_POINTER) X(CANCEL) X(NOT_SUPPORT) \
    X(ENCODE_FAILED)
#define X(code) code,
enum { CODES }; /* in the order of their types, 0x0000 to 0x000C */
#undef X
#define X(code) #code,
static const char *sErrorNames[] = { CODES };
enum { APNG, GIF, WEBP };
enum { LOG_INFO = 2, LOG_WARN = 3, LOG_ERROR = 4 }; /* ordinals of EFuImageCodecLoggerLevel */

static JavaVM *sJvm;
static int sLoggerLevel = LOG_WARN;

typedef struct { int duration; unsigned char *rgba; } Frame;
typedef struct {
    int format, width, height, quality, threadCount, method, colorWidth, colorHeight, transparency, threshold;
    int frameCount, finished;
    char *writePath;
    Frame *frames;
} Encoder;

static void Log(int level, const char *fmt, ...)
{
    if (level < sLoggerLevel) return;
    va_list ap;
    va_start(ap, fmt);
    fprintf(stderr, "FuImageCodec %s: ", level == LOG_ERROR ? "ERROR" : "INFO");
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

/* Sets errorCode.ec to the constant whose type is code (logging a failure); true on SUCCESS. */
static jboolean Report(JNIEnv *env, jobject errorCode, int code, const char *call)
{
    if (code) Log(LOG_ERROR, "%s failed: %s", call, sErrorNames[code]);
    if (!errorCode) return !code;
    jclass cls = (*env)->FindClass(env, ENUM);
    jobjectArray all = (*env)->CallStaticObjectMethod(env, cls,
        (*env)->GetStaticMethodID(env, cls, "values", "()[L" ENUM ";"));
    jfieldID type = (*env)->GetFieldID(env, cls, "type", "I");
    for (jsize i = 0, n = (*env)->GetArrayLength(env, all); i < n; i++) {
        jobject e = (*env)->GetObjectArrayElement(env, all, i);
        if ((*env)->GetIntField(env, e, type) == code)
            (*env)->SetObjectField(env, errorCode, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, errorCode),
                "ec", "L" ENUM ";"), e);
    }
    return !code;
}

/* ImageCodecAPI */
JNIEXPORT void F(ImageCodecAPI, nBindJvm)(JNIEnv *env, jclass c) { (*env)->GetJavaVM(env, &sJvm); }
#define SDK(name, value) JNIEXPORT jstring F(ImageCodecAPI, name)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, value); }
SDK(nSDKVersion, SDK_VERSION)
SDK(nSDKTag, SDK_TAG)
SDK(nSDKCommitHash, SDK_COMMIT_HASH)
SDK(nSDKCommitTime, SDK_COMMIT_TIME)

JNIEXPORT jboolean F(ImageCodecAPI, nSetLoggerLevel)(JNIEnv *env, jclass c, jobject level)
{
    if (!level) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, level);
    sLoggerLevel = (*env)->CallIntMethod(env, level, (*env)->GetMethodID(env, cls, "ordinal", "()I"));
    return JNI_TRUE;
}

/* Creating and settings */
static jlong Create(JNIEnv *env, jobject errorCode, int format)
{
    Encoder *e = calloc(1, sizeof(Encoder));
    e->format = format, e->quality = 75, e->threadCount = 1, e->method = 4, e->threshold = 128;
    Report(env, errorCode, SUCCESS, "nCreate");
    return (jlong)(intptr_t)e;
}
JNIEXPORT jlong F(ImageEncoderAPNG, nCreate)(JNIEnv *env, jclass c, jobject ec) { return Create(env, ec, APNG); }
JNIEXPORT jlong F(ImageEncoderGIF, nCreate)(JNIEnv *env, jclass c, jobject ec) { return Create(env, ec, GIF); }
JNIEXPORT jlong F(ImageEncoderWebp, nCreate)(JNIEnv *env, jclass c, jobject ec) { return Create(env, ec, WEBP); }

/* Stores value in the int at offset of the encoder when it is in lo..hi and, if locked, no frame is added. */
static jboolean Set(JNIEnv *env, jlong h, jobject errorCode, size_t offset, int value, int lo, int hi, int locked,
                    const char *call)
{
    Encoder *e = ENC(h);
    int code = !e ? NULL_POINTER : locked && e->frameCount ? STATE_LOCKED : value < lo || value > hi ? INVALID_PARAM : SUCCESS;
    if (!code) *(int *)((char *)e + offset) = value;
    return Report(env, errorCode, code, call);
}
#define SETTER(cls, name, field, lo, hi, locked) \
    JNIEXPORT jboolean F(cls, name)(JNIEnv *env, jobject c, jlong h, jint v, jobject ec) \
    { return Set(env, h, ec, offsetof(Encoder, field), v, lo, hi, locked, __func__); }
#define GETTER(cls, name, field) \
    JNIEXPORT jint F(cls, name)(JNIEnv *env, jobject c, jlong h) { return h ? (ENC(h))->field : 0; }
SETTER(ImageEncoder, nSetImageWidth, width, 1, INT32_MAX, 1)
SETTER(ImageEncoder, nSetImageHeight, height, 1, INT32_MAX, 1)
SETTER(ImageEncoder, nSetImageQuality, quality, 0, 100, 0)
SETTER(ImageEncoder, nSetThreadCount, threadCount, 1, INT32_MAX, 0)
SETTER(ImageEncoderGIF, nSetTransparentThreshold, threshold, 0, 255, 0)
SETTER(ImageEncoderWebp, nSetMethod, method, 0, 6, 0)
GETTER(ImageEncoder, nGetImageWidth, width)
GETTER(ImageEncoder, nGetImageHeight, height)
GETTER(ImageEncoder, nGetImageQuality, quality)
GETTER(ImageEncoderWebp, nGetMethod, method)

JNIEXPORT jboolean F(ImageEncoderGIF, nEnableTransparency)(JNIEnv *env, jclass c, jlong h, jboolean v, jobject ec)
{ return Set(env, h, ec, offsetof(Encoder, transparency), v, 0, 1, 0, __func__); }

JNIEXPORT jboolean F(ImageEncoderGIF, nSetImageSizeToComputeColorTable)(JNIEnv *env, jclass c, jlong h, jint w,
                                                                        jint ht, jobject ec)
{
    /* an invalid height fails the width too, so that neither is kept */
    return Set(env, h, ec, offsetof(Encoder, colorWidth), ht < 1 ? 0 : w, 1, INT32_MAX, 1, __func__)
        && Set(env, h, ec, offsetof(Encoder, colorHeight), ht, 1, INT32_MAX, 1, __func__);
}

JNIEXPORT jboolean F(ImageEncoder, nSetImageWritePath)(JNIEnv *env, jclass c, jlong h, jstring path, jobject ec)
{
    Encoder *e = ENC(h);
    if (!e || !path) return REPORT(NULL_POINTER);
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    char *copy = strdup(s), *slash = strrchr(copy, '/');
    (*env)->ReleaseStringUTFChars(env, path, s);
    if (slash) *slash = '\0';
    struct stat st;
    int bad = stat(!slash ? "." : slash == copy ? "/" : copy, &st) || !S_ISDIR(st.st_mode);
    if (slash) *slash = '/';
    if (bad) {
        free(copy);
        return REPORT(INVALID_WRITE_PATH);
    }
    free(e->writePath);
    e->writePath = copy;
    return REPORT(SUCCESS);
}

/* Frames of one second at fps, each the rounded end time of the frame less that of the one before;
 * GIF stores centiseconds, so its ends are rounded to 10 ms. */
JNIEXPORT jintArray F(ImageEncoder, nGetImageDurationsFromFps)(JNIEnv *env, jclass c, jlong h, jfloat fps, jobject ec)
{
    Encoder *e = ENC(h);
    int code = !e ? NULL_POINTER : !isfinite(fps) || fps <= 0 ? INVALID_FPS : SUCCESS;
    if (!REPORT(code)) return NULL;
    int n = fps < 1.5f ? 1 : (int)lround(fps), unit = e->format == GIF ? 10 : 1, end = 0;
    jint *d = malloc(n * sizeof(jint));
    for (int i = 0; i < n; i++) {
        int next = (int)lround((i + 1) * 1000.0 / unit / fps) * unit;
        d[i] = next - end, end = next;
    }
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, d);
    free(d);
    return a;
}

/* Frames */
JNIEXPORT jboolean F(ImageEncoder, nEncodeImage)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint channels,
                                                 jint stride, jint duration, jobject ec)
{
    Encoder *e = ENC(h);
    int code = !e ? NULL_POINTER : e->finished ? STATE_LOCKED : !e->width || !e->height ? IMAGE_SIZE_NOT_SET
        : !data ? NULL_POINTER : channels != 3 && channels != 4 ? NOT_SUPPORT
        : stride < (jlong)e->width * channels ? INVALID_IMAGE_SIZE
        : (*env)->GetArrayLength(env, data) < (jlong)stride * (e->height - 1) + (jlong)e->width * channels ? INVALID_BUFFER_SIZE
        : duration <= 0 ? INVALID_PARAM : SUCCESS;
    if (code) return REPORT(code);
    unsigned char *rgba = malloc((size_t)e->width * e->height * 4), *p = rgba;
    jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
    for (int y = 0; y < e->height; y++)
        for (int x = 0; x < e->width; x++, p += 4) {
            const unsigned char *s = (unsigned char *)src + (size_t)y * stride + x * channels;
            memcpy(p, s, 3);
            p[3] = channels == 4 ? s[3] : 255;
        }
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    e->frames = realloc(e->frames, (e->frameCount + 1) * sizeof(Frame));
    e->frames[e->frameCount++] = (Frame){ duration, rgba };
    return REPORT(SUCCESS);
}

static void DropFrames(Encoder *e)
{
    for (int i = 0; i < e->frameCount; i++) free(e->frames[i].rgba);
    free(e->frames);
    e->frames = NULL, e->frameCount = 0, e->finished = 0;
}

JNIEXPORT jboolean F(ImageEncoder, nReset)(JNIEnv *env, jclass c, jlong h, jobject ec)
{
    Encoder *e = ENC(h);
    if (e) DropFrames(e);
    return REPORT(e ? SUCCESS : NULL_POINTER);
}

JNIEXPORT jboolean F(ImageEncoder, nDestroy)(JNIEnv *env, jclass c, jlong h, jobject ec)
{
    Encoder *e = ENC(h);
    if (e) DropFrames(e), free(e->writePath), free(e);
    return REPORT(e ? SUCCESS : NULL_POINTER);
}

/* APNG, written chunk by chunk */
static void Put32(unsigned char *p, uint32_t v) { p[0] = v >> 24, p[1] = v >> 16, p[2] = v >> 8, p[3] = v; }

static void Chunk(FILE *f, const char *type, const unsigned char *data, uint32_t size)
{
    unsigned char b[4];
    Put32(b, size);
    fwrite(b, 1, 4, f), fwrite(type, 1, 4, f), fwrite(data, 1, size, f);
    Put32(b, crc32(crc32(0, (const Bytef *)type, 4), data, size));
    fwrite(b, 1, 4, f);
}

static int WriteApng(Encoder *e)
{
    FILE *f = fopen(e->writePath, "wb");
    if (!f) return 0;
    int w = e->width, h = e->height, ok = 1;
    unsigned char head[26] = { 0 }, *raw = malloc((size_t)h * (w * 4 + 1));
    uLong bound = compressBound((uLong)h * (w * 4 + 1));
    unsigned char *out = malloc(bound + 4);
    fwrite("\x89PNG\r\n\x1a\n", 1, 8, f);
    Put32(head, w), Put32(head + 4, h), head[8] = 8, head[9] = 6;
    Chunk(f, "IHDR", head, 13);
    Put32(head, e->frameCount), Put32(head + 4, 0);
    Chunk(f, "acTL", head, 8);
    for (int i = 0, seq = 0; ok && i < e->frameCount; i++) {
        memset(head, 0, sizeof head);
        Put32(head, seq++), Put32(head + 4, w), Put32(head + 8, h);
        head[20] = e->frames[i].duration >> 8, head[21] = e->frames[i].duration, head[22] = 1000 >> 8, head[23] = 1000 & 255;
        Chunk(f, "fcTL", head, 26);
        for (int y = 0; y < h; y++)
            raw[y * (w * 4 + 1)] = 0, memcpy(raw + y * (w * 4 + 1) + 1, e->frames[i].rgba + (size_t)y * w * 4, w * 4);
        uLong size = bound;
        ok = compress2(out + 4, &size, raw, (uLong)h * (w * 4 + 1), e->quality * 9 / 100) == Z_OK;
        if (i) Put32(out, seq++), Chunk(f, "fdAT", out, size + 4);
        else Chunk(f, "IDAT", out + 4, size);
    }
    Chunk(f, "IEND", head, 0);
    free(raw), free(out);
    ok = !ferror(f) && ok;
    return !fclose(f) && ok;
}

/* GIF, one local colour table a frame */
static int WriteGif(Encoder *e)
{
    int err, w = e->width, h = e->height, ok;
    int cw = e->colorWidth ? e->colorWidth : w, ch = e->colorHeight ? e->colorHeight : h, transparent = e->transparency;
    GifFileType *g = EGifOpenFileName(e->writePath, false, &err);
    if (!g) return 0;
    EGifSetGifVersion(g, true);
    ok = EGifPutScreenDesc(g, w, h, 8, 0, NULL) == GIF_OK && EGifPutExtensionLeader(g, APPLICATION_EXT_FUNC_CODE) == GIF_OK
        && EGifPutExtensionBlock(g, 11, "NETSCAPE2.0") == GIF_OK
        && EGifPutExtensionBlock(g, 3, (unsigned char[]){ 1, 0, 0 }) == GIF_OK && EGifPutExtensionTrailer(g) == GIF_OK;
    unsigned char *rgb = malloc((size_t)cw * ch * 4), *index = malloc((size_t)w * h);
    for (int i = 0; ok && i < e->frameCount; i++) {
        const unsigned char *px = e->frames[i].rgba;
        for (int y = 0; y < ch; y++)
            for (int x = 0; x < cw; x++)
                for (int k = 0; k < 3; k++)
                    rgb[k * cw * ch + y * cw + x] = px[((size_t)(y * h / ch) * w + x * w / cw) * 4 + k];
        GifColorType colors[256] = { { 0 } };
        int count = transparent ? 255 : 256;
        ok = GifQuantizeBuffer(cw, ch, &count, rgb, rgb + cw * ch, rgb + 2 * cw * ch, rgb + 3 * cw * ch, colors) == GIF_OK;
        for (int p = 0; p < w * h; p++, px += 4) {
            int best = 0, bestDistance = INT32_MAX;
            for (int k = 0; k < count; k++) {
                int dr = px[0] - colors[k].Red, dg = px[1] - colors[k].Green, db = px[2] - colors[k].Blue;
                int d = dr * dr + dg * dg + db * db;
                if (d < bestDistance) best = k, bestDistance = d;
            }
            index[p] = transparent && px[3] < e->threshold ? 255 : best;
        }
        GraphicsControlBlock gcb = { transparent ? DISPOSE_BACKGROUND : DISPOSAL_UNSPECIFIED, false,
                                     (e->frames[i].duration + 5) / 10, transparent ? 255 : NO_TRANSPARENT_COLOR };
        GifByteType ext[4];
        ColorMapObject *map = GifMakeMapObject(256, colors);
        ok = ok && EGifGCBToExtension(&gcb, ext) && EGifPutExtension(g, GRAPHICS_EXT_FUNC_CODE, 4, ext) == GIF_OK
            && EGifPutImageDesc(g, 0, 0, w, h, false, map) == GIF_OK && EGifPutLine(g, index, w * h) == GIF_OK;
        GifFreeMapObject(map);
    }
    free(rgb), free(index);
    return EGifCloseFile(g, &err) == GIF_OK && ok;
}

/* Animated WebP through WebPAnimEncoder */
static int WriteWebp(Encoder *e)
{
    WebPAnimEncoderOptions options;
    WebPConfig config;
    WebPData webp = { 0 };
    if (!WebPAnimEncoderOptionsInit(&options) || !WebPConfigInit(&config)) return 0;
    options.anim_params.loop_count = 0;
    config.quality = e->quality, config.method = e->method, config.thread_level = e->threadCount > 1;
    WebPAnimEncoder *anim = WebPAnimEncoderNew(e->width, e->height, &options);
    int ok = anim != NULL, time = 0;
    for (int i = 0; ok && i < e->frameCount; time += e->frames[i++].duration) {
        WebPPicture picture;
        ok = WebPPictureInit(&picture);
        picture.use_argb = 1, picture.width = e->width, picture.height = e->height;
        ok = ok && WebPPictureImportRGBA(&picture, e->frames[i].rgba, e->width * 4)
            && WebPAnimEncoderAdd(anim, &picture, time, &config);
        WebPPictureFree(&picture);
    }
    ok = ok && WebPAnimEncoderAdd(anim, NULL, time, NULL) && WebPAnimEncoderAssemble(anim, &webp);
    WebPAnimEncoderDelete(anim);
    FILE *f = ok ? fopen(e->writePath, "wb") : NULL;
    ok = f && fwrite(webp.bytes, 1, webp.size, f) == webp.size;
    WebPDataClear(&webp);
    return f && !fclose(f) && ok;
}

JNIEXPORT jboolean F(ImageEncoder, nFinish)(JNIEnv *env, jclass c, jlong h, jobject ec)
{
    static int (*const writers[])(Encoder *) = { WriteApng, WriteGif, WriteWebp };
    Encoder *e = ENC(h);
    int code = !e ? NULL_POINTER : e->finished ? STATE_LOCKED : !e->frameCount ? NO_FRAME_DATA
        : !e->writePath ? INVALID_WRITE_PATH : !writers[e->format](e) ? ENCODE_FAILED : SUCCESS;
    if (!code) e->finished = 1, Log(LOG_INFO, "wrote %s (%d frames)", e->writePath, e->frameCount);
    return REPORT(code);
}
