/*
 * Sizes an image view to its drawable's aspect ratio in one of three modes chosen by flags from
 * the auto_scale_image styleable: fill the width spec, keep the laid-out width, or keep the
 * laid-out height. Unlike the button variants, it never looks at the background; with no drawable,
 * the superclass size stands.
 */
package opensource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belnovio.android.R;

/**
 * AutoScaleImageView
 *
 */
@SuppressLint("ParserError")
public class AutoScaleImageView extends ImageView {

    boolean isFitWidth = true;
    boolean isFillWidth = false;

    public AutoScaleImageView(Context context) {
        super(context);
    }

    public AutoScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttribute(context, attrs);
    }

    public AutoScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttribute(context, attrs);
    }

    private void setAttribute(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.auto_scale_image);

        try {
            // Index 0 gives isFitWidth (default true) and index 1 gives isFillWidth (default
            // false); when fill width is set, it overrides fit width because onMeasure checks it
            // first.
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

        // Until a drawable is set, e.g. while the image still loads, the superclass measurement
        // stands.
        if (getDrawable() == null)
            return;

        if (isFillWidth) {
            float w = View.MeasureSpec.getSize(widthMeasureSpec);
            float h = getDrawable().getIntrinsicHeight();
            float wi = getDrawable().getIntrinsicWidth();
            h = w * h / wi;

            int width = (int) w;
            int height = (int) h;
            setMeasuredDimension(width, height);

        } else {

            // This is zero before the first layout, so the ratio takes effect only on a later
            // measure pass.
            float h = getHeight();
            if (h == 0)
                return;

            float w = getWidth();

            float hi = getDrawable().getIntrinsicHeight();
            float wi = getDrawable().getIntrinsicWidth();

            if (isFitWidth) {

                // For example, width 320 with a 640x480 drawable gives height 240; the int casts
                // truncate any fraction.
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
