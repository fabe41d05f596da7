// Stand-in for MPAndroidChart's LineChart: not served here; a plain renderer with the members
// PracticeFragment calls. It draws each data set as a polyline scaled to the axis minimum and
// maximum (when set) or to the data's range, and saves its picture under DCIM.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A line chart view. The data's bounds are read again on notifyDataSetChanged; invalidate redraws.
 * Touch, drag and scale settings are kept but the chart has no gestures.
 */
public class LineChart extends View {

    /** Picture size used by saveToGallery when the view has not been laid out yet. */
    private static final int DEFAULT_WIDTH = 800;
    private static final int DEFAULT_HEIGHT = 480;
    private static final int FILL_ALPHA = 85;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Reads the bounds of the data again, after points were added or changed. */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    /**
     * Writes the chart's picture to Environment.getExternalStorageDirectory()/DCIM/subFolderPath/
     * fileName, creating the folder. The file name is used as given, extension included. The
     * title is not used: no gallery entry is made.
     *
     * @return true when the file was written
     */
    public boolean saveToGallery(String fileName, String subFolderPath, String title,
                                 Bitmap.CompressFormat format, int quality) {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/" + subFolderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }

        boolean laidOut = getWidth() > 0 && getHeight() > 0;
        int width = laidOut ? getWidth() : DEFAULT_WIDTH;
        int height = laidOut ? getHeight() : DEFAULT_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (laidOut) {
            draw(canvas);
        } else {
            Drawable background = getBackground();
            if (background != null) {
                Rect bounds = new Rect(background.getBounds());
                background.setBounds(0, 0, width, height);
                background.draw(canvas);
                background.setBounds(bounds);
            }
            drawChart(canvas, width, height);
        }

        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas, getWidth(), getHeight());
    }

    private void drawChart(Canvas canvas, int width, int height) {
        float textSize = 10f * density;
        float pad = 8f * density;
        paint.setTextSize(textSize);
        paint.setStrokeWidth(density);

        if (data == null || data.getEntryCount() == 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", width / 2f, height / 2f, paint);
            return;
        }

        float[] xRange = range(xAxis, data.getXMin(), data.getXMax());
        float[] yRange = range(axisLeft, data.getYMin(), data.getYMax());
        float[] rightRange = range(axisRight, data.getYMin(), data.getYMax());
        float[] xLabels = labelValues(xAxis, xRange[0], xRange[1]);
        float[] yLabels = labelValues(axisLeft, yRange[0], yRange[1]);
        float[] rightLabels = labelValues(axisRight, rightRange[0], rightRange[1]);

        // Plot area, leaving room for the labels, the legend and the description.
        float left = pad;
        float right = width - pad;
        float top = pad;
        float bottom = height - pad;
        if (axisLeft.isEnabled() || axisRight.isEnabled()) {
            // Room for half of the topmost y label, which is centred on the top line.
            top += textSize / 2;
        }
        if (axisLeft.isEnabled()) {
            left += widestLabel(axisLeft, yLabels) + pad / 2;
        }
        if (axisRight.isEnabled()) {
            right -= widestLabel(axisRight, rightLabels) + pad / 2;
        }
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                top += textSize + pad / 2;
            } else {
                bottom -= textSize + pad / 2;
            }
        }
        boolean drawDescription = description != null && description.isEnabled()
                && description.getText() != null && !description.getText().isEmpty();
        if (legend.isEnabled() || drawDescription) {
            bottom -= textSize + pad / 2;
        }
        if (right <= left || bottom <= top) {
            return;
        }

        // Grid lines.
        paint.setStyle(Paint.Style.STROKE);
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            paint.setColor(axisLeft.getGridColor());
            for (float value : yLabels) {
                float y = mapY(value, yRange, top, bottom);
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            paint.setColor(xAxis.getGridColor());
            for (float value : xLabels) {
                float x = mapX(value, xRange, left, right);
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }

        // Axis lines.
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(left, top, left, bottom, paint);
        }
        if (axisRight.isEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(right, top, right, bottom, paint);
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? top : bottom;
            canvas.drawLine(left, y, right, y, paint);
        }

        // The lines, clipped to the plot area.
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> values = set.getValues();
            if (values == null || values.isEmpty()) {
                continue;
            }
            path.reset();
            for (int i = 0; i < values.size(); i++) {
                Entry e = values.get(i);
                float x = mapX(e.getX(), xRange, left, right);
                float y = mapY(e.getY(), yRange, top, bottom);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(mapX(values.get(values.size() - 1).getX(), xRange, left, right), bottom);
                fill.lineTo(mapX(values.get(0).getX(), xRange, left, right), bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(FILL_ALPHA);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
            paint.setStrokeWidth(density);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : values) {
                float x = mapX(e.getX(), xRange, left, right);
                float y = mapY(e.getY(), yRange, top, bottom);
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getColor());
                    canvas.drawCircle(x, y, 4f * density, paint);
                    if (set.isDrawCircleHoleEnabled()) {
                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(x, y, 2f * density, paint);
                    }
                }
                if (data.isDrawValuesEnabled()) {
                    paint.setColor(set.getColor());
                    canvas.drawText(axisLeft.getFormattedLabel(e.getY()), x, y - 5f * density, paint);
                }
            }
        }
        canvas.restore();

        // Axis labels.
        paint.setStyle(Paint.Style.FILL);
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            for (float value : yLabels) {
                float y = mapY(value, yRange, top, bottom) + textSize / 3;
                canvas.drawText(axisLeft.getFormattedLabel(value), left - pad / 2, y, paint);
            }
        }
        if (axisRight.isEnabled()) {
            paint.setColor(axisRight.getTextColor());
            paint.setTextAlign(Paint.Align.LEFT);
            for (float value : rightLabels) {
                float y = mapY(value, rightRange, top, bottom) + textSize / 3;
                canvas.drawText(axisRight.getFormattedLabel(value), right + pad / 2, y, paint);
            }
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP
                    ? top - pad / 2
                    : bottom + pad / 2 + textSize;
            for (float value : xLabels) {
                canvas.drawText(xAxis.getFormattedLabel(value), mapX(value, xRange, left, right), y, paint);
            }
        }

        // Legend in the bottom left corner, description in the bottom right one.
        float baseline = height - pad;
        if (legend.isEnabled()) {
            float x = pad;
            paint.setTextAlign(Paint.Align.LEFT);
            for (LineDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, baseline - textSize * 0.8f, x + textSize * 0.8f, baseline, paint);
                x += textSize + pad / 2;
                String label = set.getLabel() == null ? "" : set.getLabel();
                paint.setColor(legend.getTextColor());
                canvas.drawText(label, x, baseline, paint);
                x += paint.measureText(label) + pad;
            }
        }
        if (drawDescription) {
            paint.setColor(description.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), width - pad, baseline, paint);
        }
    }

    /** The axis's minimum and maximum, each taken from the data when it was not set. */
    private static float[] range(AxisBase axis, float dataMin, float dataMax) {
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : dataMin;
        float max = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : dataMax;
        if (max <= min) {
            // A flat range is widened so the points still have a place.
            if (axis.isAxisMaxCustom() && !axis.isAxisMinCustom()) {
                min = max - 1f;
            } else {
                max = min + 1f;
            }
        }
        return new float[] {min, max};
    }

    /**
     * Values that get a label. Forced: exactly the label count, evenly from min to max (only min
     * for one label). Otherwise evenly spaced from min, at most the label count, the step being at
     * least the granularity.
     */
    private static float[] labelValues(AxisBase axis, float min, float max) {
        int count = axis.getLabelCount();
        if (axis.isForceLabelsEnabled()) {
            float[] values = new float[count];
            float step = count > 1 ? (max - min) / (count - 1) : 0f;
            for (int i = 0; i < count; i++) {
                values[i] = min + step * i;
            }
            return values;
        }
        float step = count > 1 ? (max - min) / (count - 1) : (max - min);
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) {
            step = axis.getGranularity();
        }
        int n = (int) Math.floor((max - min) / step + 1e-4) + 1;
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = min + step * i;
        }
        return values;
    }

    private float widestLabel(AxisBase axis, float[] values) {
        float widest = 0f;
        for (float value : values) {
            widest = Math.max(widest, paint.measureText(axis.getFormattedLabel(value)));
        }
        return widest;
    }

    private static float mapX(float x, float[] range, float left, float right) {
        return left + (x - range[0]) / (range[1] - range[0]) * (right - left);
    }

    private static float mapY(float y, float[] range, float top, float bottom) {
        return bottom - (y - range[0]) / (range[1] - range[0]) * (bottom - top);
    }
}
