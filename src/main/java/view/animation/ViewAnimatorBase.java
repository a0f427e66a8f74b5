/*
 * Shared base for view animators: at construction it resolves an interpolator and long, medium and
 * short durations from theme attributes through AnimUtils, passing built-in fallbacks, and keeps
 * the view for subclasses.
 */
package view.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import app.res.AttributeIds;

public abstract class ViewAnimatorBase {

    protected final View view;
    private final TimeInterpolator interpolator;
    protected final int longDuration,
        mediumDuration,
        shortDuration;

    public ViewAnimatorBase(View view) {
        this.view = view;

        Context context = view.getContext();
        interpolator = AnimUtils.resolveInterpolator(context,
            AttributeIds.interpolator,
            androidx.core.view.animation.PathInterpolatorCompat.create(0f, 0f, 0f, 1f));

        longDuration = AnimUtils.resolveDuration(context, AttributeIds.longDuration, 300);
        mediumDuration = AnimUtils.resolveDuration(context, AttributeIds.mediumDuration, 150);
        shortDuration = AnimUtils.resolveDuration(context, AttributeIds.shortDuration, 100);
    }
}
