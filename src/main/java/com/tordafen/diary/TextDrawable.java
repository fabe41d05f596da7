package com.tordafen.diary;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A filled circle with a short text drawn in its centre, built through
 * builder().beginConfig()...endConfig().buildRound(text, color).
 */
public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint;
    private final String text;
    private final int fontSize;

    private TextDrawable(Builder builder, String text, int color) {
        super(new OvalShape());
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);

        this.text = builder.toUpperCase ? text.toUpperCase() : text;
        this.fontSize = builder.fontSize;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (builder.font != null) {
            textPaint.setTypeface(builder.font);
        }

        // The circle is twice the font size across, so the text sits inside it.
        if (fontSize > 0) {
            setIntrinsicWidth(fontSize * 2);
            setIntrinsicHeight(fontSize * 2);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        float diameter = Math.min(bounds.width(), bounds.height());
        if (diameter <= 0) {
            return;
        }

        // Without a font size the text is half the diameter. Either way it is shrunk to keep it
        // within 80% of the diameter.
        float size = fontSize > 0 ? fontSize : diameter / 2f;
        textPaint.setTextSize(size);
        float textWidth = textPaint.measureText(text);
        if (textWidth > diameter * 0.8f) {
            textPaint.setTextSize(size * diameter * 0.8f / textWidth);
        }

        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    /**
     * Collects the text settings between beginConfig and endConfig.
     */
    public static class Builder {
        private Typeface font;
        private int fontSize = -1;
        private boolean toUpperCase = false;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public Builder toUpperCase() {
            this.toUpperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
