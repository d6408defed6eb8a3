/*
 * Shows a pager of tabbed lists whose tabs depend on a mode: search, offers, merchants, favourites
 * or history. onCreateView builds the tab strip and pager, then initPageContent either starts a
 * search or calls refreshItems. refreshItems runs a background task that gathers the tab titles
 * and, in onPostExecute, attaches a MyPagerAdapter and restores the last tab. For offers and
 * merchants, that task starts a category request and spins until returnResult, the callback, fills
 * categories or sets loadCategoryFailed. A search sends one offer request and one merchant
 * request; returnResult appends each reply to the static result maps, and once both have answered
 * it calls refreshItems again to rebuild the tabs with counts.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.object.AsyncTask;
import com.ralnozo.android.DDML.object.Merchant;
import com.ralnozo.android.DDML.object.Offer;
import com.ralnozo.android.DDML.object.SearchBar;
import com.ralnozo.android.DDML.object.SearchMerchant;
import com.ralnozo.android.DDML.object.SearchOffer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnovio.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import opensource.ProgressHUD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesPagerFragment extends Fragment implements AsyncTaskAPICallback{
/**
 * getMerchantByNodeId reads this shared list, and this class never assigns it, so it must be set
 * before that lookup runs.
 */
public static ArrayList<Merchant> merchants;
public static ArrayList<Offer> offers;

/**
 * Maps each tab title to its industry Id; LinkedHashMap keeps the server's order, so the tabs
 * appear in that order, after a leading title that maps to an empty Id.
 */
public static LinkedHashMap<String, String> merchantsCategory = new LinkedHashMap<String, String>(); 
public static LinkedHashMap<String, String> offersCategory = new LinkedHashMap<String, String>(); 
/**
 * Maps the search tab titles to a type key; its keys are the search tabs shown before any results
 * arrive.
 */
public static LinkedHashMap<String, String> searchCategory = new LinkedHashMap<String, String>(); 
/**
 * Keyed by the offers or merchant title string, holding Offer or Merchant lists; null until the
 * first searchAll, and replaced on each one.
 */
public static LinkedHashMap<String, ArrayList> searchResults;
public static LinkedHashMap<String, Boolean> searchNeedReload;
/**
 * Holds the total per tab title; it is filled in the same order as searchResults, so its values
 * line up with those keys.
 */
public static LinkedHashMap<String, Integer> searchCounts;
public String searchText = "";
/**
 * Counts search replies since the last reset; reaching exactly 2 triggers the rebuild, and later
 * page replies push it past 2, so they never rebuild the tabs.
 */
private int searchCount = 0;
/**
 * Saved in onPause and reapplied when the pager is next attached, because the pager does not save
 * its own state.
 */
private int currentTab = 0;
/**
 * Volatile because returnResult writes it on the main thread while the background task's wait loop
 * reads it.
 */
private volatile boolean loadCategoryFailed = false;

private ViewPager pager;
private MyPagerAdapter adapter;
/**
 * Volatile for the same reason: the background wait loop watches for returnResult to assign it.
 */
private volatile ArrayList<String> categories;
public PagerSlidingTabStrip tabs;

public enum MODE { SEARCH, OFFERS, MERCHANTS, FAVOURITES, HISTORY };

public boolean isSearchMode() {
	return (mode == MODE.SEARCH);
}

private MODE mode;

private SearchBar searchBar;
public boolean isBack = false;

/**
 * Does a linear, case-insensitive match on the node Id; the first match wins, and null comes back
 * when none matches.
 */
public static Merchant getMerchantByNodeId(String nodeId)
{
	for (Merchant m : merchants)
	{
		if (m.getNodeId().equalsIgnoreCase(nodeId))
			return m;
	}
	return null;
}

public CategoriesPagerFragment(MODE mode) {
	super();
	this.mode = mode;
	// Kept in the arguments too, so a fragment the system re-creates gets its mode back in onCreate.
	setArguments(new Bundle());
	getArguments().putSerializable("mode", mode);
}

/**
 * Used by the system when it re-creates the fragment; mode then comes from the arguments in
 * onCreate.
 */
public CategoriesPagerFragment() {
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mode = (MODE) getArguments().getSerializable("mode");
	
	// The same resource strings are put on every creation, so these two keys overwrite themselves
	// and never duplicate.
	searchCategory.put(getString(R.string.offers), "offer");
	searchCategory.put(getString(R.string.merchant), "merchant");
	
	// Clears a static flag on the tab-strip class, which is shared by every instance.
	PagerSlidingTabStrip.isBack = false;
}

private ListView extraSearchList;
private Button clearHistoryButton;
private TextView msgView;
private LayoutInflater inflater;

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	this.inflater = inflater;
	
	View ll = inflater.inflate(R.layout.native_list_page, null);
	extraSearchList = (ListView) ll.findViewById(R.id.extra_search_list);
	
	clearHistoryButton = (Button)ll.findViewById(R.id.btn_clear_history);
	// Only the history screen offers clearing its list.
	if (mode == MODE.HISTORY)
		clearHistoryButton.setVisibility(View.VISIBLE);
	else
		clearHistoryButton.setVisibility(View.GONE);
	
	msgView = (TextView)ll.findViewById(R.id.message_category);
	
	tabs = (PagerSlidingTabStrip) ll.findViewById(R.id.tabs);
	if (IMarkerApplication.isNightMode()) {
		tabs.setIndicatorBitmapResource(R.drawable.sub_menu_select_night);
		msgView.setTextColor(getResources().getColor(android.R.color.white));
	}
	else {
		tabs.setIndicatorBitmapResource(R.drawable.sub_menu_select_day);
		msgView.setTextColor(getResources().getColor(R.color.bgColor));
	}
	tabs.setTextColorResource(android.R.color.white);
	// Converts dp to pixels: 16dp at a density of 2.0 gives 32px; the height below gives 80px in
	// the same way.
	tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));	
	tabs.setAllCaps(false);
	tabs.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
	tabs.setUnderlineColor(Color.TRANSPARENT);
	
	// Set on the tab strip, which passes on the pager's events once setViewPager is called; every
	// scroll callback calls tabsTutorial, which returns at once after its first run.
	tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			tabsTutorial();
		}

		@Override
		public void onPageSelected(int position) {
			
		}
	});
		
	pager = (ViewPager) ll.findViewById(R.id.pager);
	// Stops the pager restoring its own page; currentTab does that instead.
	pager.setSaveEnabled(false);
	int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
	pager.setPageMargin(pageMargin);
	// Keeps one page on each side alive beside the visible one.
	pager.setOffscreenPageLimit(1);
	
	// The search bar must exist before a search starts, because searchAll writes the query into
	// it.
	initSearchBar();
	initPageContent();

	return ll;
}

private boolean extraSearchInited = false;

/**
 * The first call builds the adapter; later calls only redraw the rows that already exist.
 */
public void showExtraSearch() {
	if (extraSearchList != null) {
		extraSearchList.setVisibility(View.VISIBLE);
		
		if (!extraSearchInited) {
			setupExtraSearch();
		}
		else {
			extraSearchList.invalidateViews();
		}
	}
}

private ArrayList<String> searchHistory;
private ArrayList<String> popularKeywords;

public void setupExtraSearch() {
	if (extraSearchList != null) {
		// When advanced search is off, extraSearchInited stays false, so each showExtraSearch call
		// comes back here.
		if (!MainActivity.enableAdvancedSearch)
			return;
		
		extraSearchInited = true;
		
		searchHistory = IMarkerApplication.getSearchHistory();
		popularKeywords = getPopularKeywords();
		
		extraSearchList.setVisibility(View.VISIBLE);
		// getCount stores its total in count, and getView uses that to put the browsing history
		// row last. Example: search history present and no popular keywords gives count 2, so
		// position 0 shows search history and position 1 shows browsing history.
		extraSearchList.setAdapter(new BaseAdapter() {
			
			private int count = 0;
			
			@Override
			public int getCount() {
				// Browsing history row is always shown, the others only when they have content
				count = 1;
				
				// History counts as present only when its first entry is non-empty.
				if (searchHistory != null && searchHistory.get(0).length() > 0)
					count++;
				
				if (popularKeywords != null && popularKeywords.size() > 0)
					count++;
				
				return count;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				
				// Relies on count from the latest getCount call, which the list makes before it
				// asks for rows.
				if (position == count - 1)
				{
					view = inflater.inflate(R.layout.cell_browsing_history, null);
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MainActivity.activity.goToBrowsingHistory();
						}
					});
				}
				else
				{
					view = inflater.inflate(R.layout.cell_search_extra, null);
					
					TextView titleView = (TextView)view.findViewById(R.id.textview_extra_title);
					TextView keywordsView = (TextView)view.findViewById(R.id.textview_extra_keywords);
					
					if (position == 0)
					{
						if (popularKeywords != null && popularKeywords.size() > 0)
						{
							titleView.setText(R.string.popular_keywords);
						}
						else
						{
							titleView.setText(R.string.my_search_history);
							SpannableString keywords = IMarkerApplication.getSearchHistorySpannableString();
							keywordsView.setText(keywords);
							// Lets the clickable spans in the history string react to taps.
							keywordsView.setMovementMethod(LinkMovementMethod.getInstance());
						}
					}
					else
					{
						titleView.setText(R.string.my_search_history);
						SpannableString keywords = IMarkerApplication.getSearchHistorySpannableString();
						keywordsView.setText(keywords);
						keywordsView.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
				
				return view;
			}
		});
	}
}

private ArrayList<String> getPopularKeywords() {
	ArrayList<String> keywordsArr = new ArrayList<String>();
	
	return keywordsArr;
}

/**
 * Stores the flag before it animates, so the scroll plays once: 500ms after it starts, the tabs
 * scroll fully right, then 1000ms later they scroll back left.
 */
private void tabsTutorial() {
    boolean hasShown = IMarkerApplication.appSharedPrefs.getBoolean("tabsTutorial", false);
    if (!hasShown) {
    	IMarkerApplication.appSharedPrefs.edit().putBoolean("tabsTutorial", true).commit();
    	
		tabs.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				tabs.fullScroll(View.FOCUS_RIGHT);
				
				tabs.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						tabs.fullScroll(View.FOCUS_LEFT);			
					}
				}, 1000);			
			}
		}, 500);
    }
}

@Override
public void onResume() {
	super.onResume();
	
	// Each mode picks its top bar; history also passes a title and an extra flag.
	MainActivity.activity.showTopMenu(true);
	
	switch (mode) {
	case SEARCH:
		((MainActivity)getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_SEARCH, null);
		break;
		
	case OFFERS:
		((MainActivity)getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_OFFERS, null);
		break;
		
	case MERCHANTS:
		((MainActivity)getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_MERCHANT, null);
		break;
		
	case FAVOURITES:
		((MainActivity)getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, null);
		break;
		
	case HISTORY:
		((MainActivity)getActivity()).setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, this.getString(R.string.browsing_history), true);
		break;
	}
}

@Override
public void onPause() {
	super.onPause();
	
	// The saved index is reapplied in onPostExecute the next time the pager is set up.
	currentTab = pager.getCurrentItem();
}

private void initSearchBar() 
{
	// Builds the bar only once, and only while the fragment is attached.
	if (searchBar == null && isAdded())
		searchBar = new SearchBar(this, MainActivity.activity.topSearchBar, searchText);
}

private void initPageContent()
{
	switch (mode) {
	case SEARCH:
		// A search runs only when there is query text and isBack is false; otherwise the extra
		// search panel is shown instead.
		if (searchText != null && searchText.length() > 0 && !isBack)
			searchAll(searchText);
		else
			setupExtraSearch();
		break;

	default:
		refreshItems();
		break;
	}
}

public void refreshItems() {
	// Each load waits anew, so a failure of an earlier one does not stop this one setting up the pager.
	loadCategoryFailed = false;
	new setAdapterTask()
	.execute();
}

/**
 * onPreExecute shows the progress overlay on the main thread, doInBackground builds categories and
 * the adapter, and onPostExecute attaches them to the pager.
 */
private class setAdapterTask extends AsyncTask<Void, Void, Void> {
    private ProgressHUD mProgressHUD;

    @Override
    protected void onPreExecute() {
    	mProgressHUD = ProgressHUD.show(MainActivity.activity, "", true, true, null);
    }

    @Override
    protected Void doInBackground(Void... params) {
		
		switch (mode) {
		case SEARCH:
			categories = new ArrayList<String>(CategoriesPagerFragment.searchCategory.keySet());
			break;
			
		case OFFERS:
		case MERCHANTS:
            // Replaces the _LCID_ marker in the path with the app's language code; the reply comes
            // back through returnResult.
            new AsyncTaskAPI(MainActivity.activity, CategoriesPagerFragment.this, AsyncTaskAPI.CURRENT_WEBAPP_URL, "/_LCID_/Offer/IndustryAPI".replace("_LCID_", IMarkerApplication.changeReadableLanguage(MainActivity.activity)), null, false)
            .execute();
            
            // Wait until returnResult fills the categories or reports a failure
            while (categories == null && !loadCategoryFailed) { }
            // The loop waits only while categories is null; on a later refresh, the list from an
            // earlier load is still set, so it passes straight through.
            break;
            
		case HISTORY:
			// History always shows the same two fixed tabs.
			categories = new ArrayList<String>();
			
			categories.add(getString(R.string.offers));
			categories.add(getString(R.string.merchant));
			break;
			
		default:
			categories = new ArrayList<String>();
			break;
		}
		
    	// Built off the main thread but attached to the pager only in onPostExecute.
    	adapter = new MyPagerAdapter(getFragmentManager(), categories);
    	
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {    	
    	mProgressHUD.dismiss();
    	
        // On failure, the overlay is still dismissed, but the pager keeps whatever adapter it had.
        if (!loadCategoryFailed)
        {
        	if (mode == MODE.SEARCH)
        	{
        		// After results arrive, the tabs come from the result keys with matching counts.
        		// Example: 12 offers then 150 merchants gives the tab titles "... count:12" and
        		// "... count:99+".
        		if (searchResults != null && !searchResults.isEmpty())
        		{
        			categories = new ArrayList<String>(searchResults.keySet());
        			ArrayList<Integer> searchCount = new ArrayList<Integer>(searchCounts.values());
        			adapter.setSearchCount(searchCount);
        			adapter.setCategories(categories);
        		}
        		else
        		{
        			adapter.setCategories(categories);
        		}
        	}
        	
			pager.setAdapter(adapter);

			tabs.setViewPager(pager);	
			
			// Restores the saved tab without a scroll animation.
			pager.setCurrentItem(currentTab, false);        	
        }
    }
}

/**
 * Replaces the maps instead of clearing them, so replies to a new query start from empty lists and
 * a fresh counter.
 */
private void resetSearchResult() {
	searchCount = 0;
	CategoriesPagerFragment.searchResults = new LinkedHashMap<String, ArrayList>();
	CategoriesPagerFragment.searchNeedReload = new LinkedHashMap<String, Boolean>();
	CategoriesPagerFragment.searchCounts = new LinkedHashMap<String, Integer>();
}

/**
 * Copies the query into the bar only when it differs ignoring case, then resets the results and
 * asks for the first page of both types.
 */
public void searchAll(String searchText) {
	extraSearchList.setVisibility(View.GONE);
	isBack = false;
	
	if (!this.searchText.equalsIgnoreCase(searchText))
	{
		this.searchText = searchText;
		searchBar.setText(searchText);
	}
	
	resetSearchResult();
	
	search(searchText, MODE.OFFERS);
	search(searchText, MODE.MERCHANTS);
}

public void search(String searchText, MODE mode) {
	search(searchText, mode, 0);
}

/**
 * currentItem is sent as the paging offset; modes other than offers and merchants send nothing.
 * Text is trimmed before it is stored and sent.
 */
public void search(String searchText, MODE mode, int currentItem) {
	if (searchText != null)
		this.searchText = searchText.trim();
	
	HashMap<String, String> params = new HashMap<String, String>();
	
	if (mode == MODE.OFFERS)
	{
		params.put("query",this.searchText);
		params.put("offset", "" + currentItem);
		
		AsyncTaskAPI api = new AsyncTaskAPI(getActivity(), CategoriesPagerFragment.this, AsyncTaskAPI.CURRENT_WEBAPP_URL, "/zh-HK/Offer/SearchOffer", params, (currentItem == 0), true);
		api.execute();
	}
	
	if (mode == MODE.MERCHANTS)
	{
		params.put("query",this.searchText);
		params.put("offset", "" + currentItem);
		
		AsyncTaskAPI api = new AsyncTaskAPI(getActivity(), CategoriesPagerFragment.this, AsyncTaskAPI.CURRENT_WEBAPP_URL, "/zh-HK/Merchant/SearchMerchant", params, (currentItem == 0), true);
		api.execute();
	}
}

	@Override
	public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject json) {
		// Replies arriving after the fragment is detached are dropped, because getString and the
		// views need an attached fragment; they count as failed, which releases the wait loop.
		if (!isAdded())
		{
			loadCategoryFailed = true;
			return;
		}
		
		if (json != null)
		{
			try
			{
				// A false success flag, like a JSON error or a null reply, counts as a failure,
				// which also ends the category wait loop.
				boolean success = json.getBoolean("success");
				
				if (success && isAdded())
				{
					Gson gson = new Gson();
					msgView.setVisibility(View.GONE);
					
					// Removing "/_LCID_" from the template leaves "/Offer/IndustryAPI", so this
					// matches whichever language code was put into the request path.
					if (asyncTaskAPI.api.contains("/_LCID_/Offer/IndustryAPI".replace("/_LCID_", "")))
					{
						CategoriesPagerFragment.offersCategory = new LinkedHashMap<String, String>();
						CategoriesPagerFragment.merchantsCategory = new LinkedHashMap<String, String>();
						
						String offersTitle = getString(R.string.latest_offer);
						String merchantsTitle = getString(R.string.all_merchant);
						
						// The leading tab's title follows the configured offer and merchant modes;
						// it defaults to latest offer and all merchants.
						if (IMarkerApplication.config.offerMode.equalsIgnoreCase("all"))
							offersTitle = getString(R.string.all_offer);
						else
						if (IMarkerApplication.config.offerMode.equalsIgnoreCase("popular"))
							offersTitle = getString(R.string.popular_offer);
						
						if (IMarkerApplication.config.merchantMode.equalsIgnoreCase("latest"))
							merchantsTitle = getString(R.string.latest_merchant);
						else
						if (IMarkerApplication.config.merchantMode.equalsIgnoreCase("popular"))
							merchantsTitle = getString(R.string.popular_merchant);
						
						JSONArray results = json.getJSONArray("results");
						for (int i = 0; i < results.length(); i++) {
							JSONObject industry = (JSONObject) results.get(i);
							
							// The leading tab is added only when the first industry has a
							// non-empty Value. Example: [{Value:"Food",Id:"3"}] yields
							// {offersTitle:"", "Food":"3"}, while an empty array yields no tabs.
							if (i == 0 && !industry.getString("Value").equalsIgnoreCase(""))
							{
								CategoriesPagerFragment.offersCategory.put(offersTitle, "");
								CategoriesPagerFragment.merchantsCategory.put(merchantsTitle, "");
							}
							
							CategoriesPagerFragment.offersCategory.put(industry.getString("Value"), industry.getString("Id"));
							CategoriesPagerFragment.merchantsCategory.put(industry.getString("Value"), industry.getString("Id"));
						}
						
						// Assigning categories here on the main thread is what lets the background
						// wait loop finish.
						if (mode == MODE.MERCHANTS)
							categories = new ArrayList<String>(CategoriesPagerFragment.merchantsCategory.keySet());
						if (mode == MODE.OFFERS)
							categories = new ArrayList<String>(CategoriesPagerFragment.offersCategory.keySet());
						
						// Keeps categories non-null, so the waiting task always sees a result.
						if (categories == null)
							categories = new ArrayList<String>();
					}
					
					if (asyncTaskAPI.api.equalsIgnoreCase("/zh-HK/Offer/SearchOffer"))
					{
						// Each page is appended to the list already held for this query, so paging
						// adds to the total that searchCounts reports.
						searchCount++;
						ArrayList<SearchOffer> currentOffers = gson.fromJson(json.getString("results"), new TypeToken<ArrayList<SearchOffer>>(){}.getType());
						
						ArrayList<Offer> offers = searchResults.get(getString(R.string.offers));
						if (offers == null)
							offers = new ArrayList<Offer>();
						
						for (int i = 0; i < currentOffers.size(); i++) {
							offers.add(new Offer(currentOffers.get(i)));
						}
						
						CategoriesPagerFragment.searchResults.put(getString(R.string.offers), offers);
						searchNeedReload.put(getString(R.string.offers), false);
						searchCounts.put(getString(R.string.offers), offers.size());
						
					    if (adapter != null)
					    {
					    	// instantiateItem returns the fragment for each tab, making it if
					    	// needed, and the loop stops at the first tab whose refreshListView
					    	// returns true.
					    	for (int i = 0; i < adapter.getCount(); i++) {
							    ListItemsFragment tabFragment = (ListItemsFragment)adapter.instantiateItem(pager, i);
							    if (tabFragment.refreshListView(offers, null))
							    	break;
					    	}
					    }
					}
					
					if (asyncTaskAPI.api.equalsIgnoreCase("/zh-HK/Merchant/SearchMerchant"))
					{
						searchCount++;
						ArrayList<SearchMerchant> currentMerchants = gson.fromJson(json.getString("results"), new TypeToken<ArrayList<SearchMerchant>>(){}.getType());
						
						ArrayList<Merchant> merchants = searchResults.get(getString(R.string.merchant));
						if (merchants == null)
							merchants = new ArrayList<Merchant>();
						
						for (int i = 0; i < currentMerchants.size(); i++) {
							merchants.add(new Merchant(currentMerchants.get(i)));
						}
						
						CategoriesPagerFragment.searchResults.put(getString(R.string.merchant), merchants);
						searchNeedReload.put(getString(R.string.merchant), false);
						searchCounts.put(getString(R.string.merchant), merchants.size());
						
					    if (adapter != null)
					    {
					    	for (int i = 0; i < adapter.getCount(); i++) {
							    ListItemsFragment tabFragment = (ListItemsFragment)adapter.instantiateItem(pager, i);
							    if (tabFragment.refreshListView(null, merchants))
							    	break;
					    	}
					    }
					}
					
					// Fires once both first-page replies are in, rebuilding the tabs from
					// searchResults with their counts.
					if (searchCount == 2)
						refreshItems();
				}
				else
					loadCategoryFailed = true;
			}
			catch (JSONException e)
			{
				loadCategoryFailed = true;
			}
		}
		else
		{
			// A null reply ends the wait as a failure; the timeout text appears only when neither
			// search type has results yet.
			loadCategoryFailed = true;
			
			if (searchResults == null || ((searchResults.get(this.getString(R.string.merchant)) == null) && (searchResults.get(this.getString(R.string.offers)) == null)))
			{
				msgView.setVisibility(View.VISIBLE);
				msgView.setText(R.string.webview_timeout);
			}
		}
	}

	
/**
 * Gives one ListItemsFragment per category title; setCategories and setSearchCount can swap its
 * data before it is attached.
 */
public class MyPagerAdapter extends FragmentStatePagerAdapter {
	
	private ArrayList<String> categories;
	private ArrayList<Integer> searchCount;
	
	public void setCategories(ArrayList<String> categories) {
		this.categories = categories;
	}

	public void setSearchCount(ArrayList<Integer> searchCount) {
		this.searchCount = searchCount;
	}

	public MyPagerAdapter(FragmentManager fm, ArrayList<String> categories) {
		super(fm);
		
		this.categories = categories;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence tabTitle;
		
		if (mode == MODE.SEARCH)
		{
			int count = 0;
			
			// The count is taken by tab position and shown capped: 42 shows as "42", and 100 or
			// more shows as "99+".
			if (searchCount != null && searchCount.size() >= 0)
				count = searchCount.get(position);
			
			String countStr = "";
			if (count < 100)
				countStr = String.valueOf(count);
			else
				countStr = "99+";
			
			tabTitle = categories.get(position) + " count:" + countStr;
		}
		else
		{
			tabTitle = categories.get(position);
		}
		
		return tabTitle;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Fragment getItem(int position) {      
		// Passes the tab title as the category for each list; favourites, and any mode not matched
		// above, fall to the last branch.
		if (mode == MODE.SEARCH)
			return ListItemsFragment.newInstance(CategoriesPagerFragment.this, ListItemsFragment.MODE.SEARCH, categories.get(position));
		else
			if (mode == MODE.OFFERS)
				return ListItemsFragment.newInstance(CategoriesPagerFragment.this, ListItemsFragment.MODE.OFFERS, categories.get(position));
			else
				if (mode == MODE.MERCHANTS)
					return ListItemsFragment.newInstance(CategoriesPagerFragment.this, ListItemsFragment.MODE.MERCHANTS, categories.get(position));
				else if (mode == MODE.HISTORY)
					return ListItemsFragment.newInstance(CategoriesPagerFragment.this, ListItemsFragment.MODE.HISTORY, categories.get(position));
				else
					return ListItemsFragment.newInstance(CategoriesPagerFragment.this, ListItemsFragment.MODE.FAVOURITES, categories.get(position));
	}

}
}
