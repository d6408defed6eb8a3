/*
 * Base activity for screens with a sliding side menu. It checks the app config, fills the menu
 * pane with the main menu list and sets how the menu looks. It also lets the home button open or
 * close the menu. Subclasses reach the menu fragment through mFrag.
 */
package com.ralnozo.android.DDML;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;

import com.actionbarsherlock.view.MenuItem;
import com.belnovio.android.R;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseActivity extends SlidingFragmentActivity {
    /**
     * List fragment shown in the menu pane; created on a fresh start and looked up again after a
     * restore.
     */
    protected ListFragment mFrag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 IMarkerApplication.checkConfig(this);
		 
        setBehindContentView(R.layout.menu_frame);
        // After a restore the framework has already re-added the menu fragment, so a new one is
        // created only on a fresh start; otherwise the existing one is found by its container id.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mFrag = new MainMenuListFragment();
            t.replace(R.id.menu_frame, mFrag);
            t.commit();
        } else {
            mFrag = (ListFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeEnabled(false);
        sm.setTouchModeAbove(0);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item toggles the sliding menu; every other item is passed to the superclass.
        switch (item.getItemId()) {
	        case android.R.id.home:
	            toggle();
	            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
