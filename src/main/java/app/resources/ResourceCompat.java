/*
 * Static helpers that load resources by id: drawables through the appcompat
 * ResourceManagerInternal singleton and color state lists through ContextCompat.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

public abstract class ResourceCompat {
    public static Drawable getDrawable(Context context, int id) {
        ResourceManagerInternal nv = ResourceManagerInternal.get();
        return nv.getDrawable(context, id);
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }

}
