/*
 * Stand-in for the native library "loadTA" behind vkey.android.vtap.LoadTaWrapper (the V-OS VM
 * that loads trusted applications). It hands out the VM handle and keeps which TA binary is
 * loaded under which ISO/VA tag; a TA binary must exist and start with the magic "VTA1".
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define MAX_TA 8

struct ta_entry {
    int used;
    int iso_tag;
    int va_tag;
    char path[1024];
};

static struct ta_entry tas[MAX_TA];
static int handles_out;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jlong vm_handle(void) {
    return (jlong) (intptr_t) tas;
}

JNIEXPORT jlong JNICALL Java_vkey_android_vtap_LoadTaWrapper_getVmHandle(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    handles_out++;
    pthread_mutex_unlock(&lock);
    return vm_handle();
}

JNIEXPORT void JNICALL Java_vkey_android_vtap_LoadTaWrapper_releaseVmHandle(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (handles_out > 0) {
        handles_out--;
    }
    pthread_mutex_unlock(&lock);
}

/* 1 when loaded; -10101 wrong handle, -10104 no free slot, -10105 tag already loaded,
   -30304 binary missing or not a TA. */
JNIEXPORT jint JNICALL Java_vkey_android_vtap_LoadTaWrapper_loadTA(JNIEnv *env, jobject self, jlong vm,
                                                                   jstring path, jint iso_tag, jint va_tag) {
    if (vm != vm_handle()) {
        return -10101;
    }
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    char magic[4] = {0};
    FILE *f = fopen(cpath, "rb");
    size_t got = f ? fread(magic, 1, 4, f) : 0;
    if (f) {
        fclose(f);
    }
    int result = 1;
    pthread_mutex_lock(&lock);
    if (got != 4 || memcmp(magic, "VTA1", 4) != 0) {
        result = -30304;
    } else {
        int free_slot = -1;
        for (int i = 0; i < MAX_TA; i++) {
            if (tas[i].used && tas[i].iso_tag == iso_tag) {
                result = -10105;
                break;
            }
            if (!tas[i].used && free_slot < 0) {
                free_slot = i;
            }
        }
        if (result == 1 && free_slot < 0) {
            result = -10104;
        }
        if (result == 1) {
            tas[free_slot].used = 1;
            tas[free_slot].iso_tag = iso_tag;
            tas[free_slot].va_tag = va_tag;
            snprintf(tas[free_slot].path, sizeof tas[free_slot].path, "%s", cpath);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return result;
}

/* 0 when unloaded; -10101 wrong handle, -10106 nothing loaded under the tag. */
JNIEXPORT jint JNICALL Java_vkey_android_vtap_LoadTaWrapper_unLoadTA(JNIEnv *env, jobject self, jlong vm,
                                                                     jint iso_tag, jint va_tag) {
    if (vm != vm_handle()) {
        return -10101;
    }
    int result = -10106;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_TA; i++) {
        if (tas[i].used && tas[i].iso_tag == iso_tag && tas[i].va_tag == va_tag) {
            memset(&tas[i], 0, sizeof tas[i]);
            result = 0;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}
