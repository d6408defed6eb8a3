// Stand-in for the SlidingMenu library's com.slidingmenu.lib.app.SlidingFragmentActivity (ActionBarSherlock variant).
package com.slidingmenu.lib.app;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
    private SlidingMenu mSlidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null)
            mSlidingMenu = new SlidingMenu(this);
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    /** The content goes in front of the menu; the window gets the sliding menu on the first call. */
    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        if (mSlidingMenu.getParent() == null)
            super.setContentView(mSlidingMenu);
    }

    /**
     * Skipping this throws in the library after onCreate, not in this stub.
     */
    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    public void showMenu() {
        getSlidingMenu().showMenu();
    }

    public void showContent() {
        getSlidingMenu().showContent();
    }
}
