// Stand-in for com.infteh.comboseekbar.ComboSeekBar: a SeekBar with a label under each of its evenly spaced steps.
package com.infteh.comboseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.List;

public class ComboSeekBar extends SeekBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> labels;

    public ComboSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The step labels; the range stays the one given to setMax, which the callers step through. */
    public void setAdapter(List<String> labels) {
        this.labels = labels;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (labels == null || labels.size() < 2)
            return;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < labels.size(); i++)
            canvas.drawText(labels.get(i), getPaddingLeft() + width * i / (labels.size() - 1), getHeight() - paint.descent(), paint);
    }
}
