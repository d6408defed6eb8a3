package opensource;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of ListItemsFragment; fast scrolling is the ListView's own.
 */
public class IndexableListView extends ListView {

    /**
     * With only this constructor, the list can be inflated from XML but not built in code.
     */
    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
