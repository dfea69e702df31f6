/*
 * The encoded-frame buffers that x264wrapper hands to Java and h264util reads and frees. Java holds
 * the address of the encoded bytes themselves, so it can read them (NativeUtil.get_bytes) or pass
 * them on as a plain buffer; the header sits just in front of them and, for H264_NALUS output, a
 * table of the NAL units just after them. One allocation, released with free_NALUS or
 * free_NALU_payload.
 */
#ifndef CATTURA_H264UTIL_H
#define CATTURA_H264UTIL_H

#include <stdint.h>
#include <stdlib.h>

typedef struct h264_nal_info {
    int32_t type;     /* nal_unit_type */
    int32_t ref_idc;  /* nal_ref_idc, the priority */
    int32_t offset;   /* of its first byte (start code or length prefix included) in the data */
    int32_t size;     /* bytes, start code or length prefix included */
} h264_nal_info_t;

typedef struct h264_buffer {
    int64_t pts;
    int64_t dts;
    h264_nal_info_t *nals;  /* NULL for a RAW payload */
    int32_t nal_count;
    int32_t length;         /* bytes of data */
    int32_t keyframe;
    int32_t reserved;
} h264_buffer_t;

static inline uint8_t *h264_buffer_data(h264_buffer_t *buffer) {
    return (uint8_t *) (buffer + 1);
}

static inline h264_buffer_t *h264_buffer_of(int64_t data) {
    return data == 0 ? NULL : ((h264_buffer_t *) (intptr_t) data) - 1;
}

/* A buffer for length bytes of data and, with a table, nal_count NAL units. */
static inline h264_buffer_t *h264_buffer_alloc(int32_t length, int32_t nal_count, int with_table) {
    size_t padded = ((size_t) length + 7) & ~(size_t) 7;
    size_t table = with_table ? (size_t) nal_count * sizeof(h264_nal_info_t) : 0;
    h264_buffer_t *buffer = (h264_buffer_t *) calloc(1, sizeof(h264_buffer_t) + padded + table);
    if (buffer == NULL) return NULL;
    buffer->length = length;
    buffer->nals = with_table ? (h264_nal_info_t *) (h264_buffer_data(buffer) + padded) : NULL;
    return buffer;
}

#endif
