/*
 * Loads an image path into an ImageView with Glide, bound to the application context rather than
 * to an activity. The same drawable resource serves as placeholder and error image. The request
 * uses center crop, high priority and no fade, and DiskCacheStrategy.ALL caches both the source
 * and the transformed result.
 */
package com.velsania.blendeffect.effect.cut;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.velsania.blendeffect.application.SquareBlendApplication;

import java.lang.ref.WeakReference;

public class ImageLoader
{
    public static void loadImage(String path,ImageView imageView,int resId)
    {
        RequestOptions options = new RequestOptions()
                .centerCrop().placeholder(resId)
                .error(resId).priority(Priority.HIGH)
                .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL);

        WeakReference<ImageView> imgReference = new WeakReference<ImageView>(imageView);
        // The weak reference is dereferenced at once, so Glide receives the ordinary view
        // reference.
        Glide.with(SquareBlendApplication.getAppContext()).load(path).apply(options).into(imgReference.get());
    }
}
