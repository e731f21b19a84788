/*
 * Draws a ruler along one axis. It has a centre line along the length, a perpendicular line where
 * the measured span ends, and tick marks clipped to the span between the insets. onSizeChanged
 * builds two tick paths, onMeasure sets the clip bounds, and onDraw strokes one path according to
 * pixel mode. getSelectedLength reports the span in pixels or in units.
 */
package com.prireria.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prireria.app.pixelruler.R;

public class RulerView extends View {

    private final Paint paint;
    private final Path tickPath;
    private final Path minorTickPath;
    private final RectF bounds;
    /**
     * One dp_size dimension in pixels. Major ticks are five of these apart.
     */
    private final float unitSize;

    private float tickSpacing;
    private int startInset;
    private int endInset;
    private boolean vertical;
    private boolean pixelMode;

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.RulerView);
        int color = attrsArray.getColor(R.styleable.RulerView_rulerColor, Color.BLACK);
        // The value 2 means vertical; the default 1, or any other value, means horizontal.
        int orientation = attrsArray.getInt(R.styleable.RulerView_orientation, 1);
        startInset = attrsArray.getDimensionPixelSize(R.styleable.RulerView_startInset, 0);
        endInset = attrsArray.getDimensionPixelSize(R.styleable.RulerView_endInset, 0);
        attrsArray.recycle();

        vertical = orientation == 2;
        unitSize = getResources().getDimensionPixelSize(R.dimen.dp_size);
        tickSpacing = unitSize * 5;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);

        bounds = new RectF();
        tickPath = new Path();
        minorTickPath = new Path();
    }

    public int getSelectedLength() {
        // Example: width 500 with insets 20 and 30 gives 450. Pixel mode returns 450; with
        // unitSize 3 the result is 150, and any remainder is truncated.
        int totalLength = (vertical ? getHeight() : getWidth()) - startInset - endInset;
        if (pixelMode) {
            return totalLength;
        }
        return (int) (totalLength / unitSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (vertical) {
            // Drawn before clipping, so the centre line runs the full length, including the
            // insets.
            float x = getWidth() / 2;
            canvas.drawLine(x, 0, x, getHeight(), paint);
            // The clip is set in view coordinates before translating, so it covers the inset span.
            // The translation then starts the tick paths at startInset.
            canvas.clipRect(bounds);
            canvas.translate(0, startInset);

            // In translated coordinates this is the span length, so the end line lands at height
            // minus endInset.
            float y = getHeight() - startInset - endInset;
            canvas.drawLine(0, y, getWidth(), y, paint);
        } else {
            float y = getHeight() / 2;
            canvas.drawLine(0, y, getWidth(), y, paint);
            canvas.clipRect(bounds);
            canvas.translate(startInset, 0);

            float x = getWidth() - startInset - endInset;
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }

        if (pixelMode) {
            canvas.drawPath(minorTickPath, paint);
        } else {
            canvas.drawPath(tickPath, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Bounds use the requested spec sizes and are not recomputed in onSizeChanged.
        float newHeight = MeasureSpec.getSize(heightMeasureSpec);
        float newWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (vertical) {
            bounds.set(0, startInset, newWidth, newHeight - endInset);
        } else {
            bounds.set(startInset, 0, newWidth - endInset, newHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Paths are rebuilt on every size change; without the reset, old ticks would pile up.
        tickPath.reset();
        minorTickPath.reset();
        int i;
        if (vertical) {
            float middle = w / 2;
            i = 10;
            // When the counter is at 10 the tick runs the full width; the others stop at the
            // middle. Each loop starts it at 10, so both modes begin with a full tick.
            for (float y = 0; y < h; y += tickSpacing) {
                tickPath.moveTo(0, y);
                tickPath.lineTo(i == 10 ? w : middle, y);
                i = i == 10 ? 1 : i + 1;
            }
            i = 10;
            // Minor ticks are a fixed 5 px apart, so a full-width tick falls every 50 px. Major
            // ticks follow tickSpacing, so with unitSize 3 a full tick falls every 150 px.
            for (float y = 0; y < h; y += 5) {
                minorTickPath.moveTo(0, y);
                minorTickPath.lineTo(i == 10 ? w : middle, y);
                i = i == 10 ? 1 : i + 1;
            }
        } else {
            float middle = h / 2;
            i = 10;
            // The horizontal counterpart: ticks hang down from the top edge, and every tenth one
            // spans the full height.
            for (float x = 0; x < w; x += tickSpacing) {
                tickPath.moveTo(x, 0);
                tickPath.lineTo(x, i == 10 ? h : middle);
                i = i == 10 ? 1 : i + 1;
            }
            i = 10;
            for (float x = 0; x < w; x += 5) {
                minorTickPath.moveTo(x, 0);
                minorTickPath.lineTo(x, i == 10 ? h : middle);
                i = i == 10 ? 1 : i + 1;
            }
        }
    }

    public void setPixelMode(boolean pixelMode) {
        this.pixelMode = pixelMode;
        // Redraws so onDraw switches path; getSelectedLength switches units at once.
        invalidate();
    }
}
