/*
 * A button that draws a bitmap centred over its normal rendering. The constructor finds the
 * drawable by name and decodes it once. onSizeChanged stores the view size and onDraw uses it to
 * place the bitmap, so nothing extra is drawn until the first size change.
 */
package com.elbeno.copymydata.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class CmdImageButton extends Button {

    private Bitmap backgroundBitmap;
    private int width;
    private int height;

    public CmdImageButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        int cmdButtonBackgroundId = getResources().getIdentifier("del_button_back", "drawable", ctx.getPackageName());
        backgroundBitmap = BitmapFactory.decodeResource(ctx.getResources(), cmdButtonBackgroundId);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(isInEditMode())
            return;

        // A zero size means no layout pass has reached onSizeChanged yet, so the bitmap is
        // skipped.
        if(width == 0 || height == 0)
            return;

        int viewCenterX = width / 2;
        int viewCenterY = height / 2;
        int bitmapHalfWidth = backgroundBitmap.getWidth() / 2;
        int bitmapHalfHeight = backgroundBitmap.getHeight() / 2;
        // Example: a 100x60 view and a 40x20 bitmap give a top-left corner of (30, 20); a bitmap
        // larger than the view gets negative offsets and is clipped.
        int bitmapTopX = viewCenterX - bitmapHalfWidth;
        int bitmapTopY = viewCenterY - bitmapHalfHeight;

        canvas.drawBitmap(backgroundBitmap, bitmapTopX, bitmapTopY, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }
}
