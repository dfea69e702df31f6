/*
 * x264wrapper: the native methods of cattura.encoding.x264.X264Wrapper, over the system's libx264.
 *
 * open() returns the address of an encoder handle. encode() takes the address of one picture in
 * X264Params.csp (an X264Wrapper.COLORSPACE value), its planes one after another without padding
 * (I420: Y, U, V; NV12: Y, interleaved UV; I444: Y, U, V), or 0 to drain a frame the encoder still
 * delays. It returns 0 while the encoder gives nothing out, else the address of the encoded bytes
 * of one frame in the buffer layout of h264util.h (H264_NALUS with its table of NAL units, RAW
 * without), which H264Util reads and frees. stripNAL and strip leave out SEI units, dropFillerNAL
 * filler units.
 */
#include <stddef.h>
#include <stdint.h>
#include <x264.h>
#include <libavutil/pixfmt.h>
#include "natives.h"
#include "h264util.h"

/* X264Wrapper.COLORSPACE values */
#define JCSP_I420 1
#define JCSP_NV12 3
#define JCSP_I444 7

/* X264Wrapper.OUTPUT_TYPE ordinals */
#define OUTPUT_H264_NALUS 0

#define NAL_TYPE_FILLER 12

typedef struct wrapper {
    x264_t *encoder;
    x264_param_t param;
    JavaVM *vm;
    jobject logger;  /* global reference, or NULL */
    int stripHeaders;
    int stripNAL;
    int dropFillerNAL;
} wrapper_t;

/* Each X264Params getter and the x264_param_t field it sets; 'I' Integer, 'Z' Boolean, 'F' Float, 'J' Long. */
typedef struct param_field {
    const char *getter;
    char kind;
    size_t offset;
} param_field_t;

#define P(getter, kind, field) { getter, kind, offsetof(x264_param_t, field) }
static const param_field_t PARAM_FIELDS[] = {
    P("getNumCPU", 'I', cpu), P("getNumThreads", 'I', i_threads), P("getSlicedThreads", 'Z', b_sliced_threads),
    P("getDeterministic", 'Z', b_deterministic), P("getCpuIndependent", 'Z', b_cpu_independent),
    P("getSyncLookahead", 'I', i_sync_lookahead), P("getWidth", 'I', i_width), P("getHeight", 'I', i_height),
    P("getLevelIDC", 'I', i_level_idc), P("getFrameTotal", 'I', i_frame_total), P("getNalHRD", 'I', i_nal_hrd),
    P("getSarH", 'I', vui.i_sar_height), P("getSarW", 'I', vui.i_sar_width), P("getOverscan", 'I', vui.i_overscan),
    P("getVidFormat", 'I', vui.i_vidformat), P("getFullrange", 'Z', vui.b_fullrange),
    P("getColorprim", 'I', vui.i_colorprim), P("getTransfer", 'I', vui.i_transfer),
    P("getColmatrix", 'I', vui.i_colmatrix), P("getChromaLoc", 'I', vui.i_chroma_loc),
    P("getFrameReference", 'I', i_frame_reference), P("getDpbSize", 'I', i_dpb_size),
    P("getKeyintMax", 'I', i_keyint_max), P("getKeyintMin", 'I', i_keyint_min),
    P("getScenecutThreshold", 'I', i_scenecut_threshold), P("getIntraRefresh", 'Z', b_intra_refresh),
    P("getNumBFrame", 'I', i_bframe), P("getBFrameAdpative", 'I', i_bframe_adaptive),
    P("getBFrameBias", 'I', i_bframe_bias), P("getBFramePyramid", 'I', i_bframe_pyramid),
    P("getOpenGOP", 'Z', b_open_gop), P("getBluerayCompat", 'Z', b_bluray_compat),
    P("getDeblockingFilter", 'Z', b_deblocking_filter), P("getDeblockingFilterAlphac0", 'I', i_deblocking_filter_alphac0),
    P("getDeblockingFilterBeta", 'I', i_deblocking_filter_beta), P("getCabac", 'Z', b_cabac),
    P("getCabacInitIDC", 'I', i_cabac_init_idc), P("getInterlaced", 'Z', b_interlaced),
    P("getConstrainedIntra", 'Z', b_constrained_intra), P("getIntra", 'I', analyse.intra),
    P("getInter", 'I', analyse.inter), P("getTransform8x8", 'Z', analyse.b_transform_8x8),
    P("getWeightedPred", 'I', analyse.i_weighted_pred), P("getWeightedBipred", 'Z', analyse.b_weighted_bipred),
    P("getDirectedMvPred", 'I', analyse.i_direct_mv_pred), P("getChromaQPOffset", 'I', analyse.i_chroma_qp_offset),
    P("getMeMethod", 'I', analyse.i_me_method), P("getMeRange", 'I', analyse.i_me_range),
    P("getMvRange", 'I', analyse.i_mv_range), P("getMvRangeThread", 'I', analyse.i_mv_range_thread),
    P("getSubpelRefine", 'I', analyse.i_subpel_refine), P("getChromaMe", 'Z', analyse.b_chroma_me),
    P("getMixedReferences", 'Z', analyse.b_mixed_references), P("getTrellis", 'I', analyse.i_trellis),
    P("getFastPskip", 'Z', analyse.b_fast_pskip), P("getDctDecimate", 'Z', analyse.b_dct_decimate),
    P("getNoiseReduction", 'I', analyse.i_noise_reduction), P("getPsyRd", 'F', analyse.f_psy_rd),
    P("getPsyTrellis", 'F', analyse.f_psy_trellis), P("getPsy", 'Z', analyse.b_psy),
    P("getInterLumaDeadzone", 'I', analyse.i_luma_deadzone[0]), P("getIntraLumaDeadzone", 'I', analyse.i_luma_deadzone[1]),
    P("getPsnr", 'Z', analyse.b_psnr), P("getSsim", 'Z', analyse.b_ssim), P("getRcMethod", 'I', rc.i_rc_method),
    P("getQpConstant", 'I', rc.i_qp_constant), P("getQpMin", 'I', rc.i_qp_min), P("getQpMax", 'I', rc.i_qp_max),
    P("getQpStep", 'I', rc.i_qp_step), P("getBitrate", 'I', rc.i_bitrate), P("getRfConstant", 'F', rc.f_rf_constant),
    P("getRfConstantMax", 'F', rc.f_rf_constant_max), P("getRateTolerance", 'F', rc.f_rate_tolerance),
    P("getVbvMaxBitrate", 'I', rc.i_vbv_max_bitrate), P("getVbvBufferSize", 'I', rc.i_vbv_buffer_size),
    P("getVbvBufferInit", 'F', rc.f_vbv_buffer_init), P("getIpFactor", 'F', rc.f_ip_factor),
    P("getPbFactor", 'F', rc.f_pb_factor), P("getAqMode", 'I', rc.i_aq_mode), P("getAqStrength", 'F', rc.f_aq_strength),
    P("getMbTree", 'Z', rc.b_mb_tree), P("getLookahead", 'I', rc.i_lookahead), P("getQCompress", 'F', rc.f_qcompress),
    P("getQBlur", 'F', rc.f_qblur), P("getComplexityBlur", 'F', rc.f_complexity_blur),
    P("getLeft", 'I', crop_rect.i_left), P("getTop", 'I', crop_rect.i_top), P("getRight", 'I', crop_rect.i_right),
    P("getBottom", 'I', crop_rect.i_bottom), P("getFramePacking", 'I', i_frame_packing), P("getAud", 'Z', b_aud),
    P("getRepeatHeaders", 'Z', b_repeat_headers), P("getAnnexb", 'Z', b_annexb), P("getSpsId", 'I', i_sps_id),
    P("getVfrInput", 'Z', b_vfr_input), P("getPulldown", 'Z', b_pulldown), P("getFpsNum", 'J', i_fps_num),
    P("getFpsDen", 'J', i_fps_den), P("getTimebaseNum", 'J', i_timebase_num), P("getTimebaseDen", 'J', i_timebase_den),
    P("getTff", 'Z', b_tff), P("getPicStruct", 'Z', b_pic_struct), P("getFakeInterlaced", 'Z', b_fake_interlaced),
    P("getSliceMaxSize", 'I', i_slice_max_size), P("getSliceMaxMBS", 'I', i_slice_max_mbs),
    P("getSliceCount", 'I', i_slice_count),
    /* X264Params.Build155 */
    P("getLookaheadThreads", 'I', i_lookahead_threads), P("getBitDepth", 'I', i_bitdepth),
    P("getAvcIntraClass", 'I', i_avcintra_class), P("getMbInfo", 'Z', analyse.b_mb_info),
    P("getMbInfoUpdate", 'Z', analyse.b_mb_info_update), P("getFiller", 'Z', rc.b_filler),
    P("getAlternativeTransfer", 'I', i_alternative_transfer), P("getStitchable", 'Z', b_stitchable),
    P("getSliceMinMBS", 'I', i_slice_min_mbs), P("getSliceCountMax", 'I', i_slice_count_max),
};
#undef P

static void x264_log(void *priv, int level, const char *fmt, va_list args) {
    wrapper_t *wrapper = (wrapper_t *) priv;
    jlog_vm_va(wrapper->vm, wrapper->logger, level <= X264_LOG_ERROR ? JLOG_SEVERE
                                           : level == X264_LOG_WARNING ? JLOG_WARNING
                                           : level == X264_LOG_INFO ? JLOG_INFO : JLOG_FINE, fmt, args);
}

/* Calls a getter of obj returning an object; NULL (and no pending exception) when obj lacks it. */
static jobject call_getter(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jobject result = (*env)->CallObjectMethod(env, obj, method);
    return (*env)->ExceptionCheck(env) ? NULL : result;
}

static int call_boolean_getter(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()Z");
    (*env)->DeleteLocalRef(env, cls);
    jboolean result = (*env)->CallBooleanMethod(env, obj, method);
    return !(*env)->ExceptionCheck(env) && result == JNI_TRUE;
}

/* The value of a boxed Integer, Boolean, Float or Long. */
static jlong unbox_long(JNIEnv *env, jobject boxed, char kind) {
    jclass cls = (*env)->GetObjectClass(env, boxed);
    jmethodID method = (*env)->GetMethodID(env, cls, kind == 'Z' ? "booleanValue" : kind == 'J' ? "longValue" : "intValue",
                                           kind == 'Z' ? "()Z" : kind == 'J' ? "()J" : "()I");
    (*env)->DeleteLocalRef(env, cls);
    jlong result = kind == 'Z' ? (jlong) (*env)->CallBooleanMethod(env, boxed, method)
                 : kind == 'J' ? (*env)->CallLongMethod(env, boxed, method)
                 : (jlong) (*env)->CallIntMethod(env, boxed, method);
    return (*env)->ExceptionCheck(env) ? 0 : result;
}

static float unbox_float(JNIEnv *env, jobject boxed) {
    jclass cls = (*env)->GetObjectClass(env, boxed);
    jmethodID method = (*env)->GetMethodID(env, cls, "floatValue", "()F");
    (*env)->DeleteLocalRef(env, cls);
    jfloat result = (*env)->CallFloatMethod(env, boxed, method);
    return (*env)->ExceptionCheck(env) ? 0 : result;
}

/* A label of X264Config, NULL when unset or "none"; release with free. */
static char *config_label(JNIEnv *env, jobject config, const char *getter) {
    jstring label = (jstring) call_getter(env, config, getter, "()Ljava/lang/String;");
    if (label == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, label, NULL);
    char *copy = (chars[0] == '\0' || strcmp(chars, "none") == 0) ? NULL : strdup(chars);
    (*env)->ReleaseStringUTFChars(env, label, chars);
    (*env)->DeleteLocalRef(env, label);
    return copy;
}

/* Sets every field of params that is not null. */
static void read_params(JNIEnv *env, jobject params, x264_param_t *param) {
    for (size_t i = 0; i < sizeof(PARAM_FIELDS) / sizeof(PARAM_FIELDS[0]) && !(*env)->ExceptionCheck(env); i++) {
        const param_field_t *field = &PARAM_FIELDS[i];
        const char *sig = field->kind == 'Z' ? "()Ljava/lang/Boolean;" : field->kind == 'F' ? "()Ljava/lang/Float;"
                        : field->kind == 'J' ? "()Ljava/lang/Long;" : "()Ljava/lang/Integer;";
        jobject value = call_getter(env, params, field->getter, sig);
        if (value == NULL) continue;
        void *target = (char *) param + field->offset;
        if (field->kind == 'F') {
            *(float *) target = unbox_float(env, value);
        } else if (field->kind == 'J') {
            *(uint32_t *) target = (uint32_t) unbox_long(env, value, 'J');
        } else {
            *(int *) target = (int) unbox_long(env, value, field->kind);
        }
        (*env)->DeleteLocalRef(env, value);
    }
}

/* x264's colour space for an X264Wrapper.COLORSPACE value, X264_CSP_NONE for another. */
static int x264_csp(int jcsp) {
    return jcsp == JCSP_I420 ? X264_CSP_I420 : jcsp == JCSP_NV12 ? X264_CSP_NV12
         : jcsp == JCSP_I444 ? X264_CSP_I444 : X264_CSP_NONE;
}

static void close_wrapper(JNIEnv *env, wrapper_t *wrapper) {
    if (wrapper->encoder != NULL) x264_encoder_close(wrapper->encoder);
    if (wrapper->logger != NULL) (*env)->DeleteGlobalRef(env, wrapper->logger);
    free(wrapper);
}

JNIEXPORT jint JNICALL Java_cattura_encoding_x264_X264Wrapper_build_1version(JNIEnv *env, jclass cls) {
    return X264_BUILD;
}

JNIEXPORT jlong JNICALL Java_cattura_encoding_x264_X264Wrapper_open(JNIEnv *env, jclass cls, jobject config, jobject params, jobject logger) {
    wrapper_t *wrapper = (wrapper_t *) calloc(1, sizeof(wrapper_t));
    if (wrapper == NULL) return 0;
    (*env)->GetJavaVM(env, &wrapper->vm);
    wrapper->logger = logger == NULL ? NULL : (*env)->NewGlobalRef(env, logger);
    wrapper->stripHeaders = call_boolean_getter(env, config, "isStripHeaders");
    wrapper->stripNAL = call_boolean_getter(env, config, "isStripNAL");
    wrapper->dropFillerNAL = call_boolean_getter(env, config, "isDropFillerNAL");

    char *preset = config_label(env, config, "getPresetLabel");
    char *tune = config_label(env, config, "getTuneLabel");
    char *profile = config_label(env, config, "getProfileLabel");
    x264_param_t *param = &wrapper->param;
    int ok = x264_param_default_preset(param, preset, tune) == 0;
    if (!ok) jlog(env, logger, JLOG_SEVERE, "x264: unknown preset (%s) or tune (%s)",
                      preset ? preset : "none", tune ? tune : "none");
    if (ok) {
        if (logger != NULL) {
            param->pf_log = x264_log;
            param->p_log_private = wrapper;
        }
        read_params(env, params, param);
        jobject buildVer = call_getter(env, params, "getBuildVer", "()Ljava/lang/Integer;");
        if (buildVer != NULL && unbox_long(env, buildVer, 'I') != X264_BUILD) {
            jlog(env, logger, JLOG_FINE, "x264: params of build %d, encoding with build %d",
                 (int) unbox_long(env, buildVer, 'I'), X264_BUILD);
        }
        jobject csp = call_getter(env, params, "getCsp", "()Ljava/lang/Integer;");
        if (csp != NULL) param->i_csp = x264_csp((int) unbox_long(env, csp, 'I'));
        if (param->i_csp == X264_CSP_NONE) {
            jlog(env, logger, JLOG_SEVERE, "x264: unsupported colour space");
            ok = 0;
        } else if (param->i_bitdepth > 8) {
            param->i_csp |= X264_CSP_HIGH_DEPTH;
        }
    }
    if (ok && profile != NULL && x264_param_apply_profile(param, profile) < 0) {
        jlog(env, logger, JLOG_SEVERE, "x264: cannot apply profile %s", profile);
        ok = 0;
    }
    free(preset);
    free(tune);
    free(profile);
    if (ok) wrapper->encoder = x264_encoder_open(param);
    if (!ok || wrapper->encoder == NULL || (*env)->ExceptionCheck(env)) {
        if (ok && wrapper->encoder == NULL) jlog(env, logger, JLOG_SEVERE, "x264: the encoder did not open");
        close_wrapper(env, wrapper);
        return 0;
    }
    return (jlong) (intptr_t) wrapper;
}

/* Copies the NAL units into one buffer of h264util.h, leaving out SEI (strip) and filler (dropFiller) units. */
static h264_buffer_t *to_buffer(x264_nal_t *nals, int count, int strip, int dropFiller, int withTable) {
    int length = 0, kept = 0;
    for (int i = 0; i < count; i++) {
        if ((strip && nals[i].i_type == NAL_SEI) || (dropFiller && nals[i].i_type == NAL_TYPE_FILLER)) continue;
        length += nals[i].i_payload;
        kept++;
    }
    h264_buffer_t *buffer = h264_buffer_alloc(length, kept, withTable);
    if (buffer == NULL) return NULL;
    buffer->nal_count = kept;
    uint8_t *data = h264_buffer_data(buffer);
    int offset = 0, n = 0;
    for (int i = 0; i < count; i++) {
        if ((strip && nals[i].i_type == NAL_SEI) || (dropFiller && nals[i].i_type == NAL_TYPE_FILLER)) continue;
        memcpy(data + offset, nals[i].p_payload, (size_t) nals[i].i_payload);
        if (buffer->nals != NULL) {
            buffer->nals[n] = (h264_nal_info_t) { nals[i].i_type, nals[i].i_ref_idc, offset, nals[i].i_payload };
        }
        offset += nals[i].i_payload;
        n++;
    }
    return buffer;
}

/* Points the picture's planes into one buffer holding them one after another. */
static void fill_picture(const x264_param_t *param, uint8_t *data, x264_picture_t *pic) {
    int width = param->i_width, height = param->i_height;
    int sample = (param->i_csp & X264_CSP_HIGH_DEPTH) ? 2 : 1;
    int csp = param->i_csp & X264_CSP_MASK;
    int planes = csp == X264_CSP_NV12 ? 2 : 3;
    pic->img.i_csp = param->i_csp;
    pic->img.i_plane = planes;
    for (int i = 0; i < planes; i++) {
        int stride = (i == 0 || csp != X264_CSP_I420) ? width : width / 2;
        int rows = (i == 0 || csp == X264_CSP_I444) ? height : height / 2;
        pic->img.i_stride[i] = stride * sample;
        pic->img.plane[i] = data;
        data += (size_t) stride * sample * rows;
    }
}

/* Encodes one picture, or drains one delayed frame when pic is NULL; 0 when nothing comes out. */
static jlong encode_frame(JNIEnv *env, wrapper_t *wrapper, x264_picture_t *pic, int strip, int dropFiller, int withTable) {
    x264_nal_t *nals = NULL;
    int count = 0;
    x264_picture_t out;
    int size;
    do {
        size = x264_encoder_encode(wrapper->encoder, &nals, &count, pic, &out);
    } while (pic == NULL && size == 0 && x264_encoder_delayed_frames(wrapper->encoder) > 0);
    if (size < 0) {
        jlog(env, wrapper->logger, JLOG_SEVERE, "x264: encoding failed (%d)", size);
        return 0;
    }
    if (size == 0) return 0;
    h264_buffer_t *buffer = to_buffer(nals, count, strip, dropFiller, withTable);
    if (buffer == NULL) return 0;
    buffer->pts = out.i_pts;
    buffer->dts = out.i_dts;
    buffer->keyframe = out.b_keyframe;
    return (jlong) (intptr_t) h264_buffer_data(buffer);
}

JNIEXPORT jlong JNICALL Java_cattura_encoding_x264_X264Wrapper_encode(JNIEnv *env, jclass cls, jlong handle, jlong picInAddress,
        jlong pts, jboolean forcedIDR, jboolean isStripNAL, jboolean dropFillerNAL, jint outputType) {
    wrapper_t *wrapper = (wrapper_t *) (intptr_t) handle;
    x264_picture_t pic;
    if (picInAddress != 0) {
        x264_picture_init(&pic);
        fill_picture(&wrapper->param, (uint8_t *) (intptr_t) picInAddress, &pic);
        pic.i_pts = pts;
        pic.i_type = forcedIDR ? X264_TYPE_IDR : X264_TYPE_AUTO;
    }
    return encode_frame(env, wrapper, picInAddress != 0 ? &pic : NULL, isStripNAL, dropFillerNAL,
                        outputType == OUTPUT_H264_NALUS);
}

static h264_buffer_t *headers(wrapper_t *wrapper, int strip) {
    x264_nal_t *nals = NULL;
    int count = 0;
    if (x264_encoder_headers(wrapper->encoder, &nals, &count) < 0) return NULL;
    return to_buffer(nals, count, strip, 0, 1);
}

/* SPS and PPS (and SEI unless X264Config.stripHeaders) as bytes. */
JNIEXPORT jbyteArray JNICALL Java_cattura_encoding_x264_X264Wrapper_get_1jheaders(JNIEnv *env, jclass cls, jlong handle) {
    wrapper_t *wrapper = (wrapper_t *) (intptr_t) handle;
    h264_buffer_t *buffer = headers(wrapper, wrapper->stripHeaders);
    if (buffer == NULL) return NULL;
    jbyteArray bytes = (*env)->NewByteArray(env, buffer->length);
    if (bytes != NULL) {
        (*env)->SetByteArrayRegion(env, bytes, 0, buffer->length, (const jbyte *) h264_buffer_data(buffer));
    }
    free(buffer);
    return bytes;
}

/* SPS and PPS (and SEI unless strip) as an H264_NALUS buffer; 0 on failure. */
JNIEXPORT jlong JNICALL Java_cattura_encoding_x264_X264Wrapper_get_1headers(JNIEnv *env, jclass cls, jlong handle, jboolean strip) {
    h264_buffer_t *buffer = headers((wrapper_t *) (intptr_t) handle, strip);
    return buffer == NULL ? 0 : (jlong) (intptr_t) h264_buffer_data(buffer);
}

/*
 * Closes the encoder. With optimize, the frames it still delays are encoded first and returned
 * as H264_NALUS buffers (the caller frees them); without, they are dropped and the array is empty.
 */
JNIEXPORT jlongArray JNICALL Java_cattura_encoding_x264_X264Wrapper_close(JNIEnv *env, jclass cls, jlong handle, jboolean optimize) {
    wrapper_t *wrapper = (wrapper_t *) (intptr_t) handle;
    int delayed = optimize ? x264_encoder_delayed_frames(wrapper->encoder) : 0;
    jlong *frames = (jlong *) calloc(delayed > 0 ? (size_t) delayed : 1, sizeof(jlong));
    int n = 0;
    while (frames != NULL && n < delayed) {
        jlong frame = encode_frame(env, wrapper, NULL, wrapper->stripNAL, wrapper->dropFillerNAL, 1);
        if (frame == 0) break;
        frames[n++] = frame;
    }
    close_wrapper(env, wrapper);
    jlongArray result = (*env)->NewLongArray(env, n);
    if (result != NULL && n > 0) (*env)->SetLongArrayRegion(env, result, 0, n, frames);
    free(frames);
    return result;
}

/* The X264Wrapper.COLORSPACE value for an FFmpeg pixel format, 0 when there is none. */
JNIEXPORT jint JNICALL Java_cattura_encoding_x264_X264Wrapper_convert_1pix_1fmt(JNIEnv *env, jclass cls, jint pix_fmt) {
    switch (pix_fmt) {
        case AV_PIX_FMT_YUV420P:
        case AV_PIX_FMT_YUVJ420P:
            return JCSP_I420;
        case AV_PIX_FMT_NV12:
            return JCSP_NV12;
        case AV_PIX_FMT_YUV444P:
        case AV_PIX_FMT_YUVJ444P:
            return JCSP_I444;
        default:
            return 0;
    }
}
