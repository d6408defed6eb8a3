package opensource;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's Button, used in layouts and as the base of AutoScaleButton.
 */
public class XButton extends Button {

    /**
     * All three View constructors are kept so that layouts and subclasses can use any of them.
     */
    public XButton(Context context) {
        super(context);
    }

    public XButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
