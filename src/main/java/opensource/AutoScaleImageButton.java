/*
 * Sizes an image button to the aspect ratio of its image drawable, falling back to its background
 * when no image is set. Flags from the auto_scale_image styleable choose the mode. Fill width
 * scales the height to the width spec; otherwise the last laid-out width or height is kept and the
 * other side is derived from it. The superclass measures first, and its result stands when no rule
 * applies.
 */
package opensource;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.belnovio.android.R;

/**
 * ImageButton that sizes itself to the aspect ratio of its image, or of its
 * background when it has no image.
 *
 */
public class AutoScaleImageButton extends ImageButton {

    boolean isFitWidth = true;
    boolean isFillWidth = false;

    public AutoScaleImageButton(Context context) {
        super(context);
    }

    public AutoScaleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttribute(context, attrs);
    }

    public AutoScaleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttribute(context, attrs);
    }

    private void setAttribute(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.auto_scale_image);

        try {
            // Index 0 fills isFitWidth (default true) and index 1 fills isFillWidth (default
            // false); the one-argument constructor skips this and keeps the same defaults.
            isFitWidth = a.getBoolean(0, true);
            isFillWidth = a.getBoolean(1, false);
        } finally {
            a.recycle();
            System.gc();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isFillWidth) {
            float w = View.MeasureSpec.getSize(widthMeasureSpec);
            float h;
            float wi;

            // The image takes precedence over the background as the ratio source, e.g. spec width
            // 400 and a 100x50 image give height 200.
            if (getDrawable() != null) {
                h = getDrawable().getIntrinsicHeight();
                wi = getDrawable().getIntrinsicWidth();
            } else {
                h = getBackground().getIntrinsicHeight();
                wi = getBackground().getIntrinsicWidth();
            }

            h = w * h / wi;

            int width = (int) w;
            int height = (int) h;
            setMeasuredDimension(width, height);

        } else {

            // Width and height here come from the previous layout, so the first pass returns with
            // the superclass size and the ratio applies on later passes.
            float h = getHeight();
            if (h == 0)
                return;

            float w = getWidth();

            if (getDrawable() != null) {
                float hi = getDrawable().getIntrinsicHeight();
                float wi = getDrawable().getIntrinsicWidth();

                if (isFitWidth) {

                    h = w * hi / wi;

                    int width = (int) w;
                    int height = (int) h;
                    setMeasuredDimension(width, height);

                } else {

                    // Fit height keeps the current height and derives the width, e.g. height 60
                    // with a 120x40 image gives width 180.
                    w = h * wi / hi;

                    int width = (int) w;
                    int height = (int) h;
                    setMeasuredDimension(width, height);
                }
            } else {
                float hi = getBackground().getIntrinsicHeight();
                float wi = getBackground().getIntrinsicWidth();

                if (isFitWidth) {

                    h = w * hi / wi;

                    int width = (int) w;
                    int height = (int) h;
                    setMeasuredDimension(width, height);

                } else {

                    w = h * wi / hi;

                    int width = (int) w;
                    int height = (int) h;
                    setMeasuredDimension(width, height);
                }
            }
        }

    }

}
