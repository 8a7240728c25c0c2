/*
 * Stand-in for the board's native library watchdog behind com.t507.WatchDog. It keeps the timer
 * state a hardware watchdog would keep (open, timeout, time left since the last keep-alive) and
 * never resets this machine. openWatchDog returns the serial number the other calls take, or -1
 * when it is already open; calls with another serial number return -1.
 */
#include <jni.h>
#include <time.h>

static int open_serial = 0;
static int next_serial = 1;
static int timeout_seconds = 60;
static struct timespec last_alive;

static void touch(void) {
    clock_gettime(CLOCK_MONOTONIC, &last_alive);
}

JNIEXPORT jint JNICALL Java_com_t507_WatchDog_openWatchDog(JNIEnv *env, jclass cls) {
    if (open_serial != 0) return -1;
    open_serial = next_serial++;
    touch();
    return open_serial;
}

JNIEXPORT void JNICALL Java_com_t507_WatchDog_keepAliveWatchDog(JNIEnv *env, jclass cls, jint serial) {
    if (serial == open_serial && serial != 0) touch();
}

JNIEXPORT jint JNICALL Java_com_t507_WatchDog_setWatchDogTimeout(JNIEnv *env, jclass cls, jint serial, jint seconds) {
    if (serial != open_serial || serial == 0 || seconds <= 0) return -1;
    timeout_seconds = seconds;
    touch();
    return timeout_seconds;
}

JNIEXPORT jint JNICALL Java_com_t507_WatchDog_getWatchDogTimeout(JNIEnv *env, jclass cls, jint serial) {
    if (serial != open_serial || serial == 0) return -1;
    return timeout_seconds;
}

JNIEXPORT jint JNICALL Java_com_t507_WatchDog_getWatchDogTimeLeft(JNIEnv *env, jclass cls, jint serial) {
    if (serial != open_serial || serial == 0) return -1;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long left = timeout_seconds - (now.tv_sec - last_alive.tv_sec);
    return left > 0 ? (jint) left : 0;
}

JNIEXPORT void JNICALL Java_com_t507_WatchDog_closeWatchDog(JNIEnv *env, jclass cls, jint serial) {
    if (serial == open_serial) open_serial = 0;
}
