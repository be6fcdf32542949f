/*
 * Draws like a normal image view, except that a BitmapDrawable whose bitmap is null or recycled is
 * skipped and the frame stays blank, and any exception or error raised while drawing is printed
 * instead of rethrown.
 */
package com.velsania.blendeffect.effect.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class NoRecycleImageView extends AppCompatImageView
{
    /**
     * Label given by the owning view to tell the preview and pointer images apart; onDraw does not
     * read it.
     */
    private String fromName;

    public NoRecycleImageView(Context context)
    {
        super(context);
    }

    public NoRecycleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NoRecycleImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setFromName(String name)
    {
        fromName = name;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            Drawable drawable = getDrawable();
            // Only bitmap drawables can be checked for recycling, so any other drawable, or no
            // drawable, goes straight to the normal draw.
            if (drawable != null && drawable instanceof BitmapDrawable)
            {
                Bitmap b = ((BitmapDrawable) drawable).getBitmap();
                // Skip drawing a recycled bitmap, which would otherwise throw
                if (b != null && !b.isRecycled())
                {
                    super.onDraw(canvas);
                }
            }
            else
            {
                super.onDraw(canvas);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
