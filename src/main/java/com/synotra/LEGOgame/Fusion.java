package com.synotra.LEGOgame;

import android.content.res.AssetManager;

/**
 * The bridge to the native engine, which GameActivity loads as the library Project_Douglas_HH.
 */
public class Fusion {

    public static native void addAssetsDirs(String[] dirs);

    public static native void addAPKEntry(String apkPath, String fileName, long length, long offset);

    /**
     * The engine answers whether the back press may leave the activity.
     */
    public static native boolean nativeBackButtonPressed();

    /**
     * 0 for the positive button, 1 for the negative one.
     */
    public static native void nativeSetAlertDialogResponse(int response);

    public static native void nativeSetWritePath(String path);

    public static native void nativeSetSavePath(String path);

    public static native void nativeSetCachePath(String path);

    public static native void nativeInitializeAssetManager(AssetManager assetManager);

    public static native void nativeSetCommandLine(String commandLine);

    public static native void nativeSetDeviceStrings(String model, String product, String manufacturer, String hardware);

    public static native void nativeSetAudioOutputBufferSize(int frames);

    // Called by GameGLSurfaceView's renderer on the GL thread.
    public static native void nativeSurfaceCreated();

    public static native void nativeSurfaceChanged(int width, int height);

    public static native void nativeDrawFrame();
}
