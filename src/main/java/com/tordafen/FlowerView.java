/*
 * Draws a 12-hour radial chart of MMPointer samples and turns taps and swipes into date changes on
 * the host DayLogViewActivity. Each sample's time sets an angle and its value a radius, and the
 * closed path through them clips six concentric filled discs. The outermost colour showing at an
 * angle tells how far the value reached. On top it draws the ring, hour labels, ticks and a
 * shadowed centre disc holding a sun or moon bitmap. Samples are smoothed twice before use, in
 * setData and in the constructors that seed simulated data, and a tap on the centre icon sets
 * toggle so that gesture is not also read as a swipe.
 */
package com.tordafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tordafen.model.MMPointer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FlowerView extends View {

    private final String TAG = "FlowerView";
    private Date currentViewDate;
    private Paint backgroundPaint;
    private Paint colorLinePaint;
    private Paint colorCautiousRedPaint;
    private Paint colorIntensePurplePaint;
    private Paint colorLogoTurquoisePaint;
    private Paint colorFlowTurquoisePaint;
    private Paint colorCalmTurquoisePaint;
    private Paint colorGroundedBeigePaint;
    private Paint ticksPaint;
    private Paint outerCirclePaint;

    private boolean toggle = false;

    private int defaultColor = Color.rgb(180, 180, 180);
    private int colorLogoTurquoise = Color.parseColor("#008f67");
    private int colorFlowTurquoise = Color.parseColor("#4bb494");
    private int colorCalmTurquoise = Color.parseColor("#98c399");
    private int colorGroundedBeige = Color.parseColor("#e4d599");
    private int colorIntensePurple = Color.parseColor("#824d90");
    private int colorCautiousRed = Color.parseColor("#f1471d");
    private Bitmap bitmap;
    private boolean day = false;
    /**
     * X of the last ACTION_DOWN; dispatchTouchEvent compares the ACTION_UP x against it to detect
     * a swipe.
     */
    public float oldTouchValue = 0;
    /**
     * Smoothed samples. In onDraw, getT() is seconds with one full turn per 43200, and getV() maps
     * linearly from the inner radius at 0 to the outer radius at 100.
     */
    private List<MMPointer> data;
    public int centerX;
    public int centerY;
    /**
     * Host activity, cast from the context by the two-argument constructor; onDraw reads its day
     * flag to choose the sun or moon bitmap.
     */
    public DayLogViewActivity activity;


    public FlowerView(Context context) {
        super(context);



    }


    /**
     * The diameter is min(contentWidth, contentHeight) * scale, centred on the middle of the
     * content area, so every ring shares one centre. For example, width 1000 and height 1000 with
     * no padding give contentHeight 700. That gives diameter 700 at scale 1 and a top of 0, the
     * circle of the data's and ticks' largest radius.
     */
    private RectF getCircle(Canvas canvas, float scale) {
        RectF outerBounds;

        int contentWidth = canvas.getWidth() - this.getPaddingLeft()
                - this.getPaddingRight();
        // Only the top 70% of the view's height holds the chart; onDraw derives cy from the same
        // 0.7 factor.
        int contentHeight = (int) (canvas.getHeight() * 0.7) - this.getPaddingTop()
                - this.getPaddingBottom();

        // Takes the shorter side so the square fits; on a tie both branches give the same size.
        if (contentHeight >= contentWidth)
            outerBounds = new RectF(0, 0, contentWidth * scale, contentWidth * scale);
        else
            outerBounds = new RectF(0, 0, contentHeight * scale, contentHeight * scale);

        // Centring example with width 1000, height 1000, no padding and scale 0.5: diameter 350,
        // left (1000 - 350) / 2 = 325, top (700 - 350) / 2 = 175.
        outerBounds.offset(this.getPaddingLeft() + (contentWidth - outerBounds.width()) / 2,
                this.getPaddingTop() + (contentHeight - outerBounds.height()) / 2);
        return outerBounds;
    }

    /**
     * Builds one fake day with a sample every 60 s while t is below 86400. Each step has a 1%
     * chance of jumping ahead instead, which leaves a gap in the data. The first sample has value
     * 50, and later ones come from a random walk of up to ±10 per step, clamped to [0, 100].
     */
    private List<MMPointer> simulateData() {
        final double dt = 60;
        List<MMPointer> data = new ArrayList<>();
        double maxT = 86400 * 1.0;
        double t = 0;
        double lastV = 0;
        while (t < maxT) {
            if (Math.random() < 0.01) {
                t += 60.0 + Math.random() * 1 * 3600; // skip between 1 min and 1 h
            } else {
                if (data.size() == 0) {
                    data.add(new MMPointer(t, 50));
                } else {
                    double value = lastV + (Math.random() * 20 - 10);
                    if (value < 0) {
                        value = 0;
                    } else if (value > 100) {
                        value = 100;
                    }

                    data.add(new MMPointer(t, lastV));
                    lastV = value;
                }

                t += dt;
            }
        }
        return data;
    }

    /**
     * Returns a new list in which each value is the mean of the neighbours at indices i-5 through
     * i+4 whose time lies within 480 s of sample i. Times are kept, the input list is not changed,
     * and an empty list yields an empty list.
     */
    private List<MMPointer> smoothen(List<MMPointer> data) {
        List<MMPointer> newData = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            double sum = 0;
            int count = 0;
            // The upper bound is exclusive, so the window holds up to five samples before and four
            // after. Example: with 60 s spacing and i = 10, j runs 5..14, every gap is at most 300
            // s, and ten values are averaged.
            for (int j = Math.max(0, i - 5); j < Math.min(data.size(), i + 5); j++) {
                double t = data.get(i).getT();
                double t2 = data.get(j).getT();
                double v = data.get(j).getV();
                // The 480 s limit keeps samples on the far side of a time gap out of the average.
                if (Math.abs(t - t2) < 60.0 * 8.0) {
                    sum += v;
                    ++count;
                }
            }
            // count is at least 1 because j = i is always in range and passes the time test, so
            // the division is never by zero.
            newData.add(new MMPointer(data.get(i).getT(), sum / (double) count));
        }
        return newData;
    }

    /**
     * Reads a horizontal swipe across the whole gesture. More than 80 px to the right calls
     * updateViews(-12), more than 80 px to the left calls updateViews(12), and exactly 80 px does
     * nothing. It returns what the super dispatch returned, which is true because onTouchEvent
     * consumes every event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Throws ClassCastException if the view is hosted by any other kind of context.
        DayLogViewActivity context = (DayLogViewActivity) getContext();
        // onTouchEvent runs first, so a tap on the sun/moon icon has set toggle before the swipe check.
        boolean handled = super.dispatchTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                oldTouchValue = ev.getX();
                break;

            case MotionEvent.ACTION_UP:
                float currentX = ev.getX();

                // Example: down at x 100 and up at x 200 give 100 - 200 = -100, below -80, so this
                // is a rightward swipe.
                if (oldTouchValue - currentX < -80) {
                    if (toggle == false) {
                        context.updateViews(-12);
                    }


                }
                if (oldTouchValue - currentX > 80) {
                    if (toggle == false) {
                        context.updateViews(12);
                    }
                }

                // A gesture that tapped the icon is not also a swipe; the flag is cleared for the next one.
                toggle = false;
                break;

        }
        return handled;
    }

    public Date getCurrentViewDate() {
        return currentViewDate;
    }

    public List<MMPointer> getData() {
        return data;
    }

    /**
     * Paints, typefaces and the bitmap are all rebuilt on every draw before the chart is laid out.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.TRANSPARENT);

        colorLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorLinePaint.setStyle(Paint.Style.STROKE);
        colorLinePaint.setStrokeWidth(5);
        colorLinePaint.setColor(Color.BLACK);

        colorLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorLinePaint.setStyle(Paint.Style.STROKE);
        colorLinePaint.setStrokeWidth(5);
        colorLinePaint.setColor(defaultColor);

        colorCautiousRedPaint = new Paint();
        colorCautiousRedPaint.setStyle(Paint.Style.FILL);
        colorCautiousRedPaint.setColor(colorCautiousRed);

        colorIntensePurplePaint = new Paint();
        colorIntensePurplePaint.setStyle(Paint.Style.FILL);
        colorIntensePurplePaint.setColor(colorIntensePurple);

        colorLogoTurquoisePaint = new Paint();
        colorLogoTurquoisePaint.setStyle(Paint.Style.FILL);
        colorLogoTurquoisePaint.setColor(colorLogoTurquoise);

        colorFlowTurquoisePaint = new Paint();
        colorFlowTurquoisePaint.setStyle(Paint.Style.FILL);
        colorFlowTurquoisePaint.setColor(colorFlowTurquoise);

        colorCalmTurquoisePaint = new Paint();
        colorCalmTurquoisePaint.setStyle(Paint.Style.FILL);
        colorCalmTurquoisePaint.setColor(colorCalmTurquoise);

        colorGroundedBeigePaint = new Paint();
        colorGroundedBeigePaint.setStyle(Paint.Style.FILL);
        colorGroundedBeigePaint.setColor(colorGroundedBeige);

        ticksPaint = new Paint();
        Typeface avenirFont;
        Typeface merriweatherFont;

        avenirFont = Typeface.create("Avenir", Typeface.NORMAL);
        merriweatherFont = Typeface.createFromAsset(getContext().getAssets(), "Merriweather-Regular.ttf");
        ticksPaint.setColor(colorFlowTurquoise);
        ticksPaint.setStyle(Paint.Style.FILL);
        ticksPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tick_font_size));
        ticksPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.tick_size));
        ticksPaint.setTypeface(avenirFont);
        ticksPaint.setAntiAlias(true);
        // This second setTypeface replaces the one above, so labels use the asset font.
        ticksPaint.setTypeface(merriweatherFont);

        outerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerCirclePaint.setStyle(Paint.Style.STROKE);
        outerCirclePaint.setStrokeWidth(3);
        outerCirclePaint.setColor(colorFlowTurquoise);

        RectF outerBounds = getCircle(canvas, 1);
        double w = getWidth();
        double h = getHeight() * 0.7;

        double cx = w / 2.0;
        double cy = h / 2.0;
        // With width 1000, height 1000 and no padding, cx is 500, cy is 350 and rMax is 350,
        // matching the radius of outerBounds.
        double rMax = Math.min(cx, cy) - getPaddingLeft();

        Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunPaint.setColor(Color.parseColor("#f7f8f9"));
        // Picks the sun drawable when the host activity's day flag is true, and the moon
        // otherwise.
        bitmap = BitmapFactory.decodeResource(this.getResources(), activity.day ? R.drawable.sun : R.drawable.moon);
        sunPaint.setShadowLayer(bitmap.getWidth() / 6, 0, 0, Color.GRAY);
        // Shadow layers on shapes are rendered only in software, so the view switches to a
        // software layer for the centre disc's shadow.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, sunPaint);

        RectF innerBounds = getCircle(canvas, 0.18f);
        // rMin is 0.09 of the chart diameter; with diameter 700 the inner disc is 126 wide and
        // rMin is 63.
        double rMin = innerBounds.width() / 2.0f;

        // Saved so restore can undo the clip to the data shape before the ring, labels and icon
        // are drawn.
        canvas.save();

        Path dataPathArc = new Path();
        Double lastT = null;
        for (MMPointer p : data) {
            double t = p.getT();
            double v = p.getV();
            // t = 0 points straight down at the 6 label, and as t grows the angle falls, moving
            // clockwise on screen. 10800 s reaches the 9 label, 21600 s the 12, and 43200 s makes
            // a full turn.
            double angle = 1.5 * Math.PI - (t * 2 * Math.PI / 43200);
            // Example: v 50 with rMax 350 and rMin 63 gives r = 287 × 0.5 + 63 = 206.5.
            double r = (rMax - rMin) * (v / 100) + rMin;

            double x = cx + (float) (r * Math.cos(angle));
            double y = cy - (float) (r * Math.sin(angle));

            // The path starts at the centre, so the first sample joins it with a radial edge.
            if (lastT == null) {
                dataPathArc.moveTo((float) cx, (float) cy);
            } else {

                // A gap of more than 120 s between samples pulls the outline back to the centre,
                // so the gap's sector stays outside the filled shape.
                if (t - lastT > 60 * 2) {
                    dataPathArc.lineTo((float) cx, (float) cy);
                }

            }

            dataPathArc.lineTo((float) x, (float) y);

            lastT = t;
        }
        dataPathArc.close();
        canvas.drawPath(dataPathArc, backgroundPaint);
        // Clips to the data shape; the discs below fill whole circles but show only inside it.
        canvas.clipPath(dataPathArc);

        // Discs are drawn from largest to smallest, each covering the middle of the one before.
        // This leaves bands at 0.888, 0.778, 0.67, 0.559 and 0.453 of the outer radius. With
        // radius 350, a sample at r 206.5 lies between 195.65 and 234.5, so flow turquoise is the
        // outermost colour at its angle.
        Path redDataPathArc = new Path();

        redDataPathArc.addArc(outerBounds, 90, 360);
        canvas.drawPath(redDataPathArc, colorCautiousRedPaint);


        Path purpleDataPathArc = new Path();
        RectF purpleBounds = getCircle(canvas, 0.888f);
        purpleDataPathArc.addArc(purpleBounds, 90, 360);
        canvas.drawPath(purpleDataPathArc, colorIntensePurplePaint);

        Path turquoiseLogoDataPathArc = new Path();
        RectF turquoiseLogoBounds = getCircle(canvas, 0.778f);
        turquoiseLogoDataPathArc.addArc(turquoiseLogoBounds, 90, 360);
        canvas.drawPath(turquoiseLogoDataPathArc, colorLogoTurquoisePaint);

        Path turquoiseFlowDataPathArc = new Path();
        RectF turquoiseFlowBounds = getCircle(canvas, 0.67f);
        turquoiseFlowDataPathArc.addArc(turquoiseFlowBounds, 90, 360);
        canvas.drawPath(turquoiseFlowDataPathArc, colorFlowTurquoisePaint);

        Path turquoiseCalmDataPathArc = new Path();
        RectF turquoiseCalmBounds = getCircle(canvas, 0.559f);
        turquoiseCalmDataPathArc.addArc(turquoiseCalmBounds, 90, 360);
        canvas.drawPath(turquoiseCalmDataPathArc, colorCalmTurquoisePaint);

        Path beigeDataPathArc = new Path();
        RectF beigeBounds = getCircle(canvas, 0.453f);
        beigeDataPathArc.addArc(beigeBounds, 90, 360);
        canvas.drawPath(beigeDataPathArc, colorGroundedBeigePaint);

        canvas.restore();

        Path tickPathArc = new Path();
        RectF tickBounds = getCircle(canvas, 1);
        tickPathArc.addArc(tickBounds, 90, 360);
        // Adds a radial line from rMin to rMax straight down from the centre, where t = 0 and t =
        // 43200 meet.
        tickPathArc.moveTo((float) cx, (float) (cy + rMin));
        tickPathArc.lineTo((float) cx, (float) (cy + rMax));
        canvas.drawPath(tickPathArc, outerCirclePaint);

        Rect currentBound = new Rect();
        int textOffset = 10;
        // label radius is truncated to whole pixels
        float textRadius = (int) (rMax + textOffset);

        // i = 0..3 gives angles of 90°, 180°, 270° and 360°. This places 12 at the top, 9 on the
        // left, 6 at the bottom and 3 on the right.
        for (int i = 0; i <= 3; i++) {
            double angle = Math.PI * (i + 1) / 2.0d;

            String label = String.format("%d", 12 - 3 * i);

            ticksPaint.getTextBounds(label, 0, label.length(), currentBound);
            // By default a label is centred across its point and lifted by a quarter of its
            // height. The three cases below replace this for 6, 3 and 9 so those labels sit
            // outside the ring.
            int tickOffsetX = currentBound.width() / 2;
            int tickOffsetY = currentBound.height() / 4;

            double x = cx + (float) Math.cos(angle) * textRadius - tickOffsetX;
            double y = cy - (float) Math.sin(angle) * textRadius - tickOffsetY;

            if (label.equals("6")) {
                y = cy - (float) Math.sin(angle) * textRadius + currentBound.height();
            }
            if(label.equals("3")){
                x = cx + (float) Math.cos(angle) * textRadius;
                y = cy - (float) Math.sin(angle) * textRadius + currentBound.height()/2;
            }
            if(label.equals("9")){
                x = cx + (float) Math.cos(angle) * textRadius - currentBound.width()-currentBound.width()/2;
                y = cy - textRadius * (float) Math.sin(angle) + currentBound.height()/2;
            }

            canvas.drawText(label, (float) x, (float) y, ticksPaint);
        }

        Path outerCircle = new Path();

        int tickSize = 12;


        // Twelve ticks, one every 30°, each running inward from rMax by tick_size.
        for (int i = 0; i <= tickSize - 1; i++) {
            double angle = Math.PI * (i) / (tickSize / 2.0d);

            double x1 = cx + (float) Math.cos(angle) * rMax;
            double y1 = cy - (float) Math.sin(angle) * rMax;

            double x2 = cx + (rMax - getResources().getDimensionPixelSize(R.dimen.tick_size)) * (float) Math.cos(angle);
            double y2 = cy - (rMax - getResources().getDimensionPixelSize(R.dimen.tick_size)) * (float) Math.sin(angle);

            outerCircle.moveTo((float) x1, (float) y1);
            outerCircle.lineTo((float) x2, (float) y2);

            canvas.drawPath(outerCircle, outerCirclePaint);
        }


        // useCenter true with a 360° sweep fills the whole inner disc, with sunPaint's shadow
        // around it.
        canvas.drawArc(innerBounds, 90, 360, true, sunPaint);
        // The bitmap's top-left is pulled back by half its size so the icon is centred on the
        // chart.
        canvas.drawBitmap(this.bitmap, outerBounds.centerX() - bitmap.getWidth() / 2, outerBounds.centerY() - bitmap.getHeight() / 2, ticksPaint);

        // These hold the icon's centre and are only updated by a draw. Before the first draw they
        // are 0.
        centerX = Math.round(outerBounds.centerX());
        centerY = Math.round(outerBounds.centerY());

    }

    /**
     * Handles a tap on the centre icon. On ACTION_UP inside the hit box, it moves the host's
     * currentDate forward 12 hours when day is true and back 12 hours otherwise, passes the result
     * to setDate, and sets toggle for dispatchTouchEvent. Returning true for every event keeps
     * ACTION_DOWN consumed, so ACTION_UP reaches this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The 160 px hit box is centred on centerX/centerY, the icon's centre.
                if ((event.getX() > centerX - 80 && event.getX() < centerX + 80) && (Math.abs(event.getY() - centerY) < 80)) {
                    DayLogViewActivity context = (DayLogViewActivity) getContext();
                    boolean day = context.day;
                    int offset = (day) ? 24 / 2 : -24 / 2;
                    // Calendar.add rolls over days, so adding 12 hours to 18:00 gives 06:00 on the
                    // next day.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(context.currentDate);
                    cal.add(Calendar.HOUR_OF_DAY, offset);
                    Date dd = cal.getTime();
                    context.setDate(dd);
                    toggle = true;
                }
        }
        return true;
    }

    public void setCurrentViewDate(Date dateFromCurrent) {
        this.currentViewDate = dateFromCurrent;
    }

    /**
     * Smooths the new samples twice, which widens the averaging, then stores the result and calls
     * invalidate so onDraw shows it. smoothen builds new lists, so the caller's list is not
     * altered. A null list throws NullPointerException inside smoothen.
     */
    public void setData(List<MMPointer> data) {
        data = smoothen(data);
        data = smoothen(data);
        this.data = data;
        this.invalidate();
    }

    public void setDay(boolean day) {
        this.day = day;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }


    /**
     * Seeds the chart with one smoothed simulated day and takes the host activity from the
     * context, throwing ClassCastException if it is not a DayLogViewActivity.
     */
    public FlowerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        data = simulateData();
        data = smoothen(data);
        data = smoothen(data);

        activity = (DayLogViewActivity) getContext();

    }


    /**
     * Seeds the same smoothed simulated day as the two-argument constructor.
     */
    public FlowerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        data = simulateData();
        data = smoothen(data);
        data = smoothen(data);

    }

    @RequiresApi
    public FlowerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        data = simulateData();
        data = smoothen(data);
        data = smoothen(data);

    }


}
