/*
 * A TextView that shrinks its text until it fits the view's inner box. A binary search picks the
 * size, and a SizeTester lays the text out at each trial size. Size changes, text changes,
 * line-count settings and minimum or maximum size changes all lead to performResize, which
 * measures the available width and height and applies the chosen pixel size through the
 * superclass. Found sizes are cached by text length until the text, the view size or the maximum
 * size changes. The view also loads the Roboto Light font from assets.
 */
package com.elbeno.copymydata.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

public class TextViewAutosize extends TextView {

    /**
     * Available box for the text. left and top stay 0, while right and bottom are set to the inner
     * width and height in performResize.
     */
    private final RectF textBounds = new RectF();
    /**
     * Maps text length to a found pixel size. A stored 0 can't be told apart from a missing entry.
     */
    private final SparseIntArray sizeCache = new SparseIntArray();
    private final SizeTester sizeTester;
    private TextPaint textPaint;
    private float maxTextSize;
    private float minTextSize;
    private float lineSpacingMult = 1.0f;
    private float lineSpacingAdd = 0.0f;
    private int layoutWidth;
    private boolean cacheEnabled = true;
    private boolean ready = false;
    /**
     * -1 means no line limit. The overridden getMaxLines returns this field, not the superclass
     * value.
     */
    private int maxLines;

    public TextViewAutosize(Context context) {
        this(context, null, 0);

        initFont();
    }

    public TextViewAutosize(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        initFont();
    }

    public TextViewAutosize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFont();

        // The lower bound defaults to 12sp, converted to pixels for this display.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // The size given through XML or the style becomes the upper bound that the search must
        // stay below.
        maxTextSize = getTextSize();

        if (maxLines == 0)
            maxLines = -1;

        // measure returns -1 when the text at the trial size fits within availableSpace and 1 when
        // it doesn't, including when it needs more lines than maxLines allows.
        sizeTester = new SizeTester() {
            final RectF bounds = new RectF();

            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public int measure(int size, RectF availableSpace) {

                RectF next = bounds;
                float nextFloat;

                textPaint.setTextSize(size);
                final String text = getText().toString();

                final boolean singleline = getMaxLines() == 1;
                if (singleline) {
                    // On a single line, the height is one line's font spacing and the width is the
                    // full unwrapped text width.
                    bounds.bottom = textPaint.getFontSpacing();
                    nextFloat = textPaint.measureText(text);
                } else {
                    // Wraps at layoutWidth, which performResize must have set first. The height
                    // comes from the whole layout and the width from the widest line.
                    final StaticLayout layout = new StaticLayout(text, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingAdd, true);

                    // Return too big if there are too many lines
                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines())
                        return 1;

                    bounds.bottom = layout.getHeight();

                    int maxWidth = -1;
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (maxWidth < (layout.getLineRight(i) - layout.getLineLeft(i)))
                            maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
                    }

                    nextFloat = maxWidth;
                }

                next.right = nextFloat;

                // Both rectangles start at the origin, so contains effectively compares width and
                // height only.
                bounds.offsetTo(0, 0);
                if (availableSpace.contains(bounds)) {
                    return -1;
                }

                return 1;
            }
        };

        ready = true;
    }

    public void initFont() {
        if (isInEditMode()) {
            return;
        }

        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/robotolight.ttf");
        setTypeface(tf);
    }

    /**
     * A cached size is reused for any text of the same length, even if its content is different.
     */
    private int findBestSize(int min, int max, SizeTester sizeTester, RectF availableSpace) {
        if (!cacheEnabled) {
            return binarySearchSize(min, max, sizeTester, availableSpace);
        }

        // Sizes are cached by text length
        String text = getText().toString();
        int key = text == null ? 0 : text.length();
        int size = sizeCache.get(key);
        // A size of 0 means no entry was cached, so the search runs and its result is stored.
        if (size != 0) {
            return size;
        }

        size = binarySearchSize(min, max, sizeTester, availableSpace);
        sizeCache.put(key, size);

        return size;
    }

    private void setAutoTextSize(int minPixels) {
        int newText = findBestSize(minPixels, (int) maxTextSize, sizeTester, textBounds);

        // Applied in pixels straight to the superclass, which skips this class's setTextSize
        // overrides and so leaves maxTextSize alone.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newText);
    }

    /**
     * Only sizes from min to max - 1 are tried. With min 12 and max 16, suppose 13 and 14 fit and
     * 15 doesn't. Trying 13 fits, so best becomes 12 and lo becomes 14. Trying 14 fits, so best
     * becomes 14 and lo becomes 15. Trying 15 is too big, so hi becomes 14 and best becomes 14.
     * The search then stops and returns 14.
     */
    private int binarySearchSize(int min, int max, SizeTester sizeTester, RectF availableSpace) {
        int bestSize = min, lo = min, hi = max - 1;

        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.measure(mid, availableSpace);
            if (midValCmp < 0) {
                // Text is too small
                bestSize = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                // Text is too big
                hi = mid - 1;
                bestSize = hi;
            } else {
                // Exact match, no need to look further
                bestSize = mid;
                break;
            }
        }
        return bestSize;
    }

    private void requestResize() {
        performResize();
    }

    private void performResize() {
        // Skipped during construction, until the SizeTester exists.
        if (!ready)
            return;

        float minTextSizeForMeasurement = minTextSize;
        // Example: a 300 by 100 view with 10px compound padding on each side gives layoutWidth 280
        // and targetHeight 80.
        int targetHeight = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();

        // Set the layout width
        layoutWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

        // If width is too small stop
        if (layoutWidth <= 0)
            return;

        textBounds.right = layoutWidth;
        textBounds.bottom = targetHeight;

        setAutoTextSize((int) minTextSizeForMeasurement);
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cleared before any early return, so a later resize never reuses a size found for the old
        // dimensions.
        sizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            requestResize();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Cached sizes were measured for the previous text; the super constructor calls this
        // before the cache exists.
        if (ready)
            sizeCache.clear();
        requestResize();
    }

    public void setEnableSizeCache(boolean enable) {
        cacheEnabled = enable;
        sizeCache.clear();
        performResize();
    }

    /**
     * Set the lower text size limit and resize the text
     *
     * @param minTextSize the minimum size to use for text in this view
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestResize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Spacing is stored for the next resize but doesn't trigger one.
        super.setLineSpacing(add, mult);

        lineSpacingMult = mult;
        lineSpacingAdd = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);

        maxLines = lines;
        requestResize();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);

        maxLines = maxlines;
        requestResize();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();

        maxLines = 1;
        requestResize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);

        maxLines = singleLine ? 1 : -1;
        requestResize();
    }

    @Override
    public void setTextSize(float size) {
        maxTextSize = size;
        sizeCache.clear();
        performResize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context context = getContext();
        Resources r;
        if (context == null)
            r = Resources.getSystem();
        else
            r = context.getResources();

        // Converts the given unit to pixels. For example, 20sp at a 2.0 scaled density gives an
        // upper bound of 40px.
        maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());

        sizeCache.clear();
        performResize();
    }

    @Override
    public void setTypeface(Typeface tf) {
        // The measuring paint is a separate copy created on the first call. It only picks up the
        // typeface passed here and the size set in measure.
        if (textPaint == null) {
            textPaint = new TextPaint(getPaint());
        }
        textPaint.setTypeface(tf);
        performResize();

        super.setTypeface(tf);
    }

    private interface SizeTester {

        public int measure(int size, RectF availableSpace);

    }

}
