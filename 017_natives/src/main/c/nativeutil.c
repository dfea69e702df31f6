/*
 * nativeutil: the native methods of cattura.utils.natives.NativeUtil. Native memory is handed to
 * Java as NativeUtil.Mem(addr, maxLen, len, offset, isHeap, isRef): maxLen bytes start at addr,
 * the len bytes in use start at addr + offset; isHeap marks memory from malloc that free releases,
 * isRef memory owned by someone else.
 */
#include <limits.h>
#include "natives.h"

#define MEM_CLASS "cattura/utils/natives/NativeUtil$Mem"
#define PPRINT_MAX_BYTES 1024

static void throw_new(JNIEnv *env, const char *className, const char *msg) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

static jobject new_mem(JNIEnv *env, void *addr, jlong maxLen, jlong len, jlong offset, int isHeap, int isRef) {
    jclass cls = (*env)->FindClass(env, MEM_CLASS);
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JIIIZZ)V");
    return (*env)->NewObject(env, cls, ctor, (jlong) (intptr_t) addr, (jint) maxLen, (jint) len, (jint) offset,
                             isHeap ? JNI_TRUE : JNI_FALSE, isRef ? JNI_TRUE : JNI_FALSE);
}

typedef struct mem {
    uint8_t *addr;
    jint maxLen, len, offset;
    jboolean isHeap, isRef;
} mem_t;

static int get_mem(JNIEnv *env, jobject jmem, mem_t *mem) {
    if (jmem == NULL) {
        throw_new(env, "java/lang/NullPointerException", "mem");
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, jmem);
    mem->addr = (uint8_t *) (intptr_t) (*env)->GetLongField(env, jmem, (*env)->GetFieldID(env, cls, "_addr", "J"));
    mem->maxLen = (*env)->GetIntField(env, jmem, (*env)->GetFieldID(env, cls, "_maxLen", "I"));
    mem->len = (*env)->GetIntField(env, jmem, (*env)->GetFieldID(env, cls, "_len", "I"));
    mem->offset = (*env)->GetIntField(env, jmem, (*env)->GetFieldID(env, cls, "_offset", "I"));
    mem->isHeap = (*env)->GetBooleanField(env, jmem, (*env)->GetFieldID(env, cls, "_isHeap", "Z"));
    mem->isRef = (*env)->GetBooleanField(env, jmem, (*env)->GetFieldID(env, cls, "_isRef", "Z"));
    return 1;
}

/* Mem sizes are ints on the Java side. */
static int check_size(JNIEnv *env, jlong size) {
    if (size <= 0 || size > INT_MAX) {
        throw_new(env, "java/lang/IllegalArgumentException", "size must be in 1..Integer.MAX_VALUE");
        return 0;
    }
    return 1;
}

static jobject heap_mem(JNIEnv *env, void *addr, jlong size) {
    if (addr == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "native allocation failed");
        return NULL;
    }
    return new_mem(env, addr, size, size, 0, 1, 0);
}

JNIEXPORT jobject JNICALL Java_cattura_utils_natives_NativeUtil_malloc(JNIEnv *env, jclass cls, jlong size) {
    return check_size(env, size) ? heap_mem(env, malloc((size_t) size), size) : NULL;
}

JNIEXPORT jobject JNICALL Java_cattura_utils_natives_NativeUtil_calloc(JNIEnv *env, jclass cls, jlong size) {
    return check_size(env, size) ? heap_mem(env, calloc(1, (size_t) size), size) : NULL;
}

/* The old Mem must not be used afterwards. A null mem is allocated anew. */
JNIEXPORT jobject JNICALL Java_cattura_utils_natives_NativeUtil_realloc(JNIEnv *env, jclass cls, jobject jmem, jlong size) {
    if (jmem == NULL) return Java_cattura_utils_natives_NativeUtil_malloc(env, cls, size);
    mem_t mem;
    if (!get_mem(env, jmem, &mem) || !check_size(env, size)) return NULL;
    if (mem.isRef || !mem.isHeap) {
        throw_new(env, "java/lang/IllegalArgumentException", "only heap memory can be reallocated");
        return NULL;
    }
    uint8_t *addr = realloc(mem.addr, (size_t) size);
    if (addr == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "native reallocation failed");
        return NULL;
    }
    jlong offset = mem.offset < size ? mem.offset : 0;
    return new_mem(env, addr, size, size - offset, offset, 1, 0);
}

JNIEXPORT jobject JNICALL Java_cattura_utils_natives_NativeUtil_reference(JNIEnv *env, jclass cls, jlong addr, jlong offset, jlong len) {
    if (offset < 0 || len < 0 || offset + len > INT_MAX) {
        throw_new(env, "java/lang/IllegalArgumentException", "offset and len must fit a Mem");
        return NULL;
    }
    return new_mem(env, (void *) (intptr_t) addr, offset + len, len, offset, 0, 1);
}

JNIEXPORT void JNICALL Java_cattura_utils_natives_NativeUtil_pprint(JNIEnv *env, jclass cls, jobject jmem, jobject logger) {
    mem_t mem;
    if (!get_mem(env, jmem, &mem)) return;
    char title[256];
    jint shown = mem.len < PPRINT_MAX_BYTES ? mem.len : PPRINT_MAX_BYTES;
    snprintf(title, sizeof(title), "Mem(addr=%p, maxLen=%d, len=%d, offset=%d, isHeap=%d, isRef=%d)%s",
             (void *) mem.addr, mem.maxLen, mem.len, mem.offset, mem.isHeap, mem.isRef,
             shown < mem.len ? ", first bytes:" : ":");
    jlog_hex(env, logger, JLOG_INFO, title, mem.addr == NULL ? NULL : mem.addr + mem.offset,
             mem.addr == NULL ? 0 : (size_t) shown);
}

/* Only heap memory is released, and only with freeAddr; a reference is never freed here. */
JNIEXPORT void JNICALL Java_cattura_utils_natives_NativeUtil_free(JNIEnv *env, jclass cls, jobject jmem, jboolean freeAddr) {
    if (jmem == NULL) return;
    mem_t mem;
    if (get_mem(env, jmem, &mem) && freeAddr && mem.isHeap && !mem.isRef) free(mem.addr);
}

/* Copies len bytes of src (from its offset) into dest at its offset plus offset. */
JNIEXPORT jboolean JNICALL Java_cattura_utils_natives_NativeUtil_copy_1into(JNIEnv *env, jclass cls, jobject jdest, jobject jsrc, jlong offset, jlong len) {
    mem_t dest, src;
    if (!get_mem(env, jdest, &dest) || !get_mem(env, jsrc, &src)) return JNI_FALSE;
    if (offset < 0 || len < 0 || len > src.len || dest.offset + offset + len > dest.maxLen
            || dest.addr == NULL || src.addr == NULL) {
        return JNI_FALSE;
    }
    memmove(dest.addr + dest.offset + offset, src.addr + src.offset, (size_t) len);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_cattura_utils_natives_NativeUtil_pprint_1bytes(JNIEnv *env, jclass cls, jlong addr, jlong offset, jlong len, jobject logger) {
    char title[64];
    snprintf(title, sizeof(title), "%lld bytes at %p + %lld:", (long long) len, (void *) (intptr_t) addr, (long long) offset);
    jlog_hex(env, logger, JLOG_INFO, title, (const uint8_t *) (intptr_t) addr + offset, addr == 0 || len < 0 ? 0 : (size_t) len);
}

JNIEXPORT void JNICALL Java_cattura_utils_natives_NativeUtil_get_1bytes(JNIEnv *env, jclass cls, jlong addr, jlong offset, jlong len, jbyteArray buffer) {
    if (addr == 0 || len <= 0) return;
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) len, (const jbyte *) (intptr_t) (addr + offset));
}
