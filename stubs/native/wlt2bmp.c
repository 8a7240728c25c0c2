/*
 * Stand-in for the native library wlt2bmp, which com.example.libdecodewlt.RAW2BMP loads beside
 * HSRAW2BMP. None of its functions is called from Java, so the stand-in only has to load.
 */
#include <jni.h>
