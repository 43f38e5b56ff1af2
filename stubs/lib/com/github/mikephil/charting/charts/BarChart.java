// Stand-in for MPAndroidChart's BarChart (not served by any registry): only the members this app calls.
// Draws the data's bars from a zero line, scaled to the view's height, with their values, the x labels
// under them, the left axis' limit lines across, the series' label and the description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import java.text.DecimalFormat;
import java.util.List;

public class BarChart extends View {
    private final YAxis axisLeft = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("0.##");
    private BarData data;
    private String description = "";
    private boolean drawValueAboveBar = true;
    private float visibleXRangeMaximum;
    private long animationStart;
    private int animationMillis;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.getDataSet().getYVals().isEmpty();
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Empties the data's entries and labels, keeping the data. */
    public void clearValues() {
        if (data != null) {
            data.getDataSet().getYVals().clear();
            data.getXVals().clear();
        }
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    /** Shows all the bars again. */
    public void fitScreen() {
        visibleXRangeMaximum = 0;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setDrawValueAboveBar(boolean above) {
        drawValueAboveBar = above;
        invalidate();
    }

    /** Bars grow from the zero line to their values over the given time. */
    public void animateY(int millis) {
        animationStart = SystemClock.uptimeMillis();
        animationMillis = millis;
        invalidate();
    }

    /** At most maxXRange bars are shown, the first ones; fewer bars share the whole width. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        // The stub handles no touch, so bars past this range can never be dragged into view, while
        // MPAndroidChart's chart lets the user drag and pinch-zoom along the x axis.
        visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data or no entries this stub draws nothing, while MPAndroidChart's chart writes
        // its no-data text on the view instead.
        if (isEmpty()) {
            return;
        }
        List<BarEntry> entries = data.getDataSet().getYVals();
        List<LimitLine> limitLines = axisLeft.getLimitLines();
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(11 * density);
        float textRow = paint.getTextSize() * 1.5f;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + textRow;
        float bottom = getHeight() - getPaddingBottom() - 2 * textRow;

        float min = 0;
        float max = 0;
        for (BarEntry entry : entries) {
            min = Math.min(min, entry.getVal());
            max = Math.max(max, entry.getVal());
        }
        for (LimitLine line : limitLines) {
            min = Math.min(min, line.getLimit());
            max = Math.max(max, line.getLimit());
        }
        float scale = (bottom - top) / (max > min ? max - min : 1);
        float zeroY = bottom + min * scale;

        int shown = Math.max(data.getXVals().size(), entries.size());
        if (visibleXRangeMaximum > 0) {
            shown = Math.min(shown, (int) visibleXRangeMaximum);
        }
        float slot = (right - left) / Math.max(shown, 1);
        float phase = 1;
        if (animationMillis > 0) {
            phase = Math.min(1f, (SystemClock.uptimeMillis() - animationStart) / (float) animationMillis);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry entry = entries.get(i);
            int x = entry.getXIndex();
            if (x < 0 || x >= shown) {
                continue;
            }
            float barLeft = left + x * slot + slot * 0.1f;
            float barRight = left + (x + 1) * slot - slot * 0.1f;
            float valueY = zeroY - entry.getVal() * phase * scale;
            paint.setColor(data.getDataSet().getColor(i));
            canvas.drawRect(barLeft, Math.min(valueY, zeroY), barRight, Math.max(valueY, zeroY), paint);
            paint.setColor(0xFF000000);
            float textY = drawValueAboveBar ? valueY - paint.getTextSize() * 0.3f : valueY + paint.getTextSize() * 1.2f;
            canvas.drawText(valueFormat.format(entry.getVal()), (barLeft + barRight) / 2, textY, paint);
        }
        paint.setColor(0xFF000000);
        for (int x = 0; x < shown && x < data.getXVals().size(); x++) {
            canvas.drawText(data.getXVals().get(x), left + (x + 0.5f) * slot, bottom + textRow, paint);
        }
        // Only a zero line is drawn here, with no value labels, grid lines or right axis, unlike
        // MPAndroidChart's BarChart, which draws both value axes' labels and grid lines by
        // default.
        canvas.drawLine(left, zeroY, right, zeroY, paint);

        paint.setColor(0xFFFF0000);
        for (LimitLine line : limitLines) {
            paint.setStrokeWidth(line.getLineWidth() * density);
            float y = zeroY - line.getLimit() * scale;
            canvas.drawLine(left, y, right, y, paint);
        }
        paint.setStrokeWidth(0);

        float legendY = getHeight() - getPaddingBottom() - textRow * 0.3f;
        float box = paint.getTextSize();
        paint.setColor(data.getDataSet().getColor(0));
        canvas.drawRect(left, legendY - box, left + box, legendY, paint);
        paint.setColor(0xFF000000);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(data.getDataSet().getLabel(), left + box * 1.5f, legendY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, right, legendY, paint);

        if (phase < 1) {
            postInvalidateDelayed(16);
        }
    }
}
