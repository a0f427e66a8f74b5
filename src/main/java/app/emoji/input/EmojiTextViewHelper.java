/*
 * Controls emoji support for one TextView by adding or removing an EmojiInputFilter in its filter
 * chain and by wrapping or unwrapping its TransformationMethod, according to an enabled flag. With
 * expectInitialized false, a delegate checks EmojiCompat.isConfigured on every call. While
 * EmojiCompat is not configured, the delegate leaves filters and transformations untouched and
 * only records the flag. Otherwise the implementation acts directly. Callers pass in the view's
 * current filters or transformation and apply the returned value themselves.
 */
package app.emoji.input;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.core.util.Preconditions;

public final class EmojiTextViewHelper {

    private final EmojiHelperBase helper;

    public EmojiTextViewHelper(
            TextView textView, boolean expectInitialized
    ) {
        // A null view fails here, before any helper is built.
        Preconditions.checkNotNull(textView, "textView cannot be null");
        if (!expectInitialized) {
            helper = new EmojiHelperDelegate(textView);
        } else {
            helper = new EmojiHelperImpl(textView);
        }
    }

    public InputFilter[] applyFilters(InputFilter[] filters) {
        return helper.applyFilters(filters);
    }

    public boolean isEnabled() {
        return helper.isEnabled();
    }

    public void setAllCaps(boolean allCaps) {
        helper.setAllCaps(allCaps);
    }

    public void setEnabled(boolean enabled) {
        helper.setEnabled(enabled);
    }

    public TransformationMethod wrapTransformationMethod(
            TransformationMethod transformationMethod
    ) {
        return helper.wrapTransformationMethod(transformationMethod);
    }


    /**
     * Common operations of the direct implementation and the configuration-checking delegate, so
     * the public methods can forward without knowing which one is in use.
     */
    static abstract class EmojiHelperBase {

        abstract InputFilter[] applyFilters(InputFilter[] filters);

        public abstract boolean isEnabled();

        abstract void setAllCaps(boolean allCaps);

        abstract void setEnabled(boolean enabled);

        abstract TransformationMethod wrapTransformationMethod(
                TransformationMethod transformationMethod
        );
    }


    /**
     * Guards every operation with a fresh isConfigured check, so it starts working as soon as
     * EmojiCompat becomes configured, with no need to rebuild the helper.
     */
    private static class EmojiHelperDelegate extends EmojiHelperBase {
        private final EmojiHelperImpl delegate;

        EmojiHelperDelegate(TextView textView) {
            delegate = new EmojiHelperImpl(textView);
        }

        private boolean isDisabled() {
            return !androidx.emoji2.text.EmojiCompat.isConfigured();
        }

        @Override
        InputFilter[] applyFilters(InputFilter[] filters) {
            if (isDisabled()) {
                return filters;
            }
            return delegate.applyFilters(filters);
        }

        @Override
        public boolean isEnabled() {
            return delegate.isEnabled();
        }

        @Override
        void setAllCaps(boolean allCaps) {
            if (isDisabled()) {
                return;
            }
            delegate.setAllCaps(allCaps);
        }

        @Override
        void setEnabled(boolean enabled) {
            if (isDisabled()) {
                // When not configured, only the flag is stored, so later calls still honour it
                // without the view being touched now.
                delegate.setEnabledWithoutUpdate(enabled);
            } else {
                delegate.setEnabled(enabled);
            }
        }

        @Override
        TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
            if (isDisabled()) {
                return transformationMethod;
            }
            return delegate.wrapTransformationMethod(transformationMethod);
        }
    }


    /**
     * Works on the view directly; enabled starts true, and the single filter instance it creates
     * is the one that addFilter looks for by identity.
     */
    private static class EmojiHelperImpl extends EmojiHelperBase {
        private final TextView textView;
        private final EmojiInputFilter filter;
        private boolean enabled;

        EmojiHelperImpl(TextView textView) {
            this.textView = textView;
            enabled = true;
            filter = new EmojiInputFilter(textView);
        }

        /**
         * Returns the same array when this helper's filter is already present. Otherwise it
         * returns a copy one element longer with the filter appended, so [a, b] becomes [a, b,
         * emoji]. The input array is never modified.
         */
        private InputFilter[] addFilter(InputFilter[] filters) {
            InputFilter[] newFilters = filters;
            for (int i = 0, length = newFilters.length; i < length; i++) {
                if (newFilters[i] == filter) {
                    return newFilters;
                }
            }

            final int newFiltersCurrentIndex = newFilters.length;
            final InputFilter[] allFilters =
                    new InputFilter[newFiltersCurrentIndex + 1];
            System.arraycopy(
                    newFilters, 0, allFilters, 0, newFiltersCurrentIndex
            );
            allFilters[newFiltersCurrentIndex] = filter;
            newFilters = allFilters;

            return newFilters;
        }

        /**
         * Records the index of every EmojiInputFilter, including those added by other helpers,
         * keyed by position.
         */
        private SparseArray collectEmojiFilters(InputFilter[] filters) {
            SparseArray inputFilters = new SparseArray<>(1);
            for (int i = 0; i < filters.length; i++) {
                final InputFilter inputFilter = filters[i];
                if (inputFilter instanceof EmojiInputFilter) {
                    inputFilters.put(i, inputFilter);
                }
            }
            return inputFilters;
        }

        /**
         * Removes every EmojiInputFilter, not only this helper's one: [a, emoji, b] becomes [a,
         * b]. The original array is returned when there is none to remove.
         */
        private InputFilter[] removeEmojiFilter(InputFilter[] filters) {
            final SparseArray emojiInputFilters =
                    collectEmojiFilters(filters);

            if (emojiInputFilters.size() == 0) {
                return filters;
            }
            final int length = filters.length;
            final InputFilter[] newFilters =
                    new InputFilter[filters.length - emojiInputFilters.size()];

            int newIndex = 0;
            for (int i = 0; i < length; i++) {
                if (emojiInputFilters.indexOfKey(i) < 0) {
                    newFilters[newIndex] = filters[i];
                    newIndex++;
                }
            }
            return newFilters;
        }

        private TransformationMethod unwrapTransformationMethod(
                TransformationMethod transformationMethod
        ) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod).getOriginalTransformationMethod();
            }
            return transformationMethod;
        }

        /**
         * Reads the view's current filters, adds or removes the emoji filter according to the
         * flag, and writes the result back.
         */
        private void updateFilters() {
            InputFilter[] filters =
                    textView.getFilters();
            filters = applyFilters(filters);
            textView.setFilters(filters);
        }

        /**
         * A password transformation is never wrapped, and an existing EmojiTransformationMethod is
         * not wrapped a second time.
         */
        private TransformationMethod wrapTransformationMethodIfNeeded(
                TransformationMethod transformationMethod
        ) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            } else if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            }
            return new EmojiTransformationMethod(transformationMethod);
        }

        @Override
        InputFilter[] applyFilters(InputFilter[] filters) {
            if (!(enabled)) {
                return removeEmojiFilter(filters);
            }
            return addFilter(filters);
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        void setAllCaps(boolean allCaps) {
            // Only turning caps on re-applies the transformation; passing false leaves the current
            // one in place.
            if (allCaps) {
                updateTransformationMethod();
            }
        }

        @Override
        void setEnabled(boolean enabled) {
            // The flag is set first, so both updates below already see the new value.
            this.enabled = enabled;
            updateTransformationMethod();
            updateFilters();
        }

        @Override
        TransformationMethod wrapTransformationMethod(
                TransformationMethod transformationMethod
        ) {
            if (enabled) {
                return wrapTransformationMethodIfNeeded(transformationMethod);
            }
            return unwrapTransformationMethod(transformationMethod);
        }

        /**
         * Used by the delegate while EmojiCompat is not configured: the flag changes, but the view
         * keeps its filters and transformation.
         */
        void setEnabledWithoutUpdate(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Wraps or unwraps the view's current transformation according to the flag and sets the
         * result back on the view.
         */
        void updateTransformationMethod() {
            final TransformationMethod previousValue =
                    this.textView.getTransformationMethod();
            final TransformationMethod nextValue =
                    wrapTransformationMethod(previousValue);
            textView.setTransformationMethod(nextValue);
        }
    }
}
