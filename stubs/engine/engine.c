/*
 * Stand-in for the game's native engine (libProject_Douglas_HH.so), which is not rebuilt here:
 * each call that com.synotra.LEGOgame.Fusion declares prints one line, through Java's
 * System.out, saying what it received. Back presses may always leave the game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...)
{
    char line[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
}

/* Prints "engine: <what> <value>" for one Java string. */
static void sayString(JNIEnv *env, const char *what, jstring value)
{
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    say(env, "engine: %s [%s]", what, chars ? chars : "(null)");
    if (chars)
        (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_addAssetsDirs(JNIEnv *env, jclass cls, jobjectArray dirs)
{
    jsize count = dirs ? (*env)->GetArrayLength(env, dirs) : 0;
    say(env, "engine: asset folders %d", (int)count);
    for (jsize i = 0; i < count; i++)
        sayString(env, "asset folder", (jstring)(*env)->GetObjectArrayElement(env, dirs, i));
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_addAPKEntry(JNIEnv *env, jclass cls, jstring apk, jstring name, jlong length, jlong offset)
{
    sayString(env, "apk", apk);
    sayString(env, "apk entry", name);
    say(env, "engine: apk entry length %lld offset %lld", (long long)length, (long long)offset);
}

JNIEXPORT jboolean JNICALL Java_com_synotra_LEGOgame_Fusion_nativeBackButtonPressed(JNIEnv *env, jclass cls)
{
    say(env, "engine: back pressed, may leave");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSetAlertDialogResponse(JNIEnv *env, jclass cls, jint response)
{
    say(env, "engine: dialog response %d", (int)response);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSetWritePath(JNIEnv *env, jclass cls, jstring path)
{
    sayString(env, "write path", path);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSetSavePath(JNIEnv *env, jclass cls, jstring path)
{
    sayString(env, "save path", path);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSetCachePath(JNIEnv *env, jclass cls, jstring path)
{
    sayString(env, "cache path", path);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeInitializeAssetManager(JNIEnv *env, jclass cls, jobject assetManager)
{
    say(env, "engine: asset manager %s", assetManager ? "received" : "missing");
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSetCommandLine(JNIEnv *env, jclass cls, jstring commandLine)
{
    sayString(env, "command line", commandLine);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSetDeviceStrings(JNIEnv *env, jclass cls, jstring model, jstring product, jstring manufacturer, jstring hardware)
{
    sayString(env, "device model", model);
    sayString(env, "device product", product);
    sayString(env, "device manufacturer", manufacturer);
    sayString(env, "device hardware", hardware);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSetAudioOutputBufferSize(JNIEnv *env, jclass cls, jint frames)
{
    say(env, "engine: audio buffer %d frames", (int)frames);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSurfaceCreated(JNIEnv *env, jclass cls)
{
    say(env, "engine: surface created");
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeSurfaceChanged(JNIEnv *env, jclass cls, jint width, jint height)
{
    say(env, "engine: surface %dx%d", (int)width, (int)height);
}

JNIEXPORT void JNICALL Java_com_synotra_LEGOgame_Fusion_nativeDrawFrame(JNIEnv *env, jclass cls)
{
    static int frames = 0;
    if (frames++ == 0)
        say(env, "engine: first frame");
}
