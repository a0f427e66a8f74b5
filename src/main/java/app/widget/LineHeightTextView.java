/*
 * A text view that, when a theme feature flag allows it, takes its line height from a text
 * appearance style. At construction it wraps the context with a theme overlay. It skips the lookup
 * if the view's own attributes or default style already set a line height. Later setTextAppearance
 * calls apply the new appearance's line height after the framework has applied the rest.
 */
package app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;

import app.res.AttributeIds;
import app.res.ResourceIds;
import ui.theme.ThemeOverlayHelper;

public class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before super, so the overlay theme is in place when the base
        // class and applyLineHeightStyle read attributes.
        super(ThemeOverlayHelper.wrapThemeContext(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyLineHeightStyle(attrs, defStyleAttr, 0);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        if (isFeatureEnabled(context)) {
            applyLineHeight(context.getTheme(), resid);
        }
    }

    private void applyLineHeight(Resources.Theme theme, int resid) {
        TypedArray typedArray = theme.obtainStyledAttributes(resid, ResourceIds.lineHeightStyleable);
        // The first attribute that yields a non-negative size wins, so the second is only a
        // fallback.
        int lineHeight = findLineHeightAttr(getContext(), typedArray, ResourceIds.lineHeightAttr, ResourceIds.lineHeightSpAttr);
        typedArray.recycle();
        // A negative result means neither attribute was present, and the current line height is
        // kept.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private void applyLineHeightStyle(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (!isFeatureEnabled(context)) {
            return;
        }
        Resources.Theme theme = context.getTheme();
        if (hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)) {
            return;
        }
        int resid = getLineHeightResId(theme, attrs, defStyleAttr, defStyleRes);
        if (resid != -1) {
            applyLineHeight(theme, resid);
        }
    }

    private static boolean isFeatureEnabled(Context context) {
        // An unset flag counts as enabled.
        return MaterialAttributes.resolveBoolean(context, AttributeIds.featureFlag, true);
    }

    /**
     * A line height set directly on the view or through its default style returns true, which
     * keeps it from being overridden by the appearance.
     */
    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, ResourceIds.textAppearanceStyleable, defStyleAttr, defStyleRes);
        int lineHeight = findLineHeightAttr(context, typedArray, ResourceIds.lineHeightAttrMain, ResourceIds.lineHeightAttrCompat);
        typedArray.recycle();
        return lineHeight != -1;
    }

    // Returns the first non-negative dimension found among the given attributes, or -1.
    private static int findLineHeightAttr(Context context, TypedArray typedArray, int... attrIds) {
        int attrId;
        int value = -1;
        int index = 0;
        // For example, with the first attribute missing (-1) and the second resolving to 24, the
        // loop makes two passes and returns 24. If both are missing it returns -1.
        while (index < attrIds.length && value < 0) {
            attrId = attrIds[index];
            int dimension = MaterialResources.getDimensionPixelSize(context, typedArray, attrId, -1);
            index++;
            value = dimension;
        }
        return value;
    }

    private static int getLineHeightResId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray textAppearance = theme.obtainStyledAttributes(attrs, ResourceIds.textAppearanceStyleable, defStyleAttr, defStyleRes);
        // A result of -1 means no text appearance is set, and applyLineHeightStyle then does
        // nothing.
        int resId = textAppearance.getResourceId(ResourceIds.textAppearanceAttr, -1);
        textAppearance.recycle();
        return resId;
    }
}
