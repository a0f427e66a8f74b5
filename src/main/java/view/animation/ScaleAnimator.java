/*
 * View animator that reads start, middle and end scale offsets, as pixel values from
 * Resources.getDimension, once at construction; the interpolator and durations come from the base
 * class.
 */
package view.animation;

import android.content.res.Resources;
import android.view.View;

import app.res.DimenIds;

public class ScaleAnimator extends ViewAnimatorBase {

    private final float startOffset;
    private final float middleOffset;
    private final float endOffset;

    public ScaleAnimator(View view) {
        super(view);

        Resources resources = view.getResources();
        startOffset = resources.getDimension(DimenIds.scaleStartOffset);
        middleOffset = resources.getDimension(DimenIds.scaleMiddleOffset);
        endOffset = resources.getDimension(DimenIds.scaleEndOffset);
    }
}
