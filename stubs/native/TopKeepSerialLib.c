/*
 * Stand-in for the native library TopKeepSerialLib behind top.keepempty.sph.library.SerialPortJNI:
 * one serial port at a time, opened and configured for real (raw, the given speed, data bits,
 * stop bits and parity). openPort returns 0, or -1 when the port cannot be opened; readPort
 * returns the bytes read, up to the expected length (empty when none), or null when no port is
 * open; closePort closes it.
 */
#include <jni.h>
#include <stdlib.h>
#include "tty.h"

static int port_fd = -1;

JNIEXPORT jint JNICALL Java_top_keepempty_sph_library_SerialPortJNI_openPort(JNIEnv *env, jclass cls, jstring path,
        jint baudrate, jint databit, jint stopbit, jchar parity) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = tty_open(p, baudrate, databit, stopbit, (char) parity, 0);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return -1;
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    if (port_fd >= 0) close(port_fd);
    port_fd = fd;
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_top_keepempty_sph_library_SerialPortJNI_readPort(JNIEnv *env, jclass cls, jint expectedLength) {
    if (port_fd < 0 || expectedLength < 0) return NULL;
    unsigned char *buffer = malloc(expectedLength > 0 ? expectedLength : 1);
    ssize_t n = read(port_fd, buffer, expectedLength);
    if (n < 0) n = 0;
    jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (const jbyte *) buffer);
    free(buffer);
    return out;
}

JNIEXPORT void JNICALL Java_top_keepempty_sph_library_SerialPortJNI_closePort(JNIEnv *env, jclass cls) {
    if (port_fd >= 0) close(port_fd);
    port_fd = -1;
}
