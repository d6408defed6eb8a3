/*
 * Builds and drives a slide-out main menu list whose rows come from parallel icon and text
 * resource arrays, choosing the logged-out or logged-in pair by whether a user is stored in shared
 * preferences. A tap maps the row position to a content fragment, an activity launch or the
 * scanner, and hands any new fragment to the hosting MainActivity through switchFragment. The
 * shared curPos field marks the highlighted row and is read by the adapter on every redraw.
 * previousPos briefly holds the earlier selection while a login page or terms screen is shown, and
 * onStart restores it.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.android.DDML.menuFragment.BrowserFragment;
import com.ralnozo.android.DDML.menuFragment.CategoriesPagerFragment;
import com.ralnozo.android.DDML.menuFragment.DataProtectionFragment;
import com.ralnozo.android.DDML.menuFragment.InfoFragment;
import com.ralnozo.android.DDML.menuFragment.ListItemsFragment;
import com.ralnozo.android.DDML.menuFragment.MyProfileFragment;
import com.ralnozo.android.DDML.menuFragment.NativeHomeFragment;
import com.ralnozo.android.DDML.object.LoginUser;
import com.ralnozo.android.DDML.object.SearchBar;
import com.google.gson.Gson;
import com.belnovio.android.R;

/**
 * Depends on the hosting activity being MainActivity, since taps and fragment switches cast
 * getActivity() to it.
 */
public class MainMenuListFragment extends ListFragment {
	
	/**
	 * These three positions are the same in both menu layouts, because the logged-in extra row is
	 * inserted after them.
	 */
	public static int POS_HOME = 0;
	public static int POS_OFFERS = 1;
	public static int POS_MERCHANT = 2;

	//Marker values used in place of an icon to select the row type
	private final int MENU_SECTION_TITLE = 1000;
	private final int MENU_BANNER = 1001;
	
	/**
	 * Created at most once, the first time a view is built while the fragment is attached.
	 */
	private SearchBar searchBar;

	/**
	 * Index i of this array pairs with index i of the text array below, so the two must stay the
	 * same length and order.
	 */
	private final int[] MENU_ICON_ARRAY = new int[] {R.drawable.icon_home, R.drawable.left_menu_offer, R.drawable.left_menu_merchant, R.drawable.icon_login,  R.drawable.left_menu_scanner, R.drawable.icon_history, MENU_SECTION_TITLE, R.drawable.icon_data_protection, R.drawable.icon_terms, R.drawable.icon_help}; 
	private final int[] MENU_TEXT_ARRAY = new int[] {R.string.home, R.string.offers, R.string.merchant, R.string.login_signup, R.string.scanner, R.string.scan_history ,R.string.others, R.string.protection, R.string.tnc, R.string.help_center}; 

	/**
	 * These two arrays must also match in length. They hold one more entry than the logged-out
	 * pair, which shifts every later position by one in onListItemClick.
	 */
	private final int[] MENU_ICON_AFTER_LOGIN_ARRAY = new int[] {R.drawable.icon_home, R.drawable.left_menu_offer, R.drawable.left_menu_merchant, R.drawable.icon_my_profile, R.drawable.icon_favourite, R.drawable.left_menu_scanner, R.drawable.icon_history, MENU_SECTION_TITLE, R.drawable.icon_data_protection, R.drawable.icon_terms, R.drawable.icon_help}; 
	private final int[] MENU_TEXT_AFTER_LOGIN_ARRAY = new int[] {R.string.home, R.string.offers, R.string.merchant, R.string.profile, R.string.favourite, R.string.scanner, R.string.scan_history ,R.string.others, R.string.protection, R.string.tnc, R.string.help_center}; 
	
	/**
	 * Row index drawn with the highlighted background, and the default target of switchFragment
	 * overloads that take no position.
	 */
	int curPos;
	/**
	 * -1 means no selection is waiting to be restored.
	 */
	int previousPos = -1;

	/**
	 * Each new view resets the highlight to the home row, and the settings label forwards its
	 * clicks to the static MainActivity instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		curPos = POS_HOME;
		View view = inflater.inflate(R.layout.main_menu_list, null);
		
		//config init searchBar 
		initSearchBar(view);
			
		//For Setting button 
		final View label = view.findViewById(R.id.menu_setting_label);
		label.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.activity.settingButtonClick(label);
			}
		});
		
		return view;
	}

	/**
	 * The adapter is filled here rather than in onCreateView because getListView and getActivity
	 * are needed when items are added.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		resetAdapter();	
	}
	
	/**
	 * Passing true turns fading off, so the scrollbar stays visible.
	 */
	public void triggerScrollbar(boolean flag){
		getListView().setScrollbarFadingEnabled(!flag);
	}
	
	/**
	 * Example: on Home (curPos 0) and logged in, tapping the terms row sets previousPos 0 and
	 * curPos 9, and on returning here curPos is back to 0, the list is rebuilt in case login state
	 * changed, and previousPos is reset.
	 */
	@Override
	public void onStart(){
		super.onStart();
		if(previousPos != -1){
			curPos = previousPos;
			resetAdapter();
			previousPos = -1;
		}
	}
	
	private int unreadInbox = 0;
	/**
	 * Returns true when the count saved in preferences already equals the new count. The new value
	 * is stored either way and redrawing the list lets getView show or hide the badge.
	 */
	public boolean updateInbox (int inboxCount) {
		boolean cleared = false;
		if (IMarkerApplication.appSharedPrefs.getInt("inboxCount", 0) == inboxCount)
			cleared = true;
		IMarkerApplication.appSharedPrefs.edit().putInt("inboxCount", inboxCount).commit();
		
		unreadInbox = inboxCount;
		getListView().invalidateViews();
		
		return cleared;
	}
	
	/**
	 * Only builds the fragment; the caller must still pass it to switchFragment for it to appear.
	 */
	public Fragment inboxSetup() {
		MainActivity.activity.resetInboxCount();
		Fragment newContent = new BrowserFragment(R.layout.browser, true);
		((BrowserFragment)newContent).setUrl(IMarkerApplication.config.getButton_urls().getMenu_my_inbox());
		return newContent;
	}
	
	/**
	 * The search bar view is hidden whenever config disables search, even if the SearchBar object
	 * already exists.
	 */
	private void initSearchBar(View v) {
		ViewGroup searchBarView =  (ViewGroup) v.findViewById(R.id.search_bar);
		if (searchBar == null && isAdded() && v != null)
			searchBar = new SearchBar(this, searchBarView); 
		if(!IMarkerApplication.config.searchEnabled)
			searchBarView.setVisibility(View.GONE);
		}
	
	/**
	 * An existing adapter is cleared before refilling, so calling this again never duplicates
	 * rows.
	 */
	public void resetAdapter() {
		MainMenuAdapter adapter = (MainMenuAdapter)getListAdapter();
		if (adapter == null) { 
			adapter = new MainMenuAdapter(getActivity());
		} else {
			adapter.clear();
		}
		
		Gson gson = new Gson();
		String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
		LoginUser loginUser = gson.fromJson(json, LoginUser.class);

		// A non-null stored user selects the longer menu and sets the app-wide login flag, which
		// onListItemClick reads to choose its position mapping.
		if(loginUser != null){
			IMarkerApplication.setLogin(true);
			for (int i = 0; i < MENU_ICON_AFTER_LOGIN_ARRAY.length; i++) {
				adapter.add(new MainMenuItem(MENU_ICON_AFTER_LOGIN_ARRAY[i], MENU_TEXT_AFTER_LOGIN_ARRAY[i]));
			}	
		}else {
			IMarkerApplication.setLogin(false);
			for (int i = 0; i < MENU_ICON_ARRAY.length; i++) {
				adapter.add(new MainMenuItem(MENU_ICON_ARRAY[i], MENU_TEXT_ARRAY[i]));
			}	
		}
			
		setListAdapter(adapter);
	}
	
	/**
	 * Position 3 is the login row in the logged-out list; the earlier row is kept in previousPos
	 * so onStart can restore the highlight.
	 */
	public void openLoginPage(boolean doNotDestroy){
   		previousPos = curPos;
   		curPos = 3;
    	Fragment newContent = new LoginFragment();
    	switchFragment(newContent, curPos, doNotDestroy);
	}
	
	/**
	 * Section title rows are disabled by the adapter, so positions 7 (logged in) and 6 (logged
	 * out) never arrive here. Example: Data protection is position 8 when logged in but 7 when
	 * logged out.
	 */
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		Fragment newContent = null;
		
	  	boolean doNotDestroy = false;
		if (IMarkerApplication.isLogin()) {
			switch (position) {
			case 0:
				((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_HOME, null);
				boolean demoNativeGrid = IMarkerApplication.config.demoNativeGrid;
				newContent = new NativeHomeFragment(true);
				break;
			case 1:
				newContent = new CategoriesPagerFragment(CategoriesPagerFragment.MODE.OFFERS);
				break;
			case 2:
				newContent = new CategoriesPagerFragment(CategoriesPagerFragment.MODE.MERCHANTS);
				break;
			case 3:
				newContent = new MyProfileFragment (R.layout.my_profile);
				break;
			case 4:
				((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, null);
				newContent = ListItemsFragment.newInstance(null, ListItemsFragment.MODE.FAVOURITES);
				break;
			case 5:
				// No fragment is set, so curPos and the shown content stay as they were.
				MainActivity.activity.openScanner();
				break;
			case 6:
				newContent = new BrowserFragment(R.layout.browser, true);
				((BrowserFragment)newContent).setUrl(IMarkerApplication.config.getButton_urls().getMenu_scanning_history());
				((BrowserFragment)newContent).setTitle(getString(R.string.scan_history));
				break;
			case 8:
				newContent = new DataProtectionFragment (R.layout.data_protection);
				break;
			case 9: 
				Intent tncIntent = new Intent(getActivity(), TNCActivity.class);
				tncIntent.putExtra("haveAgreeButton", false);
	   			startActivity(tncIntent);
	   			// The terms screen is a separate activity, so the highlight is moved by hand and
	   			// restored in onStart.
	   			previousPos = curPos;
	    		curPos = position;
				break;
			case 10:
				newContent = new InfoFragment(R.layout.info);
				break;
			}
		} else {
			// Same targets as above, but from position 3 on every index is one lower because there
			// are no profile and favourites rows.
			switch (position) {
			case 0:
				((MainActivity) getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_HOME, null);
				boolean demoNativeGrid = IMarkerApplication.config.demoNativeGrid;
				newContent = new NativeHomeFragment(true);
				break;
			case 1:
				newContent = new CategoriesPagerFragment(CategoriesPagerFragment.MODE.OFFERS);
				break;
			case 2:
				newContent = new CategoriesPagerFragment(CategoriesPagerFragment.MODE.MERCHANTS);
				break;
			case 3:
				openLoginPage(doNotDestroy);
				break;
			case 4:
				MainActivity.activity.openScanner();
				break;
			case 5:
				newContent = new BrowserFragment(R.layout.browser, true);
				((BrowserFragment)newContent).setUrl(IMarkerApplication.config.getButton_urls().getMenu_scanning_history());
				((BrowserFragment)newContent).setTitle(getString(R.string.scan_history));
				break;
			case 7:
				newContent = new DataProtectionFragment(R.layout.data_protection);
				break;
			case 8: 
			Intent tncIntent = new Intent(getActivity(), TNCActivity.class);
			tncIntent.putExtra("haveAgreeButton", false);
   			startActivity(tncIntent);
   			previousPos = curPos;
    		curPos = position;
				break;
			case 9:
				newContent = new InfoFragment(R.layout.info);
				break;
			}
		}
		
		// Only fragment-producing rows change curPos here; login and terms rows set it themselves.
		if (newContent != null){
			curPos = position;
		    	
		    	switchFragment(newContent, curPos, doNotDestroy);
				// Switching content always leaves full-screen mode, undoing it if a previous
				// screen turned it on.
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    }
		// Redraws every row so the highlight follows any change to curPos.
		lv.invalidateViews();
  	}
	
	
	
	  public void switchFragment(Fragment fragment) {
	    	switchFragment(fragment,curPos, false);
	  }
	  
	  public void switchFragment(Fragment fragment, boolean doNotDestroy) {
	    	switchFragment(fragment,curPos, doNotDestroy);
	  }
	    
	  public void switchFragment(Fragment fragment, int pos) {
		  	switchFragment(fragment, pos, false);
	  }
		 
	  /**
	   * curPos is updated before the switch so the redraw below highlights the new row. If the
	   * fragment is detached nothing happens, including no change to curPos.
	   */
	  public void switchFragment(Fragment fragment, int pos , boolean doNotDestroy){
		    MerchantHomeFragment.isFromMerchantHome = false;
	    	if (getActivity() == null)
	    		return;
	    	curPos = pos;
	    	MainActivity mainActivity = (MainActivity) getActivity();
	        mainActivity.switchContent(fragment, doNotDestroy);
	        
	     	getListView().invalidateViews();
	  }
	  
	  /**
	   * iconRes may hold the section title marker instead of a drawable id.
	   */
	  private class MainMenuItem {
		    public int iconRes;
		    public int textRes;

		    public MainMenuItem(int icon, int title) {
		      iconRes = icon;
		      textRes = title;
		    }
	  }
	    
	  public class MainMenuAdapter extends ArrayAdapter<MainMenuItem> {
		    
		public MainMenuAdapter(Context context) {
		      super(context, 0);
		}
	    	
		/**
		 * A section title row reports itself disabled, so it is not clickable.
		 */
		@Override
	    public boolean isEnabled(int position){ 
	    	return getItem(position).iconRes == MENU_SECTION_TITLE ? false : super.isEnabled(position);
	    }    	
	    /**
	     * A fresh layout is inflated on every call rather than reusing convertView. Title rows
	     * take the title layout but still get their text set below.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {		
		      if (getItem(position).iconRes == MENU_SECTION_TITLE) 
		    	  convertView = LayoutInflater.from(getContext()).inflate(R.layout.main_menu_list_title, null);
		      else if (getItem(position).iconRes == MENU_BANNER) 
		    	  convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_banner, null);
		      else {
		    	  convertView = LayoutInflater.from(getContext()).inflate(R.layout.main_menu_list_cell, null);			    
		    	  
		    	  // Compares against the fragment's curPos, so the highlight is correct only after
		    	  // the list is invalidated following a change.
		    	  if(curPos == position){	
		    		  convertView.findViewById(R.id.menu_cell_layout).setBackgroundResource(R.drawable.menu_bg_top_on);
		    	  }
		    	  else{
		    		  convertView.findViewById(R.id.menu_cell_layout).setBackgroundResource(R.drawable.btn_main_menu_top_cell);
		    	  }
		    	  
		    	  final ImageView imgView = (ImageView) convertView.findViewById(R.id.menu_icon);
		    	  
		    	  imgView.setImageResource(getItem(position).iconRes);
		      } 
		      if (getItem(position).textRes != MENU_BANNER) {
		    	  TextView txtTitle = (TextView) convertView.findViewById(R.id.menu_text);			     
		    	  txtTitle.setText(getItem(position).textRes); 
		    	  
		    	  Button btn = (Button) convertView.findViewById(R.id.menu_count);
		    	  // The count badge appears only on an inbox row with a positive unread count; the
		    	  // button is touched only if the inflated layout contains it.
		    	  if (getItem(position).textRes == R.string.inbox && unreadInbox > 0) {
		    		  if (btn != null) {
		    			  btn.setVisibility(View.VISIBLE);
		    			  btn.setText(unreadInbox+"");
		    		  }
		    	  } else {
		    		  if (btn != null)
		    			  btn.setVisibility(View.GONE);
		    	  }			    		
		      } 		     

		      return convertView;
	   }
  }
}
