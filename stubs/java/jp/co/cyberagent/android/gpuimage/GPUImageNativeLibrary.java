// Stand-in for GPUImage's native library holder: no GL here, it only keeps the loader it is given.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageNativeLibrary {
    public interface NativeLoader {
        void loadLibrary(String libName);
    }

    private static NativeLoader loader;

    public static void initGpuNativeLibrary(NativeLoader nativeLoader) {
        loader = nativeLoader;
    }
}
