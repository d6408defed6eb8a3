// Stand-in for the gridlayout-v7 library's android.support.v7.widget.GridLayout: the framework GridLayout under that name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/** spec, UNDEFINED, FILL and LayoutParams are the framework's, inherited; layouts use the android: grid attributes. */
public class GridLayout extends android.widget.GridLayout {
    /**
     * Only the XML constructor exists here; the library also offers GridLayout(Context).
     */
    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
