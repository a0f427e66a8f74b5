/*
 * Builds a RippleDrawable from one background color. The ripple color is that color shifted by
 * 0.2: lightened by 20% when every channel allows it, and darkened by 20% otherwise. The content
 * is a plain ColorDrawable and the mask is a rounded rectangle with radius 3.
 */
package app.pin.model;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

public abstract class RippleUtils {

    private static boolean canLightenColor(int color, double factor) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return canLightenChannel(red, factor) && canLightenChannel(green, factor) && canLightenChannel(blue, factor);
    }

    /**
     * Receives one channel value from 0 to 255, which sits in the blue byte, so red and green read
     * 0. The test reduces to channel * (1 + factor) < 255, which at 0.2 holds up to 212.
     */
    private static boolean canLightenChannel(int channel, double factor) {
        int red = Color.red(channel);
        int green = Color.green(channel);
        int blue = Color.blue(channel);

        return ((red + (red * factor)) < 255) && ((green + (green * factor)) < 255) && ((blue + (factor * blue)) < 255);
    }

    private static int darkenColor(int color, double factor) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(Color.alpha(color), darkenChannel(red, factor), darkenChannel(green, factor), darkenChannel(blue, factor));
    }

    private static int darkenChannel(int channel, double factor) {
        // Truncates: 201 at 0.2 gives 160.8, so 160. The floor of 0 matters only for factors above
        // 1.
        return (int)Math.max(channel - (channel * factor), 0);
    }

    private static Drawable createBackgroundShape(int backgroundColor) {
        float radii[] = new float[8];

        // Eight values: an x and a y radius for each of the four corners.
        Arrays.fill(radii, 3);

        RoundRectShape rr = new RoundRectShape(radii, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);

        drawable.getPaint().setColor(backgroundColor);

        return drawable;
    }

    public static Drawable createRippleDrawable(int backgroundColor) {
        ColorStateList rippleColorStateList = ColorStateList.valueOf(shiftColor(backgroundColor, 0.2));
        ColorDrawable backgroundDrawable = new ColorDrawable(backgroundColor);
        Drawable shapeDrawable = createBackgroundShape(backgroundColor);

        return new RippleDrawable(rippleColorStateList, backgroundDrawable, shapeDrawable);
    }

    private static int lightenColor(int color, double factor) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(Color.alpha(color), lightenChannel(red, factor), lightenChannel(green, factor), lightenChannel(blue, factor));
    }

    private static int lightenChannel(int channel, double factor) {
        // 100 at 0.2 gives 120; results above 255 are capped.
        return (int)Math.min(channel + (channel * factor), 255);
    }

    private static int shiftColor(int color, double coefficient) {
        // All or nothing: (100, 150, 200) lightens to (120, 180, 240), but a single channel of 230
        // darkens the whole color. Alpha is kept either way.
        return canLightenColor(color, coefficient) ? lightenColor(color, coefficient) : darkenColor(color, coefficient);
    }
}
