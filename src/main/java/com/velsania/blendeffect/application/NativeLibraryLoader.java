package com.velsania.blendeffect.application;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

/**
 * Hands GPUImage's native library loads to the system loader.
 */
public class NativeLibraryLoader implements GPUImageNativeLibrary.NativeLoader {

    @Override
    public void loadLibrary(String libName) {
        System.loadLibrary(libName);
    }
}
