// Stand-in for the aurona library's smoothing (blur) filter: keeps its radius; no GL here.
package org.aurona.lib.filter.gpu.smooth;

import org.aurona.lib.filter.gpu.father.GPUImageFilter;

public class SmoothFilter extends GPUImageFilter {
    private final float radius;

    public SmoothFilter(float radius) {
        this.radius = radius;
    }
}
