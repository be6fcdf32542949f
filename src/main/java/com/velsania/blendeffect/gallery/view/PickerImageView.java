/*
 * Square thumbnail view that, when marked selected, draws a border, a tint over the whole view and
 * its number centred on top of the image. Selection and number are plain fields: setSelected
 * redraws only when the state changes, and setNumber never redraws by itself, so a new number
 * appears at the next redraw.
 */
package com.velsania.blendeffect.gallery.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;

import kada.cutcut.cutpaste.cutout.photo.R;

import org.aurona.lib.view.image.IgnoreRecycleImageView;

public class PickerImageView extends IgnoreRecycleImageView{
    private Uri                     uri;
    private boolean                 selected;
    private Paint                   borderPaint;
    private int borderWidth=1;
    private int number;
    private final Paint textPaint=new Paint();
    private Rect textBounds;
    public PickerImageView(Context context) {
        super(context);
        init();
    }

    public PickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.photoselector_common_main_color));
        // The border is 3 dp converted to pixels, replacing the initial value of 1.
        borderWidth=com.velsania.blendeffect.utils.DisplayUtils.dpToPx(getContext(),3.0F);

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textBounds=new Rect();
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected!=this.selected){
            this.selected=selected;
            invalidate();
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Height is forced to the measured width, e.g. 270 wide gives 270 by 270, whatever height
        // the parent offered.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawSelection(canvas);
    }

    protected void drawSelection(Canvas canvas) {

        // Four rectangles of borderWidth run along the left, right, top and bottom edges.
        if(selected){
            canvas.drawRect(0, 0, borderWidth, getHeight(), borderPaint);
            canvas.drawRect(getWidth() - borderWidth, 0, getWidth(), getHeight(), borderPaint);
            canvas.drawRect(0, 0, getWidth(), borderWidth, borderPaint);
            canvas.drawRect(0, getHeight() -borderWidth, getWidth(), getHeight(), borderPaint);

            // Text size is half the view width, so the number scales with the cell.
            textPaint.setTextSize(getWidth()/2);
            String text=""+number;
            textPaint.getTextBounds(text,0,text.length(),textBounds);

            // Centres the text's bounding box, e.g. a 200 px view and bounds of 40 by 60 give 80
            // and 70; subtracting bounds.left and bounds.top below turns that box corner into the
            // origin drawText expects.
            int textX=(getWidth()-textBounds.width())/2;
            int textY=(getHeight()-textBounds.height())/2;

            // Fills the whole canvas, border included, before the number is drawn so the number
            // stays on top.
            canvas.drawColor(Color.parseColor("#994285F4"));
            canvas.drawText(""+number,textX-textBounds.left,textY-textBounds.top,textPaint);

        }
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    /**
     * Recycles the inherited p when it is set and then clears it, so repeat calls do nothing.
     */
    public void recycleBitmap(){
        if (p!=null){
            p.recycle();

        }
        p=null;
    }
}
