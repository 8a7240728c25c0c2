/*
 * Stand-in for the native library HSRAW2BMP behind com.example.libdecodewlt.RAW2BMP.HS_RAW2BMP.
 * The ID card's WLT photo format has no decoder to be had here, so the photo is a placeholder:
 * every pixel of the 102 x 126 BGR picture is one flat grey. Returns 1, or -1 without input or
 * room for the picture.
 */
#include <jni.h>
#include <string.h>

#define PHOTO_BYTES (102 * 126 * 3)

JNIEXPORT jint JNICALL Java_com_example_libdecodewlt_RAW2BMP_HS_1RAW2BMP(JNIEnv *env, jclass cls,
        jbyteArray wltIn, jbyteArray bmpOut, jint width) {
    if (wltIn == NULL || bmpOut == NULL || (*env)->GetArrayLength(env, bmpOut) < PHOTO_BYTES) return -1;
    jbyte *out = (*env)->GetByteArrayElements(env, bmpOut, NULL);
    memset(out, 0x80, PHOTO_BYTES);
    (*env)->ReleaseByteArrayElements(env, bmpOut, out, 0);
    return 1;
}
