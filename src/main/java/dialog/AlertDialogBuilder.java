package dialog;

import theming.ThemeColors;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.e1_2;

import shape.ShapeBackgroundDrawable;

import attr.FeatureFlags;

import app.res.AttributeIds;
import app.res.ResourceIds;
import app.res.TextIds;

/**
 * Builder whose dialogs get a shape background filled from the dialog style and inset by the
 * style's dialog insets.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    private static final int overlayDefaultTheme =
            TextIds.alertDialogDefaultStyle;

    private static final int kMaterialAlertDialogDefaultStyleRes =
            AttributeIds.alertDialogStyle;

    private static final int overlayAttribute =
            AttributeIds.alertDialogThemeOverlay;


    private Drawable backgroundDrawable;
    private final Rect insets;

    /**
     * Returns 0 when the overlay attribute does not resolve, and 0 means no overlay is applied.
     */
    private static int resolveOverlayTheme(Context context) {
        TypedValue overlay = FeatureFlags.resolve(context, overlayAttribute);
        return overlay == null ? 0 : overlay.data;
    }


    /**
     * The overlay is read from the caller's context and wrapped last, so it takes precedence over
     * the default style.
     */
    private static Context wrapContextThemeWithOverlay(Context context) {
        int overlayTheme = resolveOverlayTheme(context);

        context = ui.theme.ThemeOverlayHelper.wrapThemeContext(context, null,
                kMaterialAlertDialogDefaultStyleRes, overlayDefaultTheme);

        if (overlayTheme == 0) {
            return context;
        }

        // apply the resolved overlay theme on top of the wrapped context
        return new ContextThemeWrapper(context, overlayTheme);
    }

    /**
     * A non-zero theme passed in wins; 0 falls back to the overlay theme, which may itself be 0.
     */
    private static int resolveThemeId(Context context, int themeId) {
        return themeId == 0 ? resolveOverlayTheme(context) : themeId;
    }

    public AlertDialogBuilder(Context context) {
        this(context, 0);
    }

    public AlertDialogBuilder(Context context, int themeId) {
        super(wrapContextThemeWithOverlay(context), resolveThemeId(context, themeId));

        Context dialogCtx = getContext();   // the themed context of this builder

        Resources.Theme theme = dialogCtx.getTheme();

        // Insets are read once here and reused by every dialog this builder creates.
        insets = DialogInsets.getDialogInsets(
                dialogCtx,
                kMaterialAlertDialogDefaultStyleRes,
                overlayDefaultTheme);

        // Resolve the default background color from the theme
        int defaultColor = ThemeColors.getColor(
                dialogCtx, AttributeIds.defaultBackgroundColor,
                getClass().getCanonicalName());

        // Read the dialog style attributes
        TypedArray array = dialogCtx.obtainStyledAttributes(
                null, ResourceIds.alertDialogAttrs,
                kMaterialAlertDialogDefaultStyleRes,
                overlayDefaultTheme);

        // Get the backgroundColor specified in attributes or the default color.
        int dialogBackgroundColor =
                array.getColor(ResourceIds.alertDialogAttrsBackgroundColor, defaultColor);

        // Recycle only after the color is read; the array must not be used afterwards.
        array.recycle();

        ShapeBackgroundDrawable materialShapeDrawable =
                new ShapeBackgroundDrawable(dialogCtx, null,
                        kMaterialAlertDialogDefaultStyleRes,
                        overlayDefaultTheme);

        materialShapeDrawable.applyContext(dialogCtx);
        materialShapeDrawable.setFillColor(ColorStateList.valueOf(dialogBackgroundColor));
        // use the platform dialog corner radius where available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The corner size is used only when it is a dimension and not negative; otherwise the
            // drawable keeps its own corners.
            TypedValue cornerSize = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, cornerSize, true);
            float dimension = cornerSize.getDimension(getContext().getResources().getDisplayMetrics());
            if (cornerSize.type == TypedValue.TYPE_DIMENSION && dimension >= 0) {
                materialShapeDrawable.setCornerSize(dimension);
            }
        }
        backgroundDrawable = materialShapeDrawable;
    }

    @Override
    public AlertDialog a() {
        // Elevation needs the dialog's decor view, so it is set only after super.a() has built the
        // dialog.
        final AlertDialog w = super.a();
        Window window = w.getWindow();
        View dialogView = window.getDecorView();

        if (backgroundDrawable instanceof ShapeBackgroundDrawable) {
            final ShapeBackgroundDrawable materialShapeDrawable = (ShapeBackgroundDrawable)backgroundDrawable;
            materialShapeDrawable.setElevation(e1_2.w(dialogView));
        }

        Drawable drawable = DialogInsets.createInsetDrawable(backgroundDrawable, insets);

        // the window background is the shape drawable inset by the dialog insets
        window.setBackgroundDrawable(drawable);

        // The listener gets the same Rect as the inset background.
        dialogView.setOnTouchListener(new InsetsTouchListener(w, insets));
        return w;
    }

    /**
     * These methods cast the result so chained calls keep this builder's type.
     */
    public AlertDialogBuilder setTitleRes(int titleId) {
        return (AlertDialogBuilder)super.m(titleId);
    }


    public AlertDialogBuilder setButtonWithListener(CharSequence textId, DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.h(textId, listener);
    }

    public AlertDialogBuilder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.k(resId, listener);
    }

    public AlertDialogBuilder setOnDismissCallback(DialogInterface.OnDismissListener onDismissListener) {
        return (AlertDialogBuilder)super.setOnDismissListener(onDismissListener);
    }

    public AlertDialogBuilder setMessageText(CharSequence message) {
        return (AlertDialogBuilder)super.g(message);
    }

    public AlertDialogBuilder setCancelableFlag(boolean cancelable) {
        return (AlertDialogBuilder)super.d(cancelable);
    }

    @Override
    public AlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setSingleChoiceItems(adapter, checkedItem, listener);
    }

    @Override
    public AlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setAdapter(adapter, listener);
    }

    @Override
    public AlertDialogBuilder setIcon(Drawable icon) {
        return (AlertDialogBuilder)super.setIcon(icon);
    }

    @Override
    public AlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        return (AlertDialogBuilder)super.setOnKeyListener(onKeyListener);
    }

    @Override
    public AlertDialogBuilder n(CharSequence textId) {
        return (AlertDialogBuilder)super.n(textId);
    }

    @Override
    public AlertDialogBuilder e(View view) {
        return (AlertDialogBuilder)super.e(view);
    }
}
