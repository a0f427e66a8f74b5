/*
 * Builds the context used to inflate a view by layering a theme overlay over the given context.
 * The overlay comes from the view's themeOverlay attribute or from its default style. When an
 * overlay is found and not already applied, the context is wrapped with it. The view's own theme
 * attribute, if present, is then applied again on top so that it still takes precedence.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.res.AttributeIds;

/**
 * テーマオーバーレイを適用するヘルパ
 */
public abstract class ThemeOverlayHelper {
    /**
     * Index 0 is the platform theme attribute and index 1 is the app's own; getThemeResourceId
     * prefers index 0 and returns 0 when both are unset.
     */
    private static final int[] themeAttrs = {android.R.attr.theme, AttributeIds.theme};
    /** テーマのラッパーリソース */
    private static final int[] wrapperAttrs = {AttributeIds.themeOverlay};

    private static int getThemeResourceId(Context context, AttributeSet attrs) {

        // テーマ
        TypedArray typedArray = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = typedArray.getResourceId(0, 0);
        int appThemeId = typedArray.getResourceId(1, 0);
        typedArray.recycle();

        return themeId != 0 ? themeId : appThemeId;
    }

    private static int getStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr,
                                          int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, wrapperAttrs, defStyleAttr,
                defStyleRes);
        int wrapperId = ta.getResourceId(0, 0);
        ta.recycle();
        return wrapperId;
    }

    public static Context wrapThemeContext(Context context, AttributeSet attrs, int defStyleAttr,
                                           int defStyleRes) {
        int wrapperId = getStyleResourceId(context, attrs, defStyleAttr, defStyleRes);
        boolean hasWrapper = wrapperId != 0;
        // Returning early when the context already wraps the same resource keeps nested views from
        // stacking the same overlay again.
        boolean alreadyWrapped = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper)context).getThemeResId() == wrapperId;

        if (!hasWrapper || alreadyWrapped) {
            return context;
        }

        Context wrappedContext = new ContextThemeWrapper(context, wrapperId);

        // テーマ属性は元のコンテキストから取得する
        int themeId = getThemeResourceId(context, attrs);
        if (themeId != 0) {
            // force=true lets the view's theme override values set by the overlay. Example: with
            // an overlay found, a platform theme of 0 and an app theme of X, X is applied over the
            // overlay.
            wrappedContext.getTheme().applyStyle(themeId, true);
        }
        return wrappedContext;
    }
}
