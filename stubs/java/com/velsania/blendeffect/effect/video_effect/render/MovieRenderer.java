// Stand-in for the app's GL movie renderer: only where a clip is read from (no GL or codec here).
package com.velsania.blendeffect.effect.video_effect.render;

public class MovieRenderer {
    public enum VideoLocationType {
        SDCard, Asset
    }
}
