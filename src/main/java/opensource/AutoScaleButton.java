/*
 * Sizes a button to its background drawable's aspect ratio, using two flags read from the
 * auto_scale_image styleable. The two- and three-argument constructors load the flags, and the
 * one-argument constructor keeps the defaults: fit width on, fill width off. onMeasure lets the
 * superclass measure first, then replaces that result according to the flags.
 */
package opensource;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.belnovio.android.R;

/**
 * Button that sizes itself to the aspect ratio of its background.
 *
 */
public class AutoScaleButton extends XButton {

    boolean isFitWidth = true;
    boolean isFillWidth = false;

    public AutoScaleButton(Context context) {
        super(context);
    }

    public AutoScaleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttribute(context, attrs);
    }

    public AutoScaleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttribute(context, attrs);
    }

    private void setAttribute(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.auto_scale_image);

        try {
            // Index 0 sets isFitWidth (default true) and index 1 sets isFillWidth (default false);
            // recycling in finally releases the TypedArray even if a read throws.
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
            // Fill width takes the full spec width and scales the height to match, e.g. width 300
            // with a 200x100 background gives height 150.
            float w = View.MeasureSpec.getSize(widthMeasureSpec);
            float h = getBackground().getIntrinsicHeight();
            float wi = getBackground().getIntrinsicWidth();
            h = w * h / wi;

            int width = (int) w;
            int height = (int) h;
            setMeasuredDimension(width, height);

        } else {

            // These are the sizes from the last layout; on the first pass they are 0, so the
            // superclass measurement stands until a later pass.
            float h = getHeight();
            if (h == 0)
                return;

            float w = getWidth();

            float hi = getBackground().getIntrinsicHeight();
            float wi = getBackground().getIntrinsicWidth();

            if (isFitWidth) {

                h = w * hi / wi;

                int width = (int) w;
                int height = (int) h;
                setMeasuredDimension(width, height);

            } else {

                // Fit height keeps the current height and derives the width, e.g. height 50 with a
                // 200x100 background gives width 100.
                w = h * wi / hi;

                int width = (int) w;
                int height = (int) h;
                setMeasuredDimension(width, height);
            }
        }
    }

}
