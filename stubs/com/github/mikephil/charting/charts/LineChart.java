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
 * The chart has no gestures.
 */
public class LineChart extends View {

    /** Picture size used by saveToGallery when the view has not been laid out yet. */
    private static final int DEFAULT_WIDTH = 800;
    private static final int DEFAULT_HEIGHT = 480;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private LineData data;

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

    /** The plain chart has no gestures. */
    public void setTouchEnabled(boolean enabled) {
    }

    /** The plain chart has no gestures. */
    public void setDragEnabled(boolean enabled) {
    }

    /** The plain chart has no gestures. */
    public void setScaleEnabled(boolean enabled) {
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

    /** The description is not drawn by the plain chart. */
    public void setDescription(Description description) {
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

    /** Draws each data set's points as a polyline, scaled to the axes' range (or the data's). */
    private void drawChart(Canvas canvas, int width, int height) {
        float pad = 8f * density;
        paint.setTextSize(10f * density);
        if (data == null || data.getEntryCount() == 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", width / 2f, height / 2f, paint);
            return;
        }
        float[] xRange = range(xAxis, data.getXMin(), data.getXMax());
        float[] yRange = range(axisLeft, data.getYMin(), data.getYMax());
        paint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> values = set.getValues();
            if (values == null || values.isEmpty()) {
                continue;
            }
            path.reset();
            for (int i = 0; i < values.size(); i++) {
                Entry e = values.get(i);
                float x = pad + (e.getX() - xRange[0]) / (xRange[1] - xRange[0]) * (width - 2 * pad);
                float y = height - pad - (e.getY() - yRange[0]) / (yRange[1] - yRange[0]) * (height - 2 * pad);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(density);
            canvas.drawPath(path, paint);
        }
    }

    /** The axis's minimum and maximum, each taken from the data when it was not set. */
    private static float[] range(AxisBase axis, float dataMin, float dataMax) {
        float min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : dataMin;
        float max = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : dataMax;
        if (max <= min) {
            // A flat range is widened so the points still have a place.
            max = min + 1f;
        }
        return new float[] {min, max};
    }
}
