/*
 * View animator that reads a start and an end slide offset in pixels from dimension resources at
 * construction, and takes its timing from the base class.
 */
package view.animation;

import android.content.res.Resources;
import android.view.View;

import app.res.DimenIds;

public class SlideAnimator extends ViewAnimatorBase {

    private final float startOffset;
    private final float endOffset;

    public SlideAnimator(View view) {
        super(view);

        Resources resources = view.getResources();
        startOffset = resources.getDimension(DimenIds.slideStartOffset);
        endOffset = resources.getDimension(DimenIds.slideEndOffset);
    }
}
