/*
 * Stand-in for the board's native library AclasArmPos.
 * norlavio.SerialPort: open() opens and configures the tty for real (raw, 8N1, the given flags
 * added to O_RDWR), close() closes the descriptor.
 * norlavio.AclasScale: the scale's tare frames are a plain stand-in. A frame is
 * AB 00 00 00 00 91 <cmd> 00 00 00 <length, 2 bytes big-endian> <sum of the 12 bytes before>,
 * then, when the length is not 0, the payload and its 16-bit sum (big-endian). The tare is the
 * payload's first 4 bytes, a signed big-endian count of grams.
 */
#include <jni.h>
#include <string.h>
#include "tty.h"

JNIEXPORT jobject JNICALL Java_norlavio_SerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = tty_open(p, baudrate, 8, 1, 'N', flags);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return NULL;
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return descriptor;
}

JNIEXPORT void JNICALL Java_norlavio_SerialPort_close(JNIEnv *env, jobject thiz) {
    jclass portClass = (*env)->FindClass(env, "norlavio/SerialPort");
    jobject descriptor = (*env)->GetObjectField(env, thiz,
            (*env)->GetFieldID(env, portClass, "fileDescriptor", "Ljava/io/FileDescriptor;"));
    if (descriptor == NULL) return;
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    int fd = (*env)->GetIntField(env, descriptor, fdField);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, descriptor, fdField, -1);
    }
}

static jbyteArray tare_frame(JNIEnv *env, unsigned char cmd, const unsigned char *payload, int length) {
    unsigned char frame[13 + 4 + 2];
    unsigned char head[] = {0xAB, 0x00, 0x00, 0x00, 0x00, 0x91, cmd, 0x00, 0x00, 0x00, 0x00, (unsigned char) length};
    unsigned int sum = 0;
    memcpy(frame, head, 12);
    for (int i = 0; i < 12; i++) sum += frame[i];
    frame[12] = (unsigned char) sum;
    int size = 13;
    if (length > 0) {
        unsigned int payloadSum = 0;
        memcpy(frame + 13, payload, length);
        for (int i = 0; i < length; i++) payloadSum += payload[i];
        frame[13 + length] = (unsigned char) (payloadSum >> 8);
        frame[14 + length] = (unsigned char) payloadSum;
        size += length + 2;
    }
    jbyteArray out = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *) frame);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_norlavio_AclasScale_getPreTareData(JNIEnv *env, jobject thiz, jint tareValue) {
    unsigned char payload[] = {(unsigned char) (tareValue >> 24), (unsigned char) (tareValue >> 16),
                               (unsigned char) (tareValue >> 8), (unsigned char) tareValue};
    return tare_frame(env, 0x1D, payload, 4);
}

JNIEXPORT jbyteArray JNICALL Java_norlavio_AclasScale_getReadWeightData(JNIEnv *env, jobject thiz) {
    return tare_frame(env, 0x1C, NULL, 0);
}

JNIEXPORT jfloat JNICALL Java_norlavio_AclasScale_parseTareDate(JNIEnv *env, jobject thiz, jbyteArray inBuf, jint iPos) {
    jsize size = (*env)->GetArrayLength(env, inBuf);
    if (iPos > size || iPos < 13 + 4) return 0.0f;
    jbyte value[4];
    (*env)->GetByteArrayRegion(env, inBuf, 13, 4, value);
    int grams = (int) (((unsigned char) value[0] << 24) | ((unsigned char) value[1] << 16)
            | ((unsigned char) value[2] << 8) | (unsigned char) value[3]);
    return grams / 1000.0f;
}
