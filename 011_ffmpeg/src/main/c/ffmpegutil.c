/*
 * ffmpegutil: the native methods of cattura.utils.ffmpeg.FFMPEGUtil, over the system's FFmpeg
 * (libavcodec, libavutil). Pixel formats are FFmpeg's AVPixelFormat values; packets are AVPacket
 * addresses.
 */
#include <pthread.h>
#include <libavcodec/avcodec.h>
#include <libavutil/log.h>
#include <libavutil/pixdesc.h>
#include "natives.h"

static JavaVM *_vm = NULL;
static jobject _logger = NULL;
static pthread_mutex_t _loggerLock = PTHREAD_MUTEX_INITIALIZER;

static const char *java_level(int level) {
    return level <= AV_LOG_ERROR ? JLOG_SEVERE
         : level <= AV_LOG_WARNING ? JLOG_WARNING
         : level <= AV_LOG_INFO ? JLOG_INFO
         : level <= AV_LOG_VERBOSE ? JLOG_FINE
         : level <= AV_LOG_DEBUG ? JLOG_FINER : JLOG_FINEST;
}

/* Hands each line FFmpeg logs to the Java logger, from whichever thread logs it. */
static void log_callback(void *avcl, int level, const char *fmt, va_list args) {
    static int printPrefix = 1;
    char line[1024];
    if (level > av_log_get_level()) return;
    pthread_mutex_lock(&_loggerLock);
    av_log_format_line2(avcl, level, fmt, args, line, sizeof(line), &printPrefix);
    size_t n = strlen(line);
    while (n > 0 && line[n - 1] == '\n') line[--n] = '\0';
    if (_logger != NULL && n > 0) jlog_vm_str(_vm, _logger, java_level(level), line);
    pthread_mutex_unlock(&_loggerLock);
}

/* A null logger gives FFmpeg back its own logging to stderr. */
JNIEXPORT void JNICALL Java_cattura_utils_ffmpeg_FFMPEGUtil_av_1set_1logger(JNIEnv *env, jclass cls, jobject logger) {
    pthread_mutex_lock(&_loggerLock);
    (*env)->GetJavaVM(env, &_vm);
    if (_logger != NULL) (*env)->DeleteGlobalRef(env, _logger);
    _logger = logger == NULL ? NULL : (*env)->NewGlobalRef(env, logger);
    pthread_mutex_unlock(&_loggerLock);
    av_log_set_callback(logger == NULL ? av_log_default_callback : log_callback);
}

/* Negative (an AVERROR) for an unknown format. */
JNIEXPORT jint JNICALL Java_cattura_utils_ffmpeg_FFMPEGUtil_avfmt2_1num_1planes(JNIEnv *env, jclass cls, jint ffmpegPixelFormat) {
    return av_pix_fmt_count_planes((enum AVPixelFormat) ffmpegPixelFormat);
}

/*
 * Gives the packet a buffer of its own of size bytes (releasing the one it had) and, when
 * nativeBufferPtr is not 0, copies size bytes from there into it. 0 on success, else an AVERROR.
 */
JNIEXPORT jint JNICALL Java_cattura_utils_ffmpeg_FFMPEGUtil_ff_1alloc_1packet(JNIEnv *env, jclass cls, jlong ffmpegAVPacket, jlong nativeBufferPtr, jint size) {
    AVPacket *packet = (AVPacket *) (intptr_t) ffmpegAVPacket;
    if (packet == NULL || size < 0) return AVERROR(EINVAL);
    av_packet_unref(packet);
    int ret = av_new_packet(packet, size);
    if (ret < 0) return ret;
    if (nativeBufferPtr != 0) memcpy(packet->data, (const void *) (intptr_t) nativeBufferPtr, (size_t) size);
    return 0;
}

JNIEXPORT jlong JNICALL Java_cattura_utils_ffmpeg_FFMPEGUtil_malloc_1avpacket(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) av_packet_alloc();
}

JNIEXPORT void JNICALL Java_cattura_utils_ffmpeg_FFMPEGUtil_free_1avpacket(JNIEnv *env, jclass cls, jlong ffmpegAVPacketPtr) {
    AVPacket *packet = (AVPacket *) (intptr_t) ffmpegAVPacketPtr;
    av_packet_free(&packet);
}
