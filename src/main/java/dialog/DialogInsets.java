/*
 * Supplies the Material dialog background insets as a pixel Rect and wraps a drawable in them.
 * AlertDialogBuilder uses both, so its window background and its touch handling share one set of
 * insets.
 */
package dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.R;

public abstract class DialogInsets {

    // Reads the dialog background insets from the style, falling back to the default
    // dimensions, and mirrors start and end for right-to-left layouts.
    public static Rect getDialogInsets(Context context, int defStyleAttr, int defStyleRes) {
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                context,
                null,
                R.styleable.MaterialAlertDialog,
                defStyleAttr, defStyleRes);

        // Each side falls back on its own, so a style may set some insets and take the library
        // defaults for the rest.
        int startInset =
                a.getDimensionPixelSize(
                        R.styleable.MaterialAlertDialog_backgroundInsetStart,
                        context.getResources()
                                .getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_start));

        int topInset = a.getDimensionPixelSize(
                R.styleable.MaterialAlertDialog_backgroundInsetTop,
                context.getResources()
                        .getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_top));

        int endInset = a.getDimensionPixelSize(
                R.styleable.MaterialAlertDialog_backgroundInsetEnd,
                context.getResources()
                        .getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_end));

        int bottomInset = a.getDimensionPixelSize(
                R.styleable.MaterialAlertDialog_backgroundInsetBottom,
                context.getResources()
                        .getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_bottom));

        // Recycled after all four reads; the array must not be used afterwards.
        a.recycle();

        Rect insets;
        int layoutDirection =
                context.getResources().getConfiguration().getLayoutDirection();
        // Example in right-to-left: start 24 and end 16 become left 16 and right 24, since start
        // is then the right edge.
        if (layoutDirection == android.util.LayoutDirection.RTL) {
            int left = startInset;
            startInset = endInset;
            endInset = left;
        }

        insets = new Rect(startInset, topInset, endInset, bottomInset);

        return insets;
    }

    /**
     * Passes left, top, right and bottom unchanged, so the Rect must already be in absolute terms,
     * as getDialogInsets returns it.
     */
    public static InsetDrawable createInsetDrawable(Drawable drawable, Rect insets) {
        return new InsetDrawable(drawable, insets.left, insets.top, insets.right, insets.bottom);
    }
}
