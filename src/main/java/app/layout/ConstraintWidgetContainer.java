/*
 * Keeps a container's padding, measured size and dirty flag, and measures its child widgets with a
 * measurer taken from the parent, which is cast to LayoutRoot. One MeasureParams object is reused
 * for every measurement. Inputs are written into it, the measurer fills its result fields, and
 * those results are copied onto the widget before the next call overwrites them. Start and end
 * padding become left and right only when resolveHorizontalPadding is called with the layout
 * direction.
 */
package app.layout;

import app.measure.LayoutMeasurer;

public abstract class ConstraintWidgetContainer extends WidgetBase {
    private boolean dirty = false;
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    protected LayoutMeasurer.MeasureParams measureParams = new LayoutMeasurer.MeasureParams();
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int startPadding = 0;
    private int endPadding = 0;
    private int resolvedLeft = 0;
    private int resolvedRight = 0;
    LayoutMeasurer.Measurer measurer = null;

    public abstract void setFrame(int left, int top, int right, int bottom);

    /**
     * Sets the four sides and start/end to one value but leaves resolved left and right untouched.
     * They keep their old values until resolveHorizontalPadding or a setter that writes them runs.
     */
    public void setPadding(int padding) {
        this.paddingRight = padding;
        this.paddingLeft = padding;
        this.paddingBottom = padding;
        this.paddingTop = padding;
        this.startPadding = padding;
        this.endPadding = padding;
    }

    public void setPaddingLeft(int padding) {
        this.paddingLeft = padding;
    }

    public void setPaddingRight(int padding) {
        this.paddingRight = padding;
        this.resolvedRight = padding;
    }

    public void setPaddingTop(int padding) {
        this.paddingTop = padding;
    }

    public void setPaddingBottom(int padding) {
        this.paddingBottom = padding;
    }

    /**
     * Until resolveHorizontalPadding runs, both resolved sides hold the start value; for example
     * setPaddingStart(8) gives resolved left 8 and resolved right 8.
     */
    public void setPaddingStart(int padding) {
        this.startPadding = padding;
        this.resolvedLeft = padding;
        this.resolvedRight = padding;
    }

    public void setEndPadding(int padding) {
        this.endPadding = padding;
    }

    /**
     * Does nothing when start and end are both 0, so earlier resolved values stay. Otherwise it
     * maps start and end onto left and right by direction: start 8 and end 0 with rtl true gives
     * resolved left 0 and right 8, and with rtl false gives left 8 and right 0.
     */
    public void resolveHorizontalPadding(boolean rtl) {
        if (this.startPadding > 0 || this.endPadding > 0) {
            if (rtl) {
                this.resolvedLeft = this.endPadding;
                this.resolvedRight = this.startPadding;
                return;
            }
            this.resolvedLeft = this.startPadding;
            this.resolvedRight = this.endPadding;
        }
    }

    public int getPaddingLeft() {
        return this.paddingLeft;
    }

    public int getPaddingTop() {
        return this.paddingTop;
    }

    public int getResolvedLeft() {
        return this.resolvedLeft;
    }

    public int getResolvedRight() {
        return this.resolvedRight;
    }

    protected void setMeasuredDimension(int widthSize, int heightSize) {
        this.measuredWidth = widthSize;
        this.measuredHeight = heightSize;
    }

    public int getMeasuredWidth() {
        return this.measuredWidth;
    }

    public int getMeasuredHeight() {
        return this.measuredHeight;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * The loop re-reads the cached measurer on each pass. When none is cached and a parent exists,
     * the first pass stores the parent's measurer and the next pass measures with it. Besides
     * size, the baseline flag and baseline distance are copied onto the widget.
     */
    protected void measureChild(LayoutWidget widget, LayoutWidget.DimensionBehaviour horizontalBehavior, int width, LayoutWidget.DimensionBehaviour verticalBehavior, int height) {
        while (true) {
            LayoutMeasurer.Measurer measurer = this.measurer;
            if (measurer == null && getParent() != null) {
                this.measurer = ((LayoutRoot) getParent()).getMeasurer();
            } else {
                LayoutMeasurer.MeasureParams measureParams = this.measureParams;
                measureParams.horizontalBehavior = horizontalBehavior;
                measureParams.verticalBehavior = verticalBehavior;
                measureParams.horizontalDimension = width;
                measureParams.verticalDimension = height;
                measurer.measure(widget, measureParams);
                widget.setWidth(this.measureParams.measuredWidth);
                widget.setHeight(this.measureParams.measuredHeight);
                widget.setHasBaseline(this.measureParams.measuredHasBaseline);
                widget.setBaselineDistance(this.measureParams.measuredBaseline);
                return;
            }
        }
    }

    /**
     * Returns false without touching any child when there is no parent or the parent offers no
     * measurer. The measurer is read fresh from the parent here, not from the cached field.
     */
    protected boolean applyWrapContent() {
        LayoutMeasurer.Measurer measurer;
        LayoutWidget layoutWidget = this.parent;
        if (layoutWidget != null) {
            measurer = ((LayoutRoot) layoutWidget).getMeasurer();
        } else {
            measurer = null;
        }
        if (measurer == null) {
            return false;
        }
        for (int i = 0; i < this.widgetsCount; i++) {
            LayoutWidget widget = this.widgets[i];
            if (widget != null && !(widget instanceof LayoutGuide)) {
                LayoutWidget.DimensionBehaviour horizontalBehaviour = widget.getDimensionBehaviour(0);
                LayoutWidget.DimensionBehaviour verticalBehaviour = widget.getDimensionBehaviour(1);
                LayoutWidget.DimensionBehaviour matchConstraints = LayoutWidget.DimensionBehaviour.MATCH_CONSTRAINT;
                // Widgets that match constraints on both axes are left unmeasured here.
                boolean bothMatchConstraints = true;
                // A matchConstraintDefaultWidth of 1 makes this axis count as not matching, so
                // such a widget is still measured, with WRAP_CONTENT on that axis.
                boolean horizontalMatch = horizontalBehaviour == matchConstraints && widget.matchConstraintDefaultWidth != 1;
                boolean verticalMatch = verticalBehaviour == matchConstraints && widget.matchConstraintDefaultHeight != 1;
                if (!horizontalMatch || !verticalMatch) {
                    bothMatchConstraints = false;
                }
                if (!bothMatchConstraints) {
                    // Any remaining MATCH_CONSTRAINT axis is measured as WRAP_CONTENT, using the
                    // widget's current size as the dimension. For example, horizontal
                    // MATCH_CONSTRAINT with default 0 and vertical WRAP_CONTENT is measured as
                    // WRAP_CONTENT on both axes.
                    if (horizontalBehaviour == matchConstraints) {
                        horizontalBehaviour = LayoutWidget.DimensionBehaviour.WRAP_CONTENT;
                    }
                    if (verticalBehaviour == matchConstraints) {
                        verticalBehaviour = LayoutWidget.DimensionBehaviour.WRAP_CONTENT;
                    }
                    LayoutMeasurer.MeasureParams measureParams = this.measureParams;
                    measureParams.horizontalBehavior = horizontalBehaviour;
                    measureParams.verticalBehavior = verticalBehaviour;
                    measureParams.horizontalDimension = widget.getWidth();
                    this.measureParams.verticalDimension = widget.getHeight();
                    measurer.measure(widget, this.measureParams);
                    widget.setWidth(this.measureParams.measuredWidth);
                    widget.setHeight(this.measureParams.measuredHeight);
                    // Unlike measureChild, the baseline flag is not copied here; only width,
                    // height and baseline distance are.
                    widget.setBaselineDistance(this.measureParams.measuredBaseline);
                }
            }
        }
        return true;
    }

    @Override
    public void onWidgetUpdate(LayoutRoot layoutRoot) {
        markChildrenDirty();
    }

    /**
     * Flags each non-null child in the first widgetsCount slots for remeasurement; onWidgetUpdate
     * calls this on any root update.
     */
    public void markChildrenDirty() {
        for (int i = 0; i < this.widgetsCount; i++) {
            LayoutWidget widget = this.widgets[i];
            if (widget != null) {
                widget.setMeasureRequested(true);
            }
        }
    }
}
