/*
 * Builds AppCompat alert dialogs with Material styling. The constructor wraps the context in the
 * Material dialog style plus any overlay theme from materialAlertDialogTheme, reads the background
 * insets, and prepares a shape drawable filled with the style's background tint or the surface
 * colour. create copies the decor view's elevation onto that drawable, sets it, inset, as the
 * window background, and adds a touch listener built from the same insets. The setter overrides
 * only narrow the return type.
 */
package dialog;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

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
import androidx.core.view.ViewCompat;

import com.google.android.material.dialog.InsetDialogOnTouchListener;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.shape.MaterialShapeDrawable;

public class AlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Fallback style resource for every style lookup here: theme wrapping, insets, background tint
     * and shape.
     */
    private static final int overlayDefaultTheme =
            R.style.MaterialAlertDialog_MaterialComponents;

    /**
     * A theme attribute, not a style resource; it is passed wherever a default style attribute is
     * expected.
     */
    private static final int kMaterialAlertDialogDefaultStyleRes =
            R.attr.alertDialogStyle;

    /**
     * Theme attribute whose value, when set, is an extra theme overlay layered on top of the
     * dialog context.
     */
    private static final int overlayAttribute =
            R.attr.materialAlertDialogTheme;


    private Drawable backgroundDrawable;
    /**
     * Pixel insets in absolute left and right terms, already mirrored for right-to-left; create
     * uses them for both the background and the touch listener.
     */
    private final Rect insets;

    private static int resolveOverlayTheme(Context context) {
        TypedValue overlay = MaterialAttributes.resolve(context, overlayAttribute);
        // Returns 0 when the theme does not define the attribute, which callers read as no
        // overlay.
        return overlay == null ? 0 : overlay.data;
    }


    private static Context wrapContextThemeWithOverlay(Context context) {
        // Resolved from the caller's context, before the wrapping below replaces it.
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
     * An explicit themeId wins; 0 falls back to the overlay theme, itself 0 when unset, which
     * AlertDialog.Builder then replaces with its own default dialog theme.
     */
    private static int resolveThemeId(Context context, int themeId) {
        return themeId == 0 ? resolveOverlayTheme(context) : themeId;
    }

    public AlertDialogBuilder(Context context) {
        this(context, 0);
    }

    public AlertDialogBuilder(Context context, int themeId) {
        // Both helpers are static and read the caller's context, since nothing may run before the
        // super call.
        super(wrapContextThemeWithOverlay(context), resolveThemeId(context, themeId));

        Context dialogCtx = getContext();   // the themed context of this builder

        Resources.Theme theme = dialogCtx.getTheme();

        // Read now so that create can inset the background and the touch area by the same amounts.
        insets = DialogInsets.getDialogInsets(
                dialogCtx,
                kMaterialAlertDialogDefaultStyleRes,
                overlayDefaultTheme);

        // Resolve the default background color from the theme
        int defaultColor = MaterialColors.getColor(
                dialogCtx, R.attr.colorSurface,
                getClass().getCanonicalName());

        // Read the dialog style's background tint (the dialog styleable of this material version
        // has no background colour of its own)
        TypedArray array = dialogCtx.obtainStyledAttributes(
                null, new int[] {R.attr.backgroundTint},
                kMaterialAlertDialogDefaultStyleRes,
                overlayDefaultTheme);

        // Get the backgroundColor specified in attributes or the default color.
        int dialogBackgroundColor =
                array.getColor(0, defaultColor);

        array.recycle();

        MaterialShapeDrawable materialShapeDrawable =
                new MaterialShapeDrawable(dialogCtx, null,
                        kMaterialAlertDialogDefaultStyleRes,
                        overlayDefaultTheme);

        materialShapeDrawable.initializeElevationOverlay(dialogCtx);
        materialShapeDrawable.setFillColor(ColorStateList.valueOf(dialogBackgroundColor));
        // use the platform dialog corner radius where available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TypedValue cornerSize = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, cornerSize, true);
            // Computed before the type check but used only when the value really is a dimension;
            // for example, 2dp at density 3.0 gives 6.0 px.
            float dimension = cornerSize.getDimension(getContext().getResources().getDisplayMetrics());
            // An unset or negative radius keeps the corner size from the style.
            if (cornerSize.type == TypedValue.TYPE_DIMENSION && dimension >= 0) {
                materialShapeDrawable.setCornerSize(dimension);
            }
        }
        backgroundDrawable = materialShapeDrawable;
    }

    @Override
    public AlertDialog create() {
        // Elevation needs the dialog's decor view, so it is set only after super.create() has
        // built the dialog.
        final AlertDialog w = super.create();
        Window window = w.getWindow();
        View dialogView = window.getDecorView();

        // Always true here, since only the constructor assigns the field; the check just guards
        // the cast.
        if (backgroundDrawable instanceof MaterialShapeDrawable) {
            final MaterialShapeDrawable materialShapeDrawable = (MaterialShapeDrawable)backgroundDrawable;
            // Matches the shape's elevation, and with it its overlay tint, to the window's actual
            // elevation.
            materialShapeDrawable.setElevation(ViewCompat.getElevation(dialogView));
        }

        // Example: insets of 24, 80, 24, 80 leave the visible card 48 px narrower and 160 px
        // shorter than the window.
        Drawable drawable = DialogInsets.createInsetDrawable(backgroundDrawable, insets);

        // the window background is the shape drawable inset by the dialog insets
        window.setBackgroundDrawable(drawable);

        // Uses the same insets again, so touches are judged against the visible inset card, not
        // the whole window.
        dialogView.setOnTouchListener(new InsetDialogOnTouchListener(w, insets));
        return w;
    }

    @Override
    public AlertDialogBuilder setTitle(int titleId) {
        // Each override below only calls super and casts; the superclass returns this same
        // builder, so the cast holds and chained calls keep this type.
        return (AlertDialogBuilder)super.setTitle(titleId);
    }

    @Override
    public AlertDialogBuilder setNegativeButton(CharSequence textId, DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setNegativeButton(textId, listener);
    }

    @Override
    public AlertDialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setPositiveButton(resId, listener);
    }

    @Override
    public AlertDialogBuilder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
        return (AlertDialogBuilder)super.setNeutralButton(resId, listener);
    }

    @Override
    public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        return (AlertDialogBuilder)super.setOnDismissListener(onDismissListener);
    }

    @Override
    public AlertDialogBuilder setMessage(CharSequence message) {
        return (AlertDialogBuilder)super.setMessage(message);
    }

    @Override
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        return (AlertDialogBuilder)super.setCancelable(cancelable);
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
    public AlertDialogBuilder setTitle(CharSequence textId) {
        return (AlertDialogBuilder)super.setTitle(textId);
    }

    @Override
    public AlertDialogBuilder setView(View view) {
        return (AlertDialogBuilder)super.setView(view);
    }
}
