/*
 * h264util: the native methods of cattura.utils.h264.H264Util, reading and freeing the encoded-frame
 * buffers of h264util.h. p_nalus and p_nal_payload are addresses of the encoded bytes; p_nal is
 * the address of one NAL unit, bare or starting with its Annex B start code or 4-byte length prefix.
 */
#include "natives.h"
#include "h264util.h"

#define PAYLOAD_PRINT_MAX_BYTES 256

/* Names as in H264Util.NAL.TYPE and H264Util.NAL.PRIORITY */
static const char *nal_type_name(int type) {
    static const char *names[] = { "UNKNOWN", "SLICE", "SLICE_DPA", "SLICE_DPB", "SLICE_DPC", "SLICE_IDR",
                                   "SEI", "SPS", "PPS", "AUD" };
    if (type >= 0 && type < (int) (sizeof(names) / sizeof(names[0]))) return names[type];
    return type == 12 ? "FILLER" : "OTHER";
}

static const char *nal_priority_name(int ref_idc) {
    static const char *names[] = { "DISPOSABLE", "LOW", "HIGH", "HIGHEST" };
    return names[ref_idc & 3];
}

static h264_buffer_t *buffer_or_warn(JNIEnv *env, jlong p, jobject logger, const char *what) {
    h264_buffer_t *buffer = h264_buffer_of(p);
    if (buffer == NULL) jlog(env, logger, JLOG_WARNING, "%s: no buffer (null address)", what);
    return buffer;
}

JNIEXPORT jlong JNICALL Java_cattura_utils_h264_H264Util_nalus_1dts(JNIEnv *env, jclass cls, jlong p_nalus, jobject logger) {
    h264_buffer_t *buffer = buffer_or_warn(env, p_nalus, logger, "nalus_dts");
    return buffer == NULL ? 0 : buffer->dts;
}

JNIEXPORT jlong JNICALL Java_cattura_utils_h264_H264Util_nalu_1payload_1dts(JNIEnv *env, jclass cls, jlong p_nal_payload, jobject logger) {
    h264_buffer_t *buffer = buffer_or_warn(env, p_nal_payload, logger, "nalu_payload_dts");
    return buffer == NULL ? 0 : buffer->dts;
}

JNIEXPORT jint JNICALL Java_cattura_utils_h264_H264Util_nalus_1total_1length(JNIEnv *env, jclass cls, jlong p_nalus, jobject logger) {
    h264_buffer_t *buffer = buffer_or_warn(env, p_nalus, logger, "nalus_total_length");
    return buffer == NULL ? 0 : buffer->length;
}

JNIEXPORT jint JNICALL Java_cattura_utils_h264_H264Util_nalu_1payload_1length(JNIEnv *env, jclass cls, jlong p_nal_payload, jobject logger) {
    h264_buffer_t *buffer = buffer_or_warn(env, p_nal_payload, logger, "nalu_payload_length");
    return buffer == NULL ? 0 : buffer->length;
}

JNIEXPORT void JNICALL Java_cattura_utils_h264_H264Util_pprint_1NALU(JNIEnv *env, jclass cls, jlong p_nal, jint bytes_to_print, jobject logger) {
    const uint8_t *nal = (const uint8_t *) (intptr_t) p_nal;
    if (nal == NULL) {
        jlog(env, logger, JLOG_WARNING, "pprint_NALU: no NAL unit (null address)");
        return;
    }
    /* A NAL header byte is never 0, so a leading 0 starts a start code or else a 4-byte length prefix. */
    int header = nal[0] != 0 ? 0 : (nal[1] == 0 && nal[2] == 1) ? 3 : 4;
    char title[128];
    snprintf(title, sizeof(title), "NALU %s (%d), priority %s, first %d bytes:", nal_type_name(nal[header] & 0x1f),
             nal[header] & 0x1f, nal_priority_name(nal[header] >> 5), bytes_to_print > 0 ? bytes_to_print : 0);
    jlog_hex(env, logger, JLOG_INFO, title, nal, bytes_to_print > 0 ? (size_t) bytes_to_print : 0);
}

JNIEXPORT void JNICALL Java_cattura_utils_h264_H264Util_pprint_1NALUS(JNIEnv *env, jclass cls, jlong p_nalus, jobject logger) {
    h264_buffer_t *buffer = buffer_or_warn(env, p_nalus, logger, "pprint_NALUS");
    if (buffer == NULL) return;
    jlog(env, logger, JLOG_INFO, "NALUS: %d NAL units, %d bytes, pts %lld, dts %lld%s", buffer->nal_count,
         buffer->length, (long long) buffer->pts, (long long) buffer->dts, buffer->keyframe ? ", keyframe" : "");
    for (int i = 0; buffer->nals != NULL && i < buffer->nal_count; i++) {
        const h264_nal_info_t *nal = &buffer->nals[i];
        jlog(env, logger, JLOG_INFO, "  NALU %d: %s (%d), priority %s, %d bytes at %d", i, nal_type_name(nal->type),
             nal->type, nal_priority_name(nal->ref_idc), nal->size, nal->offset);
    }
}

JNIEXPORT void JNICALL Java_cattura_utils_h264_H264Util_pprint_1NALU_1payload(JNIEnv *env, jclass cls, jlong p_nal, jobject logger) {
    h264_buffer_t *buffer = buffer_or_warn(env, p_nal, logger, "pprint_NALU_payload");
    if (buffer == NULL) return;
    char title[160];
    int shown = buffer->length < PAYLOAD_PRINT_MAX_BYTES ? buffer->length : PAYLOAD_PRINT_MAX_BYTES;
    snprintf(title, sizeof(title), "NALU payload: %d bytes, pts %lld, dts %lld%s%s", buffer->length,
             (long long) buffer->pts, (long long) buffer->dts, buffer->keyframe ? ", keyframe" : "",
             shown < buffer->length ? ", first bytes:" : ":");
    jlog_hex(env, logger, JLOG_INFO, title, h264_buffer_data(buffer), (size_t) shown);
}

JNIEXPORT void JNICALL Java_cattura_utils_h264_H264Util_free_1NALUS(JNIEnv *env, jclass cls, jlong p_nalus) {
    free(h264_buffer_of(p_nalus));
}

JNIEXPORT void JNICALL Java_cattura_utils_h264_H264Util_free_1NALU_1payload(JNIEnv *env, jclass cls, jlong p_nalu) {
    free(h264_buffer_of(p_nalu));
}
