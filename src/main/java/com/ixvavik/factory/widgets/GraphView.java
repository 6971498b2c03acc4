/*
 * Draws a line graph of the values of a subscribed statistic. setStatistic posts events that move
 * the subscriber from the old statistic to the new one. The subscriber's onChange copies the
 * statistic's values into mValues through populate and schedules a repaint. draw then works out a
 * padded value range, paints the frame, the guide lines and three value labels, and plots the
 * values as one path clipped inside the border. The mDrawing flag is shared by onChange and draw,
 * so the buffer is not refilled while a draw is reading it.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.NumberFormatter;
import com.ixvavik.factory.R;
import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.ManagerStats;
import com.ixvavik.factory.core.StatisticBalance;
import com.ixvavik.factory.events.EventClearStats;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;

/**
 * Draws a line graph of a changing subscribed to ManagerStats.Statistic.
 */
public class GraphView extends View {

    /**
     * Lower bound, in value units, for the padding added above and below the data range in draw.
     * Because of it, a flat series still gets a range at least 4 wide before the zero clamp.
     */
    private static final double MINIMUM_VALUE_PADDING = 2;

    private static final float LABEL_SIZE_SP = 14;
    private static final String LABEL_FORMAT = "%.1f";
    private static final float BORDER_WIDTH_DP = 2;
    private static final float PLOT_WIDTH_DP = 3;

    /**
     * Statistic currently shown. It is null until setStatistic is called; while it is null a long
     * press posts nothing and labels use the plain decimal format.
     */
    private ManagerStats.Statistic mStat;

    /**
     * Set for the length of draw. While it is set, onChange skips refilling mValues, and a draw
     * entered again returns without painting.
     */
    private boolean mDrawing = false;

    /**
     * Number of leading entries of mValues that hold data. getRange and the plot loop read only
     * these.
     */
    private int mValueCount = 0;
    /**
     * Buffer sized to the default mark count and filled in place by populate, whose return value
     * becomes mValueCount.
     */
    private double[] mValues = new double[ManagerStats.MAX_MARKS_DEFAULT];

    private float mBorderWidth;
    private float mPlotWidth;
    private float mLabelSize;

    private int mBackgroundColor;
    private int mBorderColor;
    private int mPlotColor;
    private int mTextColor;

    private final Paint mPaint;
    private final Path mPath;

    private Subscriber mStatSub;

    public GraphView(Context context, AttributeSet attr) {
        super(context, attr);

        Resources res = this.getResources();

        // Sizes are turned into pixels once, here. Dp values scale by density, so 2 dp at density
        // 3 gives 6 px. The label size is in sp, so it also follows the user's font scale.
        mBorderWidth = BORDER_WIDTH_DP * res.getDisplayMetrics().density;
        mPlotWidth = PLOT_WIDTH_DP * res.getDisplayMetrics().density;
        mLabelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_SIZE_SP, res.getDisplayMetrics());
        mBackgroundColor = res.getColor(R.color.neutral);
        mBorderColor = res.getColor(R.color.border_main);
        mPlotColor = res.getColor(R.color.blue_active);
        mTextColor = res.getColor(R.color.text_default);

        // A single Paint is shared by every drawing step, so each step sets the color, style and
        // stroke it needs before it draws.
        mPaint = new Paint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(mLabelSize);
        mPath = new Path();

        // A long press asks for the statistic's recorded values to be cleared, and returning true
        // consumes the gesture.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearStatValues();
                return true;
            }
        });

        mStatSub = new Subscriber() {
            @Override
            public void onError(Subscribable item, ErrorCode code) { }

            @Override
            public boolean shouldExecuteOnUI() {
                return false;
            }

            @Override
            public void onChange(Subscribable item, String key) {
                // If draw is reading mValues, this update is skipped and the next change
                // notification refills the buffer.
                if(!mDrawing) {
                    mValueCount = mStat.populate(mValues);
                    // postInvalidate, unlike invalidate, may be called from any thread.
                    postInvalidate();
                }
            }
        };
    }

    /**
     * Clearing goes out as an event on the factory's queue rather than being done here, and
     * nothing is posted when no statistic is set.
     */
    private void clearStatValues() {
        if(mStat != null)
            ActivityFactory.getFactory().postEvent(new EventClearStats(mStat));
    }

    /**
     * The subscriber is removed from the old statistic before it is added to the new one, so the
     * view listens to one statistic at a time. Passing the statistic already shown posts nothing.
     */
    public void setStatistic(ManagerStats.Statistic stat) {
        if(stat != mStat) {

            if(mStat != null)
                ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(mStat, mStatSub, Subscriber.EventType.REMOVE));

            mStat = stat;

            ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(mStat, mStatSub, Subscriber.EventType.ADD));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if(!mDrawing) {
            mDrawing = true;

            double[] range = getRange(mValues, mValueCount);

            // The padding value requested will not be the actual padding value used if
            // the graph is already "too wide" on the range. i.e. If a graph had a
            // dollar value of 5000.00 but the max was 5001.00, the graph's range would
            // be wildly off and all the line would look like was fluctuating slowly.
            double rangeCalc = range[1] - range[0];
            // Padding is 20% of the data span, but at least 2. Values 100..110 span 10, so padding
            // is max(2, 2) = 2 and the range becomes 98..112. Values 5000..5001 get padding 2 and
            // become 4998..5003.
            double padding = Math.max(MINIMUM_VALUE_PADDING, rangeCalc * 0.2f);

            range[0] -= padding;
            range[1] += padding;

            // The axis never starts below zero: a range 0..1 padded to -2..3 becomes 0..3.
            if (range[0] < 0) {
                range[0] = 0;
            }

            // The span is computed again because valueScale must map the final, padded and clamped
            // range onto the plot height.
            rangeCalc = range[1] - range[0];

            // Labels are measured first so the guide lines, and later the plot, start to the right
            // of the widest label.
            float labelWidth = measureLabels(canvas, range);
            drawBasic(canvas, labelWidth);
            drawRange(canvas, range, labelWidth);

            // Widening by four border widths leaves a gap between the labels and the plot, and
            // plotWidth is whatever remains to the right.
            labelWidth += mBorderWidth * 4;

            float plotWidth = canvas.getWidth() - labelWidth;
            float plotHeight = canvas.getHeight() - mBorderWidth * 4;
            // The plot width is split into 179 equal steps between points. For example, 358 px
            // gives 2 px per point, and point i lands at labelWidth + i * 2.
            float widthPerPoint = plotWidth / 179.0F;
            // Pixels per value unit. A 300 px plot height over the range 0..3 gives 100 px per
            // unit.
            float valueScale = (float) (plotHeight / rangeCalc);

            // Subtracting this offset maps range[0] onto the bottom edge instead of value zero.
            float heightOffset = (float) (range[0] * valueScale);

            // Plot the data - save so we can clip
            canvas.save(Canvas.CLIP_SAVE_FLAG);

            // Clipping to the inner rectangle keeps the thick plot stroke and points outside the
            // range from painting over the frame. restore removes the clip again.
            canvas.clipRect(
                    mBorderWidth,
                    mBorderWidth,
                    canvas.getWidth() - mBorderWidth,
                    canvas.getHeight() - mBorderWidth);

            mPath.reset();
            for (int i = 0; i < mValueCount; ++i) {
                float x = i * widthPerPoint + labelWidth;
                // Example with canvas height 312, border 3 and range 0..3: plotHeight is 300 and
                // valueScale is 100. Value 1.5 gives y = 312 - 3 - 150 = 159, and value 3 gives y
                // = 9.
                float y = canvas.getHeight() - mBorderWidth - (float) (mValues[i] * valueScale - heightOffset);

                // The first point starts the path and later points join onto it. With no values
                // the path stays empty and no line is drawn.
                if (i == 0)
                    mPath.moveTo(x, y);
                else {
                    mPath.lineTo(x, y);
                }

            }

            mPaint.setColor(mPlotColor);
            mPaint.setStrokeWidth(mPlotWidth);
            mPaint.setStyle(Paint.Style.STROKE);

            canvas.drawPath(mPath, mPaint);

            canvas.restore();

            // Cleared so that later onChange calls refill the buffer again.
            mDrawing = false;
        }
    }

    /**
     * Returns the larger pixel width of the bottom and top labels at the current text size. The
     * middle label is not measured.
     */
    private float measureLabels(Canvas canvas, double[] range) {
        float maxWidth = 0;

        Rect measure = new Rect();
        String label = getLabel(range[0]);
        mPaint.getTextBounds(label, 0, label.length(), measure);

        if(measure.width() > maxWidth)
            maxWidth = measure.width();

        label = getLabel(range[1]);
        mPaint.getTextBounds(label, 0, label.length(), measure);

        if(measure.width() > maxWidth)
            maxWidth = measure.width();

        return maxWidth;
    }

    private void drawRange(Canvas canvas, double[] range, float labelWidth) {
        mPaint.setColor(mTextColor);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setStyle(Paint.Style.FILL);

        Rect measure = new Rect();
        String label = getLabel(range[0]);
        mPaint.getTextBounds(label, 0, label.length(), measure);

        // Each label is right-aligned at the same x: the minimum at the bottom, the midpoint near
        // the vertical center, and the maximum at the top. The top and middle labels are offset by
        // the text height taken from the minimum label's bounds.
        canvas.drawText(getLabel(range[0]), labelWidth + mBorderWidth * 2, canvas.getHeight() - mBorderWidth * 2, mPaint);
        canvas.drawText(getLabel((range[0] + range[1]) / 2), labelWidth + mBorderWidth * 2, (canvas.getHeight() - mBorderWidth * 2 + measure.height()) / 2, mPaint);
        canvas.drawText(getLabel(range[1]), labelWidth + mBorderWidth * 2, mBorderWidth * 2 + measure.height(), mPaint);
    }

    private String getLabel(double value) {
        // Balance statistics use currency formatting. Others use one decimal place, so 12.345
        // becomes "12.3".
        return (mStat instanceof StatisticBalance) ? NumberFormatter.formatCurrency(value) : String.format(LABEL_FORMAT, value);
    }

    private void drawBasic(Canvas canvas, float labelWidth) {
        // Five guides divide the canvas height into six bands by integer division. A height of 600
        // gives lines at y = 500, 400, 300, 200 and 100.
        int LINES = 5;

        // The whole canvas is filled with the border color, and the inset rectangle is then
        // repainted with the background, leaving a frame mBorderWidth thick.
        canvas.drawColor(mBorderColor);

        mPaint.setColor(mBackgroundColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(
                mBorderWidth,
                mBorderWidth,
                canvas.getWidth() - mBorderWidth,
                canvas.getHeight() - mBorderWidth,
                mPaint);

        // Draw the lines that will HELP determine range
        mPaint.setColor(mBorderColor);
        mPaint.setStrokeWidth(mBorderWidth);
        // setColor also sets alpha from the color itself, so setAlpha must come after it. The
        // guides draw at 32/255 opacity, and alpha is set back to 255 at the end.
        mPaint.setAlpha(32);

        int heightPerLine = canvas.getHeight() / (LINES + 1);
        int y;

        for (int i = 0; i < LINES; ++i) {
            y = canvas.getHeight() - (i + 1) * heightPerLine;

            canvas.drawLine(labelWidth + mBorderWidth + mBorderWidth * 4, y, canvas.getWidth() - mBorderWidth, y, mPaint);
        }

        mPaint.setAlpha(255);
    }

    /**
     * Takes the minimum and maximum of the first valueCount values. With no values the loop leaves
     * positive and negative infinity, which the checks below replace.
     */
    private double[] getRange(double[] values, int valueCount) {
        double[] range = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};

        for (int i = 0; i < valueCount; ++i) {
            if (values[i] < range[0])
                range[0] = values[i];
            if (values[i] > range[1])
                range[1] = values[i];
        }

        // No values gives the range 0..1. A single value v gives 0..v, so a lone point still has a
        // span to scale against.
        if (valueCount == 0)
            range[1] = 1;
        if (valueCount <= 1)
            range[0] = 0;

        // The top is raised to at least 1: values 0.2..0.5 give the range 0.2..1, and a single 0.4
        // gives 0..1.
        if (range[1] < 1) {
            range[1] = 1;
        }

        return range;
    }
}
