/*
 * Stand-in for liblinkv, the native media engine behind com.lanvitor.rtc (the real one cannot be had).
 * Plain C over JNI, holding only the functions the app's jobs reach. It keeps the settings it is given
 * (log level, AV config, record config) and answers from them. Auth is a licence check that always
 * refuses, and the media work the licence guards (the recorder, audio recording, clips, the
 * picture-in-picture client, frames taken in) answers ERROR_NOT_AUTH while no auth has succeeded, so
 * this stand-in holds none of that work. Log calls append to <log dir>/linkv_<yyyymmdd>.log.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define J(n) Java_com_lanvitor_rtc_internal_jnibridge_LVJNIBridge_##n
#define VERSION "1.0.0-linkv-standin"
enum { SUCCESS = 0, ERROR_INVALID = -1, ERROR_PARAMS = 1000, ERROR_NOT_INIT = 1001, ERROR_NOT_AUTH = 1002,
       ERROR_AUTH_FAILED = 2000, ERROR_UNKNOWN = 10000 };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER, log_mu = PTHREAD_MUTEX_INITIALIZER;
static char log_dir[1024];
static int log_level = 4, inited, authed, test_env;
static jobject bridge_ref, rec_cb;
static struct { int w, h, fps, bitrate; } av;
static char rec_dir[1024], rec_url[1024], rec_token[1024], rec_stream[256];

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

static void call_cb(JNIEnv *env, jobject cb, const char *name, const char *sig, ...) {
    if (!cb) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), name, sig);
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, cb, m, ap);
    va_end(ap);
}

static jobject cb_ref(JNIEnv *env) {
    pthread_mutex_lock(&mu);
    jobject cb = rec_cb ? (*env)->NewLocalRef(env, rec_cb) : NULL;
    pthread_mutex_unlock(&mu);
    return cb;
}

/* The media work behind the licence: ERROR_NOT_INIT before setup, ERROR_NOT_AUTH while no auth has succeeded.
 * None ever succeeds here, and the stand-in holds no licensed engine: past the check it answers ERROR_UNKNOWN. */
static int licensed(void) {
    pthread_mutex_lock(&mu);
    int code = !inited ? ERROR_NOT_INIT : !authed ? ERROR_NOT_AUTH : ERROR_UNKNOWN;
    pthread_mutex_unlock(&mu);
    return code;
}

/* Called once when the library loads; all state is set up per context by NCMRtcSetup. */
JNIEXPORT void JNICALL J(NCMRtcInit)(JNIEnv *env, jclass c) {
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
    authed = 0;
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
    pthread_mutex_lock(&mu);
    int code = !inited ? ERROR_NOT_INIT : (!id[0] || !key[0]) ? ERROR_PARAMS : ERROR_AUTH_FAILED;
    authed = code == SUCCESS;
    pthread_mutex_unlock(&mu);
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

JNIEXPORT jint JNICALL J(NCMStartAudioRecording)(JNIEnv *env, jclass c) {
    int code = licensed();
    LOG("audio recording start: %d", code);
    return code;
}

/* No audio recording ever started, so there is none to stop. */
JNIEXPORT jint JNICALL J(NCMStopAudioRecording)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    int code = !inited ? ERROR_NOT_INIT : ERROR_INVALID;
    pthread_mutex_unlock(&mu);
    LOG("audio recording stop: %d", code);
    return code;
}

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
    char tid[256];
    jcopy(env, id, tid, sizeof tid);
    int code = licensed();
    LOG("start recorder %s: %d", tid, code);
    return code;
}

/* No recorder ever started, so there is none to stop and no task to remove. */
JNIEXPORT jint JNICALL J(NCMStopRecorder__)(JNIEnv *env, jclass c) {
    LOG("stop recorder: nothing recording");
    return ERROR_INVALID;
}

JNIEXPORT void JNICALL J(NCMRemoveTask)(JNIEnv *env, jclass c, jstring jid) {
    char id[256];
    jcopy(env, jid, id, sizeof id);
    LOG("remove task %s: no such task", id);
}

/* The clip is reported as a recording is: onRecordFinish(code, duration ms, size, task id, file, thumbnails). */
JNIEXPORT void JNICALL J(NCMGetClipVideo)(JNIEnv *env, jclass c, jint start, jint end, jstring jid) {
    char id[256];
    jcopy(env, jid, id, sizeof id);
    int code = licensed();
    LOG("clip %s [%d, %d) s: %d", id, start, end, code);
    jclass img = (*env)->FindClass(env, "com/lanvitor/rtc/entity/LVThumbnailImage");
    call_cb(env, cb_ref(env), "onRecordFinish", "(IIJLjava/lang/String;Ljava/lang/String;[Lcom/lanvitor/rtc/entity/LVThumbnailImage;)V",
            code, 0, (jlong) 0, (*env)->NewStringUTF(env, id), (*env)->NewStringUTF(env, ""),
            (*env)->NewObjectArray(env, 0, img, NULL));
}

JNIEXPORT jint JNICALL J(NCMRtcOnI420FrameCaptured)(JNIEnv *env, jobject o, jint rot, jlong ts, jint w, jint h,
                                                   jint ew, jint eh, jobject buf, jstring extra) {
    return licensed();
}

JNIEXPORT jint JNICALL J(NCMRtcOnTextureFrameCaptured)(JNIEnv *env, jobject o, jint rot, jlong ts, jobject buffer,
                                                      jstring extra) {
    return licensed();
}

/* The picture-in-picture client reports its code through didReceivePictureInPictureException. */
JNIEXPORT jint JNICALL J(NCMStartPictureInPictureClient)(JNIEnv *env, jclass c, jstring jpath) {
    char path[1024];
    jcopy(env, jpath, path, sizeof path);
    int code = licensed();
    LOG("picture client %s: %d", path, code);
    call_cb(env, cb_ref(env), "didReceivePictureInPictureException", "(I)V", code);
    return code;
}

/* No picture client ever started, so there is none to stop. */
JNIEXPORT void JNICALL J(NCMStopPictureInPictureClient)(JNIEnv *env, jclass c) {
}
