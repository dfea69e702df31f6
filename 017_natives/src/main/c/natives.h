/*
 * Helpers shared by the project's JNI libraries (nativeutil, ffmpegutil, h264util, x264wrapper):
 * messages and hex dumps written to a java.util.logging.Logger, also from threads the JVM did not
 * start. Header only, since each library is loaded on its own.
 */
#ifndef CATTURA_NATIVES_H
#define CATTURA_NATIVES_H

#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Level names of java.util.logging.Level */
#define JLOG_SEVERE  "SEVERE"
#define JLOG_WARNING "WARNING"
#define JLOG_INFO    "INFO"
#define JLOG_FINE    "FINE"
#define JLOG_FINER   "FINER"
#define JLOG_FINEST  "FINEST"

/* Logs msg at the named level; a null logger means the global logger. */
static inline void jlog_str(JNIEnv *env, jobject logger, const char *level, const char *msg) {
    jclass levelClass = (*env)->FindClass(env, "java/util/logging/Level");
    jclass loggerClass = (*env)->FindClass(env, "java/util/logging/Logger");
    if (levelClass == NULL || loggerClass == NULL) return;
    jfieldID levelField = (*env)->GetStaticFieldID(env, levelClass, level, "Ljava/util/logging/Level;");
    jobject jlevel = (*env)->GetStaticObjectField(env, levelClass, levelField);
    if (logger == NULL) {
        jmethodID global = (*env)->GetStaticMethodID(env, loggerClass, "getGlobal", "()Ljava/util/logging/Logger;");
        logger = (*env)->CallStaticObjectMethod(env, loggerClass, global);
        if ((*env)->ExceptionCheck(env)) return;
    }
    jmethodID log = (*env)->GetMethodID(env, loggerClass, "log", "(Ljava/util/logging/Level;Ljava/lang/String;)V");
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    if (jmsg != NULL) {
        (*env)->CallVoidMethod(env, logger, log, jlevel, jmsg);
        (*env)->ExceptionCheck(env);  /* a failing logger stays the caller's exception */
        (*env)->DeleteLocalRef(env, jmsg);
    }
    (*env)->DeleteLocalRef(env, jlevel);
    (*env)->DeleteLocalRef(env, levelClass);
    (*env)->DeleteLocalRef(env, loggerClass);
}

/* Formats into msg, without the trailing newlines native libraries add. */
static inline void jlog_format(char *msg, size_t size, const char *fmt, va_list args) {
    vsnprintf(msg, size, fmt, args);
    size_t n = strlen(msg);
    while (n > 0 && msg[n - 1] == '\n') msg[--n] = '\0';
}

static inline void jlog_va(JNIEnv *env, jobject logger, const char *level, const char *fmt, va_list args) {
    char msg[1024];
    jlog_format(msg, sizeof(msg), fmt, args);
    jlog_str(env, logger, level, msg);
}

static inline void jlog(JNIEnv *env, jobject logger, const char *level, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    jlog_va(env, logger, level, fmt, args);
    va_end(args);
}

/* For callbacks of native libraries: attaches the calling thread while it logs when needed. */
static inline void jlog_vm_str(JavaVM *vm, jobject logger, const char *level, const char *msg) {
    JNIEnv *env = NULL;
    int attached = 0;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) return;
        attached = 1;
    }
    if (env == NULL) return;
    jlog_str(env, logger, level, msg);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (attached) (*vm)->DetachCurrentThread(vm);
}

static inline void jlog_vm_va(JavaVM *vm, jobject logger, const char *level, const char *fmt, va_list args) {
    char msg[1024];
    jlog_format(msg, sizeof(msg), fmt, args);
    jlog_vm_str(vm, logger, level, msg);
}

/* Logs title followed by len bytes as hex, 16 a row with their offset. */
static inline void jlog_hex(JNIEnv *env, jobject logger, const char *level, const char *title,
                     const uint8_t *bytes, size_t len) {
    size_t size = strlen(title) + 2 + (len / 16 + 1) * 60;
    char *msg = (char *) malloc(size);
    if (msg == NULL) return;
    size_t pos = (size_t) snprintf(msg, size, "%s", title);
    for (size_t i = 0; i < len; i++) {
        if (i % 16 == 0) pos += (size_t) snprintf(msg + pos, size - pos, "\n%6zu:", i);
        pos += (size_t) snprintf(msg + pos, size - pos, " %02x", bytes[i]);
    }
    jlog_str(env, logger, level, msg);
    free(msg);
}

#endif
