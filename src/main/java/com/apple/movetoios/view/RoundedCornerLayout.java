/*
 * A FrameLayout that clips its drawing to rounded corners and can show a disabled look. Each draw
 * paints the background and children into an offscreen bitmap, cuts the corners out with a cached
 * alpha mask, and copies the result to the screen. setCornerRadius takes the radius in dp, drops
 * the mask and recomputes the pixel radius through init. setEnabled and setOnClickListener work
 * together so a disabled view has no click listener and a flat disabled color, and enabling
 * restores both.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import app.pin.model.RippleUtils;

import app.core.ColorIds;

public class RoundedCornerLayout extends FrameLayout {
    private Bitmap maskBitmap;
    private Paint bitmapPaint;
    private Paint maskPaint;
    private float cornerRadius;
    /**
     * The pixel value of cornerRadius for this display. It is 0 until setCornerRadius is called,
     * since the constructor sets cornerRadius to 0. Example: 8 dp on a screen with density 2.0
     * gives 16 px.
     */
    private float appliedCornerRadius;
    private boolean enabled;
    private Drawable originalBackground;
    private View.OnClickListener clickListener;
    private Context context;

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.cornerRadius = 0;
        this.enabled = true;
        init(context, attrs, 0);
        roundBackground();
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Convert the corner radius from dp to pixels
        appliedCornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, cornerRadius,
                context.getResources().getDisplayMetrics());

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Create a Paint object for the mask bitmap
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // This paint applies the mask in draw.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // ViewGroups skip their own draw by default; clearing the flag makes sure draw runs so the
        // mask is applied.
        setWillNotDraw(false);
    }

    public float getAppliedCornerRadius() {
        return appliedCornerRadius;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Reports this field rather than the View's built-in enabled flag, because setEnabled here
     * does not call super.
     */
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        // Cleared so the next draw builds a mask with the new radius.
        maskBitmap = null; // Invalidate the mask bitmap

        init(this.context, null, 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            if (this.clickListener != null) {
                super.setOnClickListener(this.clickListener);
            }

            // Enabling puts back the listener and the background saved on disable; with no saved
            // background it returns before roundBackground.
            Drawable orig = this.originalBackground;
            if (orig == null) {
                return;
            }

            this.setBackground(orig);
        } else {
            super.setOnClickListener(null);

            if (this.originalBackground == null) {
                // The background is saved only on the first disable, so disabling twice does not
                // store the disabled color as the original.
                this.originalBackground = this.getBackground();
            }

            int color = ContextCompat.getColor(context,
                    ColorIds.disabledBackground);

            Drawable background = new ColorDrawable(color);
            this.setBackground(background);
        }

        // Wraps a plain color background in a ripple drawable of the same color.
        roundBackground();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);

        this.clickListener = listener;

        // Reapplies the current enabled state, so a listener set while disabled is stored but
        // removed again at once.
        this.setEnabled(this.enabled);
    }

    /**
     * Builds an alpha-only mask that starts fully opaque and then has the rounded rectangle
     * emptied, leaving only the four corner areas outside the curves opaque. Both blend modes
     * chosen here empty the rounded area.
     */
    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

        Canvas canvas = new Canvas(mask);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(0xFFFFFFFF); // White color for mask
        canvas.drawRect(0, 0, width, height, maskPaint);

        maskPaint.setXfermode(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 ?
                new PorterDuffXfermode(PorterDuff.Mode.DST_OUT) :
                new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        RectF rectF = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rectF, appliedCornerRadius, appliedCornerRadius, maskPaint);

        return mask;
    }

    /**
     * Only plain color backgrounds are replaced; any other drawable is left as it is.
     */
    private void roundBackground() {
        Drawable background = this.getBackground();
        if (!(background instanceof ColorDrawable)) {
            return;
        }

        final int color = ((ColorDrawable) background).getColor();

        this.setBackground(RippleUtils.createRippleDrawable(color));
    }

    @Override
    public void draw(Canvas canvas) {
        // Create a bitmap from the current view
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        // The whole view is drawn into a fresh full-size bitmap on every draw; maskPaint's DST_OUT
        // then erases the pixels wherever the mask is opaque, leaving the corners transparent.
        super.draw(bitmapCanvas);

        // The mask is built once and reused; only setCornerRadius clears it.
        if (maskBitmap == null) {
            maskBitmap = createMask(getWidth(), getHeight());
        }

        // Draw the mask onto the captured bitmap
        bitmapCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

        // Draw the final bitmap with the mask applied
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }
}
