/*
 * Filters text entering a TextView through EmojiCompat once its fonts have loaded, replacing only
 * the inserted range. While loading is still pending, it registers a callback that reprocesses the
 * whole text when loading finishes and restores the selection. The callback holds the view and the
 * filter only weakly, and it acts only if this filter instance is still installed on the view.
 */
package app.emoji.input;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiInputFilter implements InputFilter {

    private final TextView textView;
    private androidx.emoji2.text.EmojiCompat.InitCallback callback;

    EmojiInputFilter(TextView textView) {
        this.textView = textView;
    }

    /**
     * The callback is created once and reused, so every registration passes the same object.
     */
    private androidx.emoji2.text.EmojiCompat.InitCallback getCallback() {
        if (callback == null) {
            callback = new ViewRefreshCallback(
                    this.textView,
                    this
            );
        }
        return callback;
    }

    @Override
    public CharSequence filter(
            CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend
    ) {

        // In the layout editor preview the text is accepted unchanged, and EmojiCompat is not
        // touched.
        if (textView.isInEditMode()) {
            return source;
        } else {
            final int loadState =
                    androidx.emoji2.text.EmojiCompat.get().getLoadState();
            switch (loadState) {
                case androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED:
                    // Processing is skipped only when the edit replaces nothing in an empty
                    // destination and the source is the view's own current text object, that is
                    // when dstart, dend and dest.length() are all 0 and source is getText().
                    final boolean processRequired =
                            (dend != 0 || dstart != 0 || dest.length() != 0) ||
                                    source != textView.getText();
                    if (!processRequired) {
                        return source;
                    }
                    if (source != null) {
                        // Under the InputFilter contract the return value replaces source[start,
                        // end), so the range is cut out first and only the inserted text is
                        // processed.
                        if (start != 0 || end != source.length()) {
                            source = source.subSequence(start, end);
                        }
                        source = androidx.emoji2.text.EmojiCompat.get().process(source, 0, source.length());
                    }
                    break;
                case androidx.emoji2.text.EmojiCompat.LOAD_STATE_LOADING:
                    // fall through
                case androidx.emoji2.text.EmojiCompat.LOAD_STATE_DEFAULT:
                    // refresh the text once loading has finished
                    androidx.emoji2.text.EmojiCompat.get().registerInitCallback(
                            getCallback()
                    );
                    break;
                // For any other load state, such as a failure, the text passes through unchanged.
                default:
                    break;
            }
            return source;
        }
    }


    /**
     * Weak references keep a pending EmojiCompat callback from holding the view or the filter in
     * memory.
     */
    private static class ViewRefreshCallback extends androidx.emoji2.text.EmojiCompat.InitCallback {
        private final Reference viewRef;
        private final Reference filterRef;

        ViewRefreshCallback(TextView textView, EmojiInputFilter inputFilter) {
            viewRef = new WeakReference<>(textView);
            filterRef = new WeakReference<>(inputFilter);
        }

        /**
         * Compares by identity, so the refresh happens only while this exact filter instance is
         * still in the view's filters; once emoji support removes it, the callback does nothing.
         */
        private boolean hasFilter(final TextView textView, final InputFilter filter) {
            if (filter != null && textView != null) {
                final InputFilter[] filters =
                        textView.getFilters();

                if (filters == null) {
                    return false;
                }

                for (int i = 0; i < filters.length; i++) {
                    final InputFilter f = filters[i];
                    if (f == filter) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            final TextView textView = (TextView) viewRef.get();
            if (hasFilter(
                    textView, (InputFilter) filterRef.get())) {

                // Only views attached to a window get their text replaced.
                if (textView.isAttachedToWindow()) {
                    final CharSequence text = textView.getText();
                    final CharSequence processed =
                            androidx.emoji2.text.EmojiCompat.get().process(text);

                    // Only a different instance is written back; the selection is read from the
                    // processed text before setText and applied to it again afterwards.
                    if (text != processed) {
                        final int selectionStart = Selection.getSelectionStart(processed);
                        final int selectionEnd = Selection.getSelectionEnd(processed);
                        textView.setText(processed);
                        if (processed instanceof Spannable) {
                            final Spannable processedSpannable = (Spannable) processed;
                            EmojiInputFilter.setSelectionSafely(
                                    processedSpannable, selectionStart, selectionEnd
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * A negative value means no position is set: with start 3 and end -1 the cursor goes to 3, and
     * with both negative nothing changes.
     */
    static void setSelectionSafely(Spannable spannable, int start, int end) {
        if (start >= 0 && end >= 0) {
            Selection.setSelection(spannable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(spannable, start);
        } else if (end >= 0) {
            Selection.setSelection(spannable, end);
        }
    }
}
