package app.emoji.input;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Wraps a view's transformation method: the text it produces is then run through EmojiCompat,
 * once EmojiCompat has loaded. Before that, and in the layout editor, the wrapped result passes
 * through as it is. A null wrapped method means the text is only processed.
 */
class EmojiTransformationMethod implements TransformationMethod {

    private final TransformationMethod transformationMethod;

    EmojiTransformationMethod(TransformationMethod transformationMethod) {
        this.transformationMethod = transformationMethod;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (view.isInEditMode()) {
            return source;
        }

        if (transformationMethod != null) {
            source = transformationMethod.getTransformation(source, view);
        }

        if (source != null
                && androidx.emoji2.text.EmojiCompat.get().getLoadState()
                == androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return androidx.emoji2.text.EmojiCompat.get().process(source);
        }
        return source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused,
            int direction, Rect previouslyFocusedRect) {
        if (transformationMethod != null) {
            transformationMethod.onFocusChanged(view, sourceText, focused, direction,
                    previouslyFocusedRect);
        }
    }

    TransformationMethod getOriginalTransformationMethod() {
        return transformationMethod;
    }
}
