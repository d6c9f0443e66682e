/*
 * Stand-in for liblinkv, the native media engine behind com.lanvitor.rtc (the real one cannot be had).
 * Plain C over JNI, holding only the functions the app's jobs reach. It keeps the state it is given
 * (AV config, record config, audio on/off, recorder tasks) and answers from it. Auth is a licence
 * check that always refuses. The recorder writes the frames it is handed into an own container:
 * one text header line ("LVR1 ...") then records 'V' rel_ms:i64 ts_ns:i64 w:i32 h:i32 len:i32 I420,
 * and one grey PGM thumbnail per elapsed screenshot interval. Log calls append to
 * <log dir>/linkv_<yyyymmdd>.log.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define J(n) Java_com_lanvitor_rtc_internal_jnibridge_LVJNIBridge_##n
#define VERSION "1.0.0-linkv-standin"
enum { SUCCESS = 0, ERROR_INVALID = -1, ERROR_PARAMS = 1000, ERROR_NOT_INIT = 1001, ERROR_AUTH_FAILED = 2000,
       ERROR_UNKNOWN = 10000 };
enum { REC_AUDIO = 0, REC_VIDEO = 1 };

typedef struct task {
    char id[256], path[1400], dir[1024];
    int interval, nthumbs;
    long long dur;
    long size;
    struct task *next;
} task;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER, log_mu = PTHREAD_MUTEX_INITIALIZER;
static char log_dir[1024];
static int log_level = 4, inited, test_env, audio_on, pip_fd = -1;
static jobject bridge_ref, rec_cb;
static struct { int w, h, fps, bitrate; } av;
static char rec_dir[1024], rec_url[1024], rec_token[1024], rec_stream[256];
static task *tasks;
static struct {
    task *t;
    FILE *f;
    int type, frames, next_thumb, yw, yh;
    long long t0;
    unsigned char *y;
} rec;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void mkdirs(const char *dir) {
    char p[1024];
    snprintf(p, sizeof p, "%s", dir);
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0755); *s = '/'; }
    mkdir(p, 0755);
}

static void lv_log(int sev, const char *tag, const char *fmt, ...) {
    if (sev < log_level || log_level >= 4 || !log_dir[0]) return;
    char path[1100], stamp[32], day[16];
    struct timespec ts;
    struct tm tm;
    clock_gettime(CLOCK_REALTIME, &ts);
    localtime_r(&ts.tv_sec, &tm);
    strftime(day, sizeof day, "%Y%m%d", &tm);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);
    pthread_mutex_lock(&log_mu);
    mkdirs(log_dir);
    snprintf(path, sizeof path, "%s/linkv_%s.log", log_dir, day);
    FILE *f = fopen(path, "a");
    if (f) {
        va_list ap;
        va_start(ap, fmt);
        fprintf(f, "%s.%03ld %c %s: ", stamp, ts.tv_nsec / 1000000, "VIWEN"[sev < 0 || sev > 4 ? 2 : sev], tag);
        vfprintf(f, fmt, ap);
        fputc('\n', f);
        va_end(ap);
        fclose(f);
    }
    pthread_mutex_unlock(&log_mu);
}
#define LOG(...) lv_log(1, "linkv", __VA_ARGS__)

static void jcopy(JNIEnv *env, jstring s, char *out, size_t n) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void thumb_path(char *out, size_t n, const char *dir, const char *id, int k) {
    snprintf(out, n, "%s/%s_%d.pgm", dir, id, k);
}

/* Grey thumbnail from the last frame's Y plane (0x0 when no frame came). */
static void write_thumb(int k) {
    char p[1400];
    thumb_path(p, sizeof p, rec.t->dir, rec.t->id, k);
    FILE *f = fopen(p, "wb");
    if (!f) return;
    fprintf(f, "P5\n%d %d\n255\n", rec.yw, rec.yh);
    if (rec.y) fwrite(rec.y, 1, (size_t) rec.yw * rec.yh, f);
    fclose(f);
    rec.t->nthumbs = k;
}

static void call_cb(JNIEnv *env, jobject cb, const char *name, const char *sig, ...) {
    if (!cb) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), name, sig);
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, cb, m, ap);
    va_end(ap);
}

/* onRecordFinish(code, duration ms, size, task id, file, thumbnails k = first..last at (k*interval - offset) s). */
static void finish(JNIEnv *env, jobject cb, int code, long long dur, long size, const char *id, const char *path,
                   const task *src, int first, int last, int offset) {
    jclass cls = (*env)->FindClass(env, "com/lanvitor/rtc/entity/LVThumbnailImage");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    int n = last >= first ? last - first + 1 : 0;
    jobjectArray arr = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        char p[1400];
        thumb_path(p, sizeof p, src->dir, src->id, first + i);
        jobject img = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, p), (first + i) * src->interval - offset);
        (*env)->SetObjectArrayElement(env, arr, i, img);
    }
    LOG("record finish: code=%d task=%s duration=%lldms size=%ld thumbnails=%d file=%s", code, id, dur, size, n, path);
    call_cb(env, cb, "onRecordFinish", "(IIJLjava/lang/String;Ljava/lang/String;[Lcom/lanvitor/rtc/entity/LVThumbnailImage;)V",
            code, (jint) dur, (jlong) size, (*env)->NewStringUTF(env, id), (*env)->NewStringUTF(env, path), arr);
}

static jobject cb_ref(JNIEnv *env) {
    pthread_mutex_lock(&mu);
    jobject cb = rec_cb ? (*env)->NewLocalRef(env, rec_cb) : NULL;
    pthread_mutex_unlock(&mu);
    return cb;
}

static void delete_files(task *t) {
    char p[1400];
    unlink(t->path);
    for (int k = 1; k <= t->nthumbs; k++) {
        thumb_path(p, sizeof p, t->dir, t->id, k);
        unlink(p);
    }
}

static void drop_recording(void) {
    if (!rec.t) return;
    fclose(rec.f);
    delete_files(rec.t);
    free(rec.t);
    free(rec.y);
    memset(&rec, 0, sizeof rec);
}

JNIEXPORT void JNICALL J(NCMRtcInit)(JNIEnv *env, jclass c) {
    memset(&rec, 0, sizeof rec);
}

JNIEXPORT void JNICALL J(NCMRtcSetCMRtcLogLevel)(JNIEnv *env, jobject o, jint level, jstring dir) {
    pthread_mutex_lock(&log_mu);
    log_level = level;
    jcopy(env, dir, log_dir, sizeof log_dir);
    pthread_mutex_unlock(&log_mu);
    LOG("log level %d, dir %s", level, log_dir);
}

JNIEXPORT void JNICALL Java_com_lanvitor_rtc_internal_src_Logging_nativeLog(JNIEnv *env, jclass c, jint sev,
                                                                         jstring tag, jstring msg) {
    char t[128], m[4096];
    jcopy(env, tag, t, sizeof t);
    jcopy(env, msg, m, sizeof m);
    lv_log(sev, t, "%s", m);
}

/* A new native context: whatever the previous one held is dropped. */
JNIEXPORT void JNICALL J(NCMRtcSetup)(JNIEnv *env, jobject o, jobject ref, jobject ctx) {
    pthread_mutex_lock(&mu);
    if (bridge_ref) (*env)->DeleteGlobalRef(env, bridge_ref);
    if (rec_cb) (*env)->DeleteGlobalRef(env, rec_cb);
    bridge_ref = (*env)->NewGlobalRef(env, ref);
    rec_cb = NULL;
    drop_recording();
    while (tasks) { task *n = tasks->next; free(tasks); tasks = n; }
    if (pip_fd >= 0) close(pip_fd);
    pip_fd = -1;
    audio_on = 0;
    memset(&av, 0, sizeof av);
    rec_dir[0] = rec_url[0] = rec_token[0] = rec_stream[0] = 0;
    inited = 1;
    pthread_mutex_unlock(&mu);
    LOG("setup, version %s, test env %d", VERSION, test_env);
}

JNIEXPORT jstring JNICALL J(NCMLogUploadUrl)(JNIEnv *env, jclass c) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "linkv.log_upload_url"));
}

JNIEXPORT jstring JNICALL J(NCMRtcGetVersionName)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL J(NCMRtcUseTestEnv)(JNIEnv *env, jclass c, jboolean on) {
    test_env = on;
    LOG("use test env %d", on);
}

/* Licence check: no licence is held for any app, so every request is refused. */
JNIEXPORT jint JNICALL J(NCMRtcAuth)(JNIEnv *env, jobject o, jstring appId, jstring appKey, jstring extra) {
    char id[256], key[256];
    jcopy(env, appId, id, sizeof id);
    jcopy(env, appKey, key, sizeof key);
    int code = !inited ? ERROR_NOT_INIT : (!id[0] || !key[0]) ? ERROR_PARAMS : ERROR_AUTH_FAILED;
    LOG("auth app %s refused: %d", id, code);
    return code;
}

JNIEXPORT void JNICALL J(NCMRtcSetAVConfig)(JNIEnv *env, jobject o, jobject cfg) {
    jclass c = (*env)->GetObjectClass(env, cfg);
#define F(n) (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, c, n, "I"))
    pthread_mutex_lock(&mu);
    av.w = F("videoEncodeWidth");
    av.h = F("videoEncodeHeight");
    av.fps = F("videoFrameRate");
    av.bitrate = F("videoTargetBitrate");
    pthread_mutex_unlock(&mu);
#undef F
    LOG("av config %dx%d %dfps %dbps", av.w, av.h, av.fps, av.bitrate);
}

static jint set_audio(int on) {
    pthread_mutex_lock(&mu);
    int code = !inited ? ERROR_NOT_INIT : audio_on == on ? ERROR_INVALID : SUCCESS;
    if (code == SUCCESS) audio_on = on;
    pthread_mutex_unlock(&mu);
    LOG("audio recording %s: %d", on ? "start" : "stop", code);
    return code;
}

JNIEXPORT jint JNICALL J(NCMStartAudioRecording)(JNIEnv *env, jclass c) { return set_audio(1); }
JNIEXPORT jint JNICALL J(NCMStopAudioRecording)(JNIEnv *env, jclass c) { return set_audio(0); }

JNIEXPORT void JNICALL J(NCMSetRecordConfig)(JNIEnv *env, jclass c, jstring dir, jstring url, jstring token,
                                            jstring stream, jobject cb) {
    pthread_mutex_lock(&mu);
    jcopy(env, dir, rec_dir, sizeof rec_dir);
    jcopy(env, url, rec_url, sizeof rec_url);
    jcopy(env, token, rec_token, sizeof rec_token);
    jcopy(env, stream, rec_stream, sizeof rec_stream);
    if (rec_cb) (*env)->DeleteGlobalRef(env, rec_cb);
    rec_cb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    pthread_mutex_unlock(&mu);
    LOG("record config: dir %s, presign %s, stream %s, token %zu chars", rec_dir, rec_url, rec_stream, strlen(rec_token));
}

JNIEXPORT jint JNICALL J(NCMStartRecorder__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2IIZ)(
        JNIEnv *env, jclass c, jstring id, jstring vpfx, jstring ipfx, jint interval, jint type, jboolean isQ) {
    char v[512], im[512], tid[256];
    jcopy(env, id, tid, sizeof tid);
    jcopy(env, vpfx, v, sizeof v);
    jcopy(env, ipfx, im, sizeof im);
    pthread_mutex_lock(&mu);
    int code = rec.t ? ERROR_INVALID : !rec_dir[0] ? ERROR_NOT_INIT : id ? SUCCESS : ERROR_PARAMS;
    if (code == SUCCESS) {
        task *t = calloc(1, sizeof *t);
        snprintf(t->id, sizeof t->id, "%s", tid);
        snprintf(t->dir, sizeof t->dir, "%s", rec_dir);
        snprintf(t->path, sizeof t->path, "%s/%s.lvr", rec_dir, t->id);
        t->interval = interval;
        mkdirs(rec_dir);
        rec.f = fopen(t->path, "wb");
        if (!rec.f) {
            free(t);
            code = ERROR_UNKNOWN;
        } else {
            fprintf(rec.f, "LVR1 id=%s video_pfx=%s image_pfx=%s interval=%d type=%d android_q=%d width=%d height=%d "
                    "fps=%d bitrate=%d audio=%d stream=%s\n", t->id, v, im, interval, type, isQ, av.w, av.h, av.fps,
                    av.bitrate, audio_on && type != REC_VIDEO, rec_stream);
            rec.t = t;
            rec.type = type;
            rec.t0 = now_ms();
            rec.next_thumb = 1;
        }
    }
    pthread_mutex_unlock(&mu);
    LOG("start recorder %s: %d", tid, code);
    return code;
}

JNIEXPORT jint JNICALL J(NCMStopRecorder__)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    task *t = rec.t;
    if (!t) {
        pthread_mutex_unlock(&mu);
        LOG("stop recorder: nothing recording");
        return ERROR_INVALID;
    }
    t->dur = now_ms() - rec.t0;
    int n = t->interval > 0 ? (int) (t->dur / (t->interval * 1000LL)) : 0;
    for (int k = rec.next_thumb; k <= n; k++) write_thumb(k);
    fclose(rec.f);
    struct stat st;
    t->size = stat(t->path, &st) == 0 ? (long) st.st_size : 0;
    free(rec.y);
    memset(&rec, 0, sizeof rec);
    t->next = tasks;
    tasks = t;
    pthread_mutex_unlock(&mu);
    jobject cb = cb_ref(env);
    finish(env, cb, SUCCESS, t->dur, t->size, t->id, t->path, t, 1, n, 0);
    return SUCCESS;
}

static task *find_task(const char *id, task ***link) {
    for (task **p = &tasks; *p; p = &(*p)->next)
        if (!strcmp((*p)->id, id)) { if (link) *link = p; return *p; }
    return NULL;
}

JNIEXPORT void JNICALL J(NCMRemoveTask)(JNIEnv *env, jclass c, jstring jid) {
    char id[256];
    jcopy(env, jid, id, sizeof id);
    task **link, *t;
    pthread_mutex_lock(&mu);
    int found = 1;
    if (rec.t && !strcmp(rec.t->id, id)) drop_recording();
    else if ((t = find_task(id, &link))) { delete_files(t); *link = t->next; free(t); }
    else found = 0;
    pthread_mutex_unlock(&mu);
    LOG("remove task %s: %s", id, found ? "removed" : "no such task");
}

static void copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
    char buf[8192];
    size_t n;
    while (out && (n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
    if (in) fclose(in);
    if (out) fclose(out);
}

/* A clip [start, end) s of a held task becomes a new task "<id>_<start>_<end>", reported like a recording. */
JNIEXPORT void JNICALL J(NCMGetClipVideo)(JNIEnv *env, jclass c, jint start, jint end, jstring jid) {
    char id[256];
    jcopy(env, jid, id, sizeof id);
    jobject cb = cb_ref(env);
    pthread_mutex_lock(&mu);
    task *src = find_task(id, NULL);
    FILE *in = src && start >= 0 && end > start ? fopen(src->path, "rb") : NULL;
    if (!in) {
        pthread_mutex_unlock(&mu);
        task none = {0};
        finish(env, cb, ERROR_PARAMS, 0, 0, id, "", &none, 1, 0, 0);
        return;
    }
    task *t = calloc(1, sizeof *t);
    snprintf(t->id, sizeof t->id, "%s_%d_%d", id, start, end);
    snprintf(t->dir, sizeof t->dir, "%s", src->dir);
    snprintf(t->path, sizeof t->path, "%s/%s.lvr", src->dir, t->id);
    FILE *out = fopen(t->path, "wb");
    char line[4096];
    if (out && fgets(line, sizeof line, in)) fputs(line, out);
    long long rel, ts;
    int hdr[3];
    char kind;
    while (out && fread(&kind, 1, 1, in) == 1 && fread(&rel, 8, 1, in) == 1 && fread(&ts, 8, 1, in) == 1 &&
           fread(hdr, 4, 3, in) == 3) {
        unsigned char *buf = malloc(hdr[2]);
        if (fread(buf, 1, hdr[2], in) == (size_t) hdr[2] && rel >= start * 1000LL && rel < end * 1000LL) {
            long long r = rel - start * 1000LL;
            fwrite(&kind, 1, 1, out), fwrite(&r, 8, 1, out), fwrite(&ts, 8, 1, out), fwrite(hdr, 4, 3, out);
            fwrite(buf, 1, hdr[2], out);
        }
        free(buf);
    }
    fclose(in);
    if (out) fclose(out);
    struct stat st;
    t->size = stat(t->path, &st) == 0 ? (long) st.st_size : 0;
    long long stop = src->dur < end * 1000LL ? src->dur : end * 1000LL;
    t->dur = stop > start * 1000LL ? stop - start * 1000LL : 0;
    t->next = tasks;
    tasks = t;
    int first = src->interval > 0 ? (start + src->interval - 1) / src->interval : 1;
    if (first < 1) first = 1;
    t->interval = src->interval;
    for (int k = first; k <= src->nthumbs && k * src->interval < end; k++) {
        char a[1400], b[1400];
        thumb_path(a, sizeof a, src->dir, src->id, k);
        thumb_path(b, sizeof b, t->dir, t->id, ++t->nthumbs);
        copy_file(a, b);
    }
    task s = *t;
    pthread_mutex_unlock(&mu);
    finish(env, cb, SUCCESS, s.dur, s.size, s.id, s.path, &s, 1, s.nthumbs, start - (first - 1) * s.interval);
}

/* Nearest-sample copy of one plane, turned upright by rot degrees clockwise, into dw x dh. */
static void scale_plane(const unsigned char *s, int sw, int sh, int stride, unsigned char *d, int dw, int dh, int rot) {
    int uw = rot % 180 ? sh : sw, uh = rot % 180 ? sw : sh;
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            int ux = x * uw / dw, uy = y * uh / dh, sx, sy;
            switch (rot) {
                case 90: sx = uy; sy = sh - 1 - ux; break;
                case 180: sx = sw - 1 - ux; sy = sh - 1 - uy; break;
                case 270: sx = sw - 1 - uy; sy = ux; break;
                default: sx = ux; sy = uy;
            }
            d[y * dw + x] = s[sy * stride + sx];
        }
}

/* Appends one frame (given as planes) to the running recorder; returns the frames recorded so far. */
static jint add_frame(const unsigned char *pl[3], const int st[3], int w, int h, int dw, int dh, int rot, long long ts) {
    pthread_mutex_lock(&mu);
    if (!rec.t || rec.type == REC_AUDIO) {
        pthread_mutex_unlock(&mu);
        return 0;
    }
    if (dw <= 0 || dh <= 0) dw = rot % 180 ? h : w, dh = rot % 180 ? w : h;
    int cw = (dw + 1) / 2, ch = (dh + 1) / 2, len = dw * dh + 2 * cw * ch;
    unsigned char *out = malloc(len);
    scale_plane(pl[0], w, h, st[0], out, dw, dh, rot);
    scale_plane(pl[1], (w + 1) / 2, (h + 1) / 2, st[1], out + dw * dh, cw, ch, rot);
    scale_plane(pl[2], (w + 1) / 2, (h + 1) / 2, st[2], out + dw * dh + cw * ch, cw, ch, rot);
    long long rel = now_ms() - rec.t0;
    int hdr[3] = {dw, dh, len};
    fputc('V', rec.f), fwrite(&rel, 8, 1, rec.f), fwrite(&ts, 8, 1, rec.f), fwrite(hdr, 4, 3, rec.f);
    fwrite(out, 1, len, rec.f);
    free(rec.y);
    rec.y = out, rec.yw = dw, rec.yh = dh;
    while (rec.t->interval > 0 && rel >= rec.next_thumb * rec.t->interval * 1000LL) write_thumb(rec.next_thumb++);
    jint n = ++rec.frames;
    pthread_mutex_unlock(&mu);
    return n;
}

JNIEXPORT jint JNICALL J(NCMRtcOnI420FrameCaptured)(JNIEnv *env, jobject o, jint rot, jlong ts, jint w, jint h,
                                                   jint ew, jint eh, jobject buf, jstring extra) {
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
    jbyteArray arr = NULL;
    if (!p) {
        arr = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buf), "array", "()[B"));
        if ((*env)->ExceptionCheck(env) || !arr) { (*env)->ExceptionClear(env); return 0; }
        p = (unsigned char *) (*env)->GetByteArrayElements(env, arr, NULL);
    }
    int cw = (w + 1) / 2;
    const unsigned char *pl[3] = {p, p + w * h, p + w * h + cw * ((h + 1) / 2)};
    const int st[3] = {w, cw, cw};
    jint n = add_frame(pl, st, w, h, ew, eh, ((rot % 360) + 360) % 360, ts);
    if (arr) (*env)->ReleaseByteArrayElements(env, arr, (jbyte *) p, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL J(NCMRtcOnTextureFrameCaptured)(JNIEnv *env, jobject o, jint rot, jlong ts, jobject buffer,
                                                      jstring extra) {
    pthread_mutex_lock(&mu);
    int recording = rec.t && rec.type != REC_AUDIO;
    pthread_mutex_unlock(&mu);
    if (!recording) return 0;
    jclass bc = (*env)->GetObjectClass(env, buffer);
    jobject i420 = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bc, "toI420",
            "()Lcom/lanvitor/rtc/internal/src/VideoFrame$I420Buffer;"));
    if ((*env)->ExceptionCheck(env)) return 0;
    jclass ic = (*env)->GetObjectClass(env, i420);
    const char *data[3] = {"getDataY", "getDataU", "getDataV"}, *stride[3] = {"getStrideY", "getStrideU", "getStrideV"};
    const unsigned char *pl[3];
    int st[3];
    for (int i = 0; i < 3; i++) {
        pl[i] = (*env)->GetDirectBufferAddress(env, (*env)->CallObjectMethod(env, i420,
                (*env)->GetMethodID(env, ic, data[i], "()Ljava/nio/ByteBuffer;")));
        st[i] = (*env)->CallIntMethod(env, i420, (*env)->GetMethodID(env, ic, stride[i], "()I"));
    }
    int w = (*env)->CallIntMethod(env, i420, (*env)->GetMethodID(env, ic, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, i420, (*env)->GetMethodID(env, ic, "getHeight", "()I"));
    jint n = add_frame(pl, st, w, h, w, h, ((rot % 360) + 360) % 360, ts);
    (*env)->CallVoidMethod(env, i420, (*env)->GetMethodID(env, ic, "release", "()V"));
    return n;
}

/* Picture-in-picture client over a local (unix) socket at path. Codes: 0 connected, 1 failed, 2 stopped. */
JNIEXPORT jint JNICALL J(NCMStartPictureInPictureClient)(JNIEnv *env, jclass c, jstring jpath) {
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    jcopy(env, jpath, addr.sun_path, sizeof addr.sun_path);
    int fd = socket(AF_UNIX, SOCK_STREAM, 0), code = 0;
    if (fd < 0 || connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
        if (fd >= 0) close(fd);
        fd = -1, code = 1;
    }
    pthread_mutex_lock(&mu);
    if (pip_fd >= 0) close(pip_fd);
    pip_fd = fd;
    pthread_mutex_unlock(&mu);
    LOG("picture client %s: %d", addr.sun_path, code);
    jobject cb = cb_ref(env);
    call_cb(env, cb, "didReceivePictureInPictureException", "(I)V", code);
    return code;
}

JNIEXPORT void JNICALL J(NCMStopPictureInPictureClient)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    int fd = pip_fd;
    pip_fd = -1;
    pthread_mutex_unlock(&mu);
    if (fd < 0) return;
    close(fd);
    LOG("picture client stopped");
    jobject cb = cb_ref(env);
    call_cb(env, cb, "didReceivePictureInPictureException", "(I)V", 2);
}
