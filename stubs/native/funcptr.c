/*
 * Stand-in for the native code behind FuncPtrCheck.validateFunctionPointer (a native library that
 * can't be had). It checks that the process resolves a few libc functions to libc's own code: a
 * function that resolves elsewhere has been interposed (hooked), and is added to the check's
 * threats list as a ThreatInfo(function, resolved library, "FUNC_PTR_HOOK").
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <stddef.h>

static const char *functions[] = {"open", "read", "write", "fopen", "connect", "ptrace", "dlopen"};

JNIEXPORT void JNICALL
Java_com_caldefen_android_internal_vguard_engine_checks_FuncPtrCheck_validateFunctionPointer(JNIEnv *env, jobject thiz) {
    void *libc = dlopen("libc.so.6", RTLD_NOW | RTLD_NOLOAD);
    if (libc == NULL) {
        libc = dlopen("libc.so", RTLD_NOW | RTLD_NOLOAD);
    }
    if (libc == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, cls, "threats", "Ljava/util/ArrayList;");
    jobject threats = (*env)->GetObjectField(env, thiz, field);
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jclass infoClass = (*env)->FindClass(env, "com/caldefen/android/ThreatInfo");
    jmethodID init = (*env)->GetMethodID(env, infoClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    for (size_t i = 0; i < sizeof(functions) / sizeof(functions[0]); i++) {
        void *resolved = dlsym(RTLD_DEFAULT, functions[i]);
        void *own = dlsym(libc, functions[i]);
        if (resolved != NULL && own != NULL && resolved != own) {
            Dl_info info;
            const char *where = dladdr(resolved, &info) && info.dli_fname ? info.dli_fname : "";
            jobject threat = (*env)->NewObject(env, infoClass, init, (*env)->NewStringUTF(env, functions[i]),
                                               (*env)->NewStringUTF(env, where), (*env)->NewStringUTF(env, "FUNC_PTR_HOOK"));
            (*env)->CallBooleanMethod(env, threats, add, threat);
        }
    }
    dlclose(libc);
}
