/*
 * A text view whose typeface is replaced by homestead_regular.ttf from the app's assets in every
 * constructor.
 */
package opensource;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that uses the bundled homestead_regular.ttf font.
 *
 */
public class CustomFont extends TextView {

    public CustomFont(Context context) {
        super(context);
        loadCustomFont(context);
    }

    public CustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCustomFont(context);
    }

    public CustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadCustomFont(context);
    }

    private void loadCustomFont(Context context) {

        // This runs after the superclass constructor, so it overrides any typeface set by XML
        // attributes; the font file is read from assets again for each new view.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "homestead_regular.ttf");
        this.setTypeface(tf);
    }

}
