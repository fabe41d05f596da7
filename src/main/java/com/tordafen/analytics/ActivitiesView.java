/*
 * Draws a chart on an Android view: a white background, a faded logo, two axis lines with filled
 * triangular tips, the Mood, MM, High and Low labels, two end icons, an optional grid and one
 * scaled icon per added item. onMeasure turns the view size into the scale factors, paddings,
 * arrow points and icon source rectangles that onDraw reads, so a measure pass must come before
 * drawing. Items sit on a 0–100 scale inside an area inset by one ninth of the shorter side, with
 * y growing upward. addItem and clear change only the list and do not call invalidate.
 */
package com.tordafen.analytics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.tordafen.R;
import com.tordafen.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitiesView extends View {
    public static final int DEFAULT_VALUE = 0;
    public Context myContext;
    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint axisPaint;
    private Paint pointPaint;
    private Paint arrowTipPaint;
    private Paint iconPaint;
    private Paint rectPaint;
    private Paint rectIconPaint;
    private Paint logoPaint;

    /**
     * [0, 100] to [0, size of item in canvas]
     * e.g. yFactor = heightOfView / 100;
     */
    private float iconAreaPadding;
    /**
     * Pixels per unit of the 0–100 scale inside the padded icon area: (view size minus twice
     * iconAreaPadding) / 100.
     */
    private float iconAreaXFactor;
    private float iconAreaYFactor;

    /**
     * One hundredth of the full view width and height, the base for the label and arrow paddings.
     */
    private float xFactor;
    private float yFactor;
    /**
     * Arrow offset from the edge of the view
     */
    private float xPadding;
    /**
     * A quarter of yFactor; yPadding*8 in onDraw is the two-percent gap between the horizontal
     * axis and the end icons.
     */
    private float yPadding;

    /**
     * The end position of left start line (arrow not included) in X
     */
    private float xEndPos;
    /**
     * The start position of top start line (arrow not included) in Y
     */
    private float yStartPos;

    /**
     * Multiples of xPadding and yPadding that set where the horizontal line ends and where the
     * vertical line starts.
     */
    private int leftArrowOffset = 6;
    private int topArrowOffset = 6;
    /**
     * Integer divisors of the end icons' bitmap size in onDraw, so 0 throws and 2 turns a 75-pixel
     * width into 37.
     */
    private int leftIconScale = 1;
    private Bitmap leftIconBitmap;
    private int rightIconScale = 1;
    private Bitmap rightIconBitmap;

    /**
     * Arrow with 3 points, from left to right meaning (1,2,3)
     */
    private Path rightArrow;
    /**
     * Tip and base corners of the arrow at the right end of the horizontal line, despite the left
     * prefix.
     */
    private Point leftArrowPoint1;
    private Point leftArrowPoint2;
    private Point leftArrowPoint3;

    /**
     * Arrow with 3 points, from left to right meaning (1,2,3)
     */
    private Path topArrow;
    private Point topArrowPoint1;
    private Point topArrowPoint2;
    private Point topArrowPoint3;

    private Rect topTextBounds;
    private Rect lowTextBounds;
    private Rect mmTextBounds;
    private Rect leftTextBounds;
    private Rect leftIconSourceRect;
    private RectF leftIconDestRect;
    private Rect rightIconSourceRect;
    private RectF rightIconDestRect;
    private RectF leftRect = new RectF();
    private RectF topRect = new RectF();
    private RectF rightRect = new RectF();
    private RectF bottomRect = new RectF();

    private String leftText ="Mood";
    private String topText = "High";
    private String lowText = "Low";
    private String mmText = "MM";
    private Paint bitmapPaint;
    private boolean showGrid = false;
    /**
     * Sorted in place on every draw, so after a draw its order is largest first rather than
     * insertion order.
     */
    private List<Item> itemList = new ArrayList<>();

    public ActivitiesView(Context context) {
        super(context);
        leftIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sad);
        rightIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_happy);
        init(context);
    }

    /**
     * Orders items by size, largest first
     */
    public static int compareBySize(Item item1, Item item2){
        // Equal sizes give 0; Collections.sort is stable, so equal items keep insertion order and
        // the later one is drawn on top.
        return (item1.size > item2.size ? -1 : (item1.size == item2.size ? 0 : 1));
    }

    /**
     * Outlines the padded icon area in dashed red, then draws nine green lines each way at 10 to
     * 90 on the scale; with height 900 and padding 100, iconAreaYFactor is 7 and the line for 10
     * sits at y = 900 - 100 - 70 = 730.
     */
    private void drawGrid(Canvas canvas) {
        RectF rect = new RectF(iconAreaPadding, iconAreaPadding,
                this.getWidth()-iconAreaPadding, this.getHeight()-iconAreaPadding);

        canvas.drawRect(rect, rectPaint);

        for (int i = 10; i < 99; i+=10) {
            canvas.drawLine(iconAreaPadding,
                    this.getHeight() - iconAreaPadding - iconAreaYFactor * i,
                    getWidth() - iconAreaPadding,
                    this.getHeight() - iconAreaPadding - iconAreaYFactor * i, rectIconPaint);
        }
        for (int i = 10; i < 99; i+=10) {
            canvas.drawLine(iconAreaPadding + iconAreaXFactor * i, iconAreaPadding,
                    iconAreaPadding + iconAreaXFactor * i,
                    this.getHeight() - iconAreaPadding, rectIconPaint);
        }
    }


    /**
     * Draws each item's drawable as a square of side size * 4 + 90 pixels centred on its scale
     * point, largest first so smaller icons land on top. With padding 100, iconAreaXFactor 8.8, x
     * = 50 and size 10, the 130-pixel icon is centred at 540 and spans 475 to 605.
     */
    private void drawIcons(Canvas canvas) {
        Collections.sort(itemList, ActivitiesView::compareBySize);
        for (Item item : itemList) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false skips density scaling, so only getResizedBitmap sets the drawn size.
            options.inScaled = false;
            Bitmap icon = BitmapFactory.decodeResource(getResources(), item.drawableResource, options);
            int p = 4;
            int s = 90;
            int wh = (item.size * p + s);
            icon = getResizedBitmap(icon, wh, wh);
            Rect sourceRect = new Rect();
            RectF destRect = new RectF();
            sourceRect.set(0, 0, icon.getWidth(), icon.getHeight());
            float px1 =  (iconAreaPadding - icon.getWidth() /2) + iconAreaXFactor * item.x;
            float py1 = (this.getHeight() - icon.getHeight() / 2) - iconAreaPadding - iconAreaYFactor * item.y;
            float px2 = (iconAreaPadding + icon.getWidth() /2) + iconAreaXFactor * item.x;
            float py2 = (this.getHeight() + icon.getHeight() / 2) - iconAreaPadding - iconAreaYFactor * item.y;
            destRect.set(px1, py1, px2, py2);
            canvas.drawBitmap(icon, sourceRect,destRect,bitmapPaint);

        }
    }

    /**
     * Draws the faded logo as a background
     */
    private void drawTordafenLogo(Canvas canvas) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_light,options);
        // Stretches the logo to the padded area, the same size as the destination rectangle below,
        // so drawBitmap adds no scaling; logoPaint's alpha of 50 fades it.
        icon = getResizedBitmap(icon, this.getWidth() -(int)iconAreaPadding*2, this.getHeight() - (int)iconAreaPadding*2);

        Rect sourceRect = new Rect();
        RectF destRect = new RectF();
        sourceRect.set(0, 0, icon.getWidth(), icon.getHeight());
        float px1 = iconAreaPadding;
        float py1 = iconAreaPadding;
        float px2 = this.getWidth() - iconAreaPadding;
        float py2 = this.getHeight() - iconAreaPadding;
        destRect.set(px1, py1, px2, py2);
        canvas.drawBitmap(icon, sourceRect,destRect,logoPaint);
    }

    /**
     * Creates the paints and the reusable Path, Point and Rect objects that onMeasure and onDraw
     * fill in; each constructor calls it last.
     */
    private void init(Context context) {
        myContext = context;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);

        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setColor(Color.RED);
        pointPaint.setStrokeWidth(13f);

        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(Color.BLACK);
        axisPaint.setStrokeWidth(3f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(38f);

        textPaint.setTypeface(Utils.getContentRegularFont(context));

        arrowTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowTipPaint.setStyle(Paint.Style.FILL);
        arrowTipPaint.setColor(Color.BLACK);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setStyle(Paint.Style.STROKE);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[] {10, 20}, 0);
        rectPaint.setPathEffect(dashPathEffect);
        rectPaint.setColor(Color.RED);
        rectPaint.setStrokeWidth(3f);

        rectIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectIconPaint.setStyle(Paint.Style.STROKE);
        rectIconPaint.setColor(Color.GREEN);
        rectIconPaint.setStrokeWidth(3f);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        logoPaint.setAlpha(50);

        rightArrow = new Path();
        topArrow = new Path();

        leftArrowPoint1 = new Point();
        leftArrowPoint2 = new Point();
        leftArrowPoint3 = new Point();

        topArrowPoint1 = new Point();
        topArrowPoint2 = new Point();
        topArrowPoint3 = new Point();

        topTextBounds = new Rect();
        lowTextBounds = new Rect();
        mmTextBounds = new Rect();
        leftTextBounds = new Rect();

        leftIconSourceRect = new Rect();
        leftIconDestRect = new RectF();
        rightIconSourceRect = new Rect();
        rightIconDestRect = new RectF();
    }

    /**
     * x and y are the icon's position on the 0–100 icon-area scale. size passes through
     * Utils.getActivityGraphSize to set the icon size.
     */
    public void addItem(int x, int y, float size, int drawableResource) {
        // x and y are not range-checked, so values outside 0–100 land outside the padded area;
        // duplicates are kept.
        itemList.add(new Item(x,y, Utils.getActivityGraphSize(size), drawableResource));
    }

    public void clear(){
        itemList.clear();
    }


    /**
     * Returns a new newWidth by newHeight ARGB_8888 bitmap holding bm stretched to fill it,
     * without keeping its aspect ratio: bm is drawn centred on the target centre and then scaled
     * about that centre. For 200×100 into 100×100 the scales are 0.5 and 1, bm spans x -50 to 150,
     * and scaling about 50 maps those to 0 and 100.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Bitmap newbm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        //calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        float px1 =  newWidth / 2f;
        float py1 = newHeight / 2f;

        //createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.setScale(scaleWidth, scaleHeight, px1, py1);
        Canvas canvas = new Canvas(newbm);
        canvas.setMatrix(matrix);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bm, px1 - bm.getWidth()/2, py1 - bm.getHeight()/2, paint);

        return newbm;
    }

    /**
     * Paints in a fixed order, each layer over the earlier ones: background, logo, labels, end
     * icons, axes and tips, optional grid, items. MM's bounds are computed before the vertical
     * axis, whose end depends on them.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the background
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        drawTordafenLogo(canvas);

        // ----------------------- Mood ------------------------
        textPaint.getTextBounds(leftText, 0, leftText.length(), leftTextBounds);
        // Centres Mood vertically, xPadding from the left edge; drawText uses bounds.bottom as the
        // baseline.
        leftTextBounds.set((int) xPadding, this.getHeight() / 2 - leftTextBounds.height() / 2, leftTextBounds.width() + (int) xPadding, this.getHeight() / 2 + leftTextBounds.height() / 2);
        canvas.drawText(leftText, leftTextBounds.left, leftTextBounds.bottom, textPaint);

        // ----------------------- MM -------------------------
        textPaint.getTextBounds(mmText, 0, mmText.length(), mmTextBounds);
        // Centres MM horizontally with its baseline on the bottom edge; its top anchors Low and
        // the end of the vertical axis.
        mmTextBounds.set(this.getWidth() / 2 - mmTextBounds.width() / 2, this.getHeight() - mmTextBounds.height(), getWidth() / 2 + mmTextBounds.width() / 2, this.getHeight());
        canvas.drawText(mmText, (this.getWidth() / 2 - mmTextBounds.width() / 2), this.getHeight(), textPaint);

        // ----------------------- Left icon ---------------------
        leftIconDestRect.set(xPadding, (this.getHeight() / 2) + yPadding*8, xPadding + leftIconBitmap.getWidth() / leftIconScale,  this.getHeight() / 2 + yPadding*8 + leftIconBitmap.getHeight() / leftIconScale);
        // The left icon sits yPadding*8 below the horizontal axis, at its bitmap size divided by
        // leftIconScale.
        canvas.drawBitmap(leftIconBitmap, leftIconSourceRect, leftIconDestRect, iconPaint);

        // ----------------------- Right arrow -------------------
        rightArrow.reset();
        rightArrow.moveTo(leftArrowPoint1.x, leftArrowPoint1.y);
        rightArrow.lineTo(leftArrowPoint2.x, leftArrowPoint2.y);
        rightArrow.lineTo(leftArrowPoint3.x, leftArrowPoint3.y);
        rightArrow.close();

        // ----------------------- Right icon ---------------------
        rightIconDestRect.set(getWidth() - rightIconBitmap.getWidth() - xPadding, (this.getHeight() / 2) + yPadding*8, getWidth() - rightIconBitmap.getWidth() - xPadding + rightIconBitmap.getWidth() / rightIconScale,  this.getHeight() / 2 + yPadding*8 + rightIconBitmap.getHeight() / rightIconScale);
        // The left edge uses the unscaled width, so at scale 1 the icon ends xPadding from the
        // right edge, and a larger scale shrinks it toward that left edge.
        canvas.drawBitmap(rightIconBitmap, rightIconSourceRect, rightIconDestRect, iconPaint);

        //----------------------- Low -------------------------
        textPaint.getTextBounds(lowText, 0, lowText.length(), lowTextBounds);
        // Low sits right of the vertical axis with its baseline half a text height above the top
        // of MM.
        lowTextBounds.set(getWidth() / 2 + (int) xPadding, mmTextBounds.top - lowTextBounds.height() - lowTextBounds.height() / 2, getWidth() / 2 + lowTextBounds.width() + (int) xPadding, mmTextBounds.top - lowTextBounds.height() / 2);
        canvas.drawText(lowText, lowTextBounds.left, lowTextBounds.bottom, textPaint);

        // ----------------------- High -------------------------
        textPaint.getTextBounds(topText, 0, topText.length(), topTextBounds);
        // High's top is one text height below the view top, and its baseline is two text heights
        // below it.
        topTextBounds.set(getWidth() / 2 + (int) xPadding, topTextBounds.height(), getWidth() / 2 + topTextBounds.width() + (int) xPadding, topTextBounds.height() * 2);
        canvas.drawText(topText, topTextBounds.left, topTextBounds.bottom, textPaint);

        // ----------------------- Top arrow -------------------
        topArrow.reset();
        topArrow.moveTo(topArrowPoint1.x, topArrowPoint1.y);
        topArrow.lineTo(topArrowPoint2.x, topArrowPoint2.y);
        topArrow.lineTo(topArrowPoint3.x, topArrowPoint3.y);
        topArrow.close();

        // Horizontal line
        canvas.drawLine(iconAreaPadding, this.getHeight() / 2, xEndPos, this.getHeight() / 2, axisPaint);
        // Vertical line
        canvas.drawLine(this.getWidth() / 2, yStartPos, this.getWidth() / 2, mmTextBounds.top - yPadding*2, axisPaint);

        // The tips are filled over the line ends drawn just before: the horizontal line stops at
        // xEndPos inside the right triangle, and the vertical one starts at yStartPos inside the
        // top triangle and ends yPadding*2 above MM.
        canvas.drawPath(rightArrow, arrowTipPaint);
        canvas.drawPath(topArrow, arrowTipPaint);

        if (showGrid) {
            drawGrid(canvas);
        }

        drawIcons(canvas);
    }

    /**
     * Uses each spec's size whatever its mode and derives all geometry from it; the examples below
     * assume a 1080×900 view.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);

        // Calculate the relationship between pixels and scale z [1,100]
        xFactor = parentWidth/100f;
        yFactor = parentHeight/100f;

        // The padding is the smaller integer ninth, so 1080×900 gives min(120, 100) = 100,
        // iconAreaXFactor 8.8 and iconAreaYFactor 7.
        int widthToHeightBackground = parentWidth / 9;
        int heightToWidthBackground = parentHeight / 9;
        if(widthToHeightBackground > heightToWidthBackground){
            iconAreaPadding = heightToWidthBackground;
        } else {
            iconAreaPadding = widthToHeightBackground;
        }

        iconAreaXFactor = (parentWidth - iconAreaPadding*2) / 100;
        iconAreaYFactor = (parentHeight - iconAreaPadding*2) / 100;

        // xPadding is 5/4 of a percent of the width and xEndPos is leftArrowOffset such steps from
        // the right edge: 13.5 and 1080 - 81 = 999. Likewise yPadding is 2.25 and yStartPos is
        // 13.5.
        xPadding = 5 * (xFactor/4);
        xEndPos = parentWidth - (leftArrowOffset * xPadding);

        yPadding = yFactor / 4;
        yStartPos = topArrowOffset * yPadding;

        // Initialise left arrow points
        leftArrowPoint1.set((int) xEndPos + (int) xPadding*2, parentHeight / 2);
        // With the tip set above at xEndPos + 2 * xPadding, the base corners sit 2 * xPadding
        // before xEndPos and yFactor off the axis; values are truncated before doubling, giving a
        // tip at (1025, 450) and a base from (973, 441) to (973, 459).
        leftArrowPoint2.set((int) xEndPos - (int) xPadding*2, (parentHeight / 2) - (int) yFactor);
        leftArrowPoint3.set((int) xEndPos - (int) xPadding*2, (parentHeight / 2) + (int) yFactor);

        // Initialise top arrow points
        topArrowPoint1.set(parentWidth / 2, (int) yStartPos - (int) yPadding); // Center position
        // The tip is yPadding above yStartPos and the base is 2 * yFactor below it, 2 * xPadding
        // either side of centre: tip (540, 11), base x 514 to 566 at y 31.
        topArrowPoint2.set((parentWidth / 2) - (int) xPadding*2, (int) yStartPos + (int) yFactor*2);
        topArrowPoint3.set((parentWidth / 2) + (int) xPadding*2, (int) yStartPos + (int) yFactor*2);

        // Initialise left icon source rectangle
        leftIconSourceRect.set(0,0, leftIconBitmap.getWidth(), leftIconBitmap.getHeight());
        // Initialise right icon source rectangle
        rightIconSourceRect.set(0,0, rightIconBitmap.getWidth(), rightIconBitmap.getHeight());

        // Initialize rects for canvas background
        leftRect.set(0, 0, 3, getHeight());
        topRect.set(0, 0, getWidth(), 3);
        rightRect.set(getWidth() - 3, 0, getWidth(), getHeight());
        bottomRect.set(0, getHeight() - 3, getWidth(), getHeight());
    }

    /**
     * Renders the view at its current size into a bitmap and passes it to Utils.saveToDevice as
     * ActivitiesGraph.png; Bitmap.createBitmap throws for a zero width or height, so the view must
     * be laid out first. onDraw paints its own white background over the fill done here.
     */
    public void saveGraphToDevice() {
        Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = this.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        this.draw(canvas);
        Utils.saveToDevice(this.getContext(), "ActivitiesGraph.png", bitmap);
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    /**
     * One plotted icon: x and y on the 0–100 scale, a size already converted by
     * Utils.getActivityGraphSize, and a drawable resource decoded anew on each draw.
     */
    public class Item {
        public int  x, y, size, drawableResource;
        public Item(int x, int y, int size, int drawableResource) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.drawableResource = drawableResource;
        }
    }

    /**
     * Reads the ActivitiesGraph attributes for the label texts, arrow offsets (default 6), icon
     * scales (default 1) and end icons (default ic_sad and ic_happy), then calls init.
     */
    public ActivitiesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ActivitiesGraph, 0, 0);

        try {
            // Mood and Low keep their defaults when absent. High keeps its default unless a
            // non-empty value is given.
            leftText = a.hasValue(R.styleable.ActivitiesGraph_leftText) ? a.getString(R.styleable.ActivitiesGraph_leftText) : leftText;
            String topTextValue = a.getString(R.styleable.ActivitiesGraph_topText);
            if (topTextValue != null && !topTextValue.isEmpty()) {
                topText = a.getString(R.styleable.ActivitiesGraph_topText);
            }
            lowText = a.hasValue(R.styleable.ActivitiesGraph_bottomText) ? a.getString(R.styleable.ActivitiesGraph_bottomText) : lowText;
            leftArrowOffset = a.getInt(R.styleable.ActivitiesGraph_leftArrowOffset, 6);
            leftIconScale = a.getInt(R.styleable.ActivitiesGraph_leftIconScale, 1);
            int leftIconId = a.getResourceId(R.styleable.ActivitiesGraph_leftIcon, R.drawable.ic_sad);
            leftIconBitmap = BitmapFactory.decodeResource(getResources(), leftIconId);
            rightIconScale = a.getInt(R.styleable.ActivitiesGraph_rightIconScale, 1);
            int rightIconId = a.getResourceId(R.styleable.ActivitiesGraph_rightIcon, R.drawable.ic_happy);
            rightIconBitmap = BitmapFactory.decodeResource(getResources(), rightIconId);
            topArrowOffset = a.getInt(R.styleable.ActivitiesGraph_topArrowOffset, 6);
        } finally {
            // Recycling in finally releases the TypedArray even if decoding an icon throws.
            a.recycle();
        }

        init(context);
    }

    public ActivitiesView(Context context, AttributeSet attrs, int defStyle) {
        // Reads no attributes, so the texts, icons, scales and arrow offsets keep their defaults.
        super(context, attrs, defStyle);
        leftIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sad);
        rightIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_happy);
        init(context);
    }
}
