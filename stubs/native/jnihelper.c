/*
 * Stand-in for the native helper library "jnihelper" behind com.zenrivio.utils.JniHelper: resolves
 * symbolic links with realpath(3) and fills a FileStat from stat(2). Built by the Maven build into
 * target/native/libjnihelper.so.
 */
#include <jni.h>
#include <limits.h>
#include <stdlib.h>
#include <sys/stat.h>

/* The path with its symbolic links resolved, or the path as given when it can't be resolved. */
JNIEXPORT jstring JNICALL
Java_com_zenrivio_utils_JniHelper_resolveSymLink(JNIEnv *env, jclass cls, jstring path)
{
    char resolved[PATH_MAX];
    const char *utf;
    char *result;

    if (path == NULL) {
        return NULL;
    }
    utf = (*env)->GetStringUTFChars(env, path, NULL);
    if (utf == NULL) {
        return NULL;
    }
    result = realpath(utf, resolved);
    (*env)->ReleaseStringUTFChars(env, path, utf);
    return result != NULL ? (*env)->NewStringUTF(env, resolved) : path;
}

/* A FileStat filled from stat(2), or null when the file can't be stated. */
JNIEXPORT jobject JNICALL
Java_com_zenrivio_utils_JniHelper_getFileStat(JNIEnv *env, jclass cls, jstring path)
{
    struct stat st;
    const char *utf;
    int failed;
    jclass statClass;
    jobject result;

    if (path == NULL) {
        return NULL;
    }
    utf = (*env)->GetStringUTFChars(env, path, NULL);
    if (utf == NULL) {
        return NULL;
    }
    failed = stat(utf, &st);
    (*env)->ReleaseStringUTFChars(env, path, utf);
    if (failed != 0) {
        return NULL;
    }
    statClass = (*env)->FindClass(env, "com/zenrivio/utils/FileStat");
    if (statClass == NULL) {
        return NULL;
    }
    result = (*env)->AllocObject(env, statClass);
    if (result == NULL) {
        return NULL;
    }
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, statClass, "mode", "I"), (jint) st.st_mode);
    (*env)->SetLongField(env, result, (*env)->GetFieldID(env, statClass, "size", "J"), (jlong) st.st_size);
    (*env)->SetLongField(env, result, (*env)->GetFieldID(env, statClass, "atime", "J"), (jlong) st.st_atime);
    (*env)->SetLongField(env, result, (*env)->GetFieldID(env, statClass, "mtime", "J"), (jlong) st.st_mtime);
    (*env)->SetLongField(env, result, (*env)->GetFieldID(env, statClass, "ctime", "J"), (jlong) st.st_ctime);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, statClass, "uid", "I"), (jint) st.st_uid);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, statClass, "gid", "I"), (jint) st.st_gid);
    return result;
}
