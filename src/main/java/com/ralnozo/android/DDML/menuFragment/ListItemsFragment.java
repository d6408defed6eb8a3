/*
 * Shows one tab of a list of merchants, offers or favourites, chosen by a MODE and a category
 * string kept in the fragment arguments. onCreateView picks the source: it starts an AsyncTaskAPI
 * request, or copies search results out of static maps on CategoriesPagerFragment. returnResult
 * parses the JSON reply with Gson, appends it to the matching list and rebuilds mItems, whose size
 * drives the row count. SimpleContentAdapter draws rows through createItemView, which slots up to
 * two banners into rows 1 and 5, shifts other rows back to a data index, and calls loadMoreData
 * when the trailing loading row is bound. The isBack flag, set when a row opens another screen,
 * keeps onCreateView from refetching on return until onResume clears it.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.object.Banner;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.Favourite;
import com.ralnozo.android.DDML.object.IMarkerConfig;
import com.ralnozo.android.DDML.object.Merchant;
import com.ralnozo.android.DDML.object.Offer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnovio.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import opensource.IndexableListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ListItemsFragment extends Fragment implements AsyncTaskAPICallback{

	/**
	 * Selects the data source, the request made in onCreateView and the click behaviour. It is set
	 * on the field and stored in the Bundle, so onCreate can restore it.
	 */
	public enum MODE{
		SEARCH, OFFERS, MERCHANTS, FAVOURITES, HISTORY
	};
	/**
	 * topLimit is the first-page size for an offers tab whose category maps to a non-empty
	 * industry value. currentLimit is used for every other first page and for each next page. It
	 * is also the cut-off: a reply shorter than currentLimit ends paging.
	 */
	public static final int topLimit = 50;
	public static final int currentLimit = 50;
	public static final int homeLimit = 100;
	/**
	 * Gates every list request in getOffers and getMerchants. Because it is a constant true, only
	 * isBack decides whether those requests are sent.
	 */
	public static final boolean useGet = true;
	/**
	 * Set by newInstance, then overwritten from the Bundle in onCreate.
	 */
	public MODE mode;
	/**
	 * Whichever of these lists is non-null picks the row layout and the click target. A search tab
	 * fills merchants or offers according to its category.
	 */
	private ArrayList<Merchant> merchants;
	private ArrayList<Offer> offers;
	private ArrayList<Favourite> favourites;
	private TextView noResult;
	private ProgressBar loading;
	/**
	 * While true, getCount adds one trailing loading row and loadMoreData may run. It becomes
	 * false for favourites, after a short or empty page, or when searchNeedReload says so for this
	 * category.
	 */
	private boolean loadMore = true;
	
	private SimpleContentAdapter adapter;
	private IndexableListView itemsList;

	/**
	 * Holds one SortModel per data item. Rendering uses only its size, to tell data rows from the
	 * loading row, and the label text is never drawn.
	 */
	private ArrayList<SortModel> mItems = new ArrayList<SortModel>();

	private static final String ARG_CATEGORY = "category";
	private static final String ARG_MODE = "mode";

	/**
	 * Used for search paging and to set the parent's isBack in search mode. It is null when the
	 * no-argument constructor ran.
	 */
	private CategoriesPagerFragment parentFragment;

	/**
	 * Comes from the last offers reply that had a "banners" key. hasAd is true only when that list
	 * was non-empty, and each offers reply resets hasAd before checking.
	 */
	private ArrayList<Banner> banners = null;
	private boolean hasAd = false;

	private String category;

	private LayoutInflater inflater;
	/**
	 * Stays false in this class, so fast scrolling stays off.
	 */
	private boolean alphabeticalOrder = false;
	/**
	 * Keeps loadMoreData from starting a second request while one is in flight. returnResult and
	 * refreshListView clear it.
	 */
	private boolean isLoading = false;

	private DisplayImageOptions bannerOption;
	private View contentView;
	/**
	 * Refreshed in onResume. createItemView reads it on every bind, so rows change colour as they
	 * are redrawn.
	 */
	private boolean nightMode = true;
	private boolean isBack = false;

	/**
	 * Static. When a merchant is tapped before CategoriesPagerFragment.merchants is cached, this
	 * holds only that merchant's node id while the full merchant list is requested with
	 * MainActivity as callback.
	 */
	public static Merchant selectedMerchant;
	
	/**
	 * The parent is passed in directly, not through arguments. Only the category and the mode
	 * survive in the Bundle; a tab the system re-creates has no parent.
	 */
	public ListItemsFragment(CategoriesPagerFragment parentFragment) {
		this.parentFragment = parentFragment;
	}

	/**
	 * Used when the system re-creates the fragment; parentFragment stays null.
	 */
	public ListItemsFragment() {
	}

	/**
	 * Only the mode goes into the Bundle, so onCreate falls back to an empty category for tabs
	 * built this way.
	 */
	public static ListItemsFragment newInstance(
			CategoriesPagerFragment parentFragment, MODE mode) {
		ListItemsFragment f = new ListItemsFragment(parentFragment);
		f.mode = mode;
		f.setArguments(new Bundle());
		f.getArguments().putSerializable(ARG_MODE, mode);

		return f;
	}

	public static ListItemsFragment newInstance(
			CategoriesPagerFragment parentFragment, MODE mode, String category) {
		ListItemsFragment f = new ListItemsFragment(parentFragment);
		f.mode = mode;
		Bundle b = new Bundle();
		b.putString(ARG_CATEGORY, category);
		b.putSerializable(ARG_MODE, mode);
		f.setArguments(b);

		return f;
	}

	/**
	 * Replaces the list reference without rebuilding mItems or notifying the adapter, so the row
	 * count does not change until mItems is rebuilt.
	 */
	public void setMerchants(ArrayList<Merchant> merchants) {
		this.merchants = merchants;
	}

	public void setOffers(ArrayList<Offer> offers) {
		this.offers = offers;
	}

	/**
	 * Rebuilds the process-wide ImageLoader on every onCreate with two threads and LIFO order, so
	 * the most recently requested images load first. It then empties the disc and memory caches.
	 * bannerOption adds a 500 ms fade-in and caching for banner images only.
	 */
	private void initImageLoader() {
		// ImageLoader ignores init while a configuration is already in place, so destroying first
		// lets the new configuration take effect.
		ImageLoader.getInstance().destroy();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity().getApplicationContext())
				.threadPoolSize(2).tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(IMarkerApplication.options)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		ImageLoader.getInstance().clearDiscCache();
		ImageLoader.getInstance().clearMemoryCache();

		bannerOption = new DisplayImageOptions.Builder()
		.displayer(new FadeInBitmapDisplayer(500)).cacheInMemory(true)
		.cacheOnDisc(true).build();
	}

	/**
	 * The mode read from the Bundle overrides the one newInstance set, which keeps the mode
	 * correct after re-creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing Bundle or category gives "", which the category lookups then use as a key.
		category = getArguments() != null ? getArguments().getString(
				ARG_CATEGORY, "") : "";
		if (getArguments() != null)
			mode = (MODE) getArguments().getSerializable(ARG_MODE);

		initImageLoader();
	}

	/**
	 * Applies the current day or night colours to the empty-result label and the background. Rows
	 * pick up the new colours on their next bind.
	 */
	@Override
	public void onResume(){
		super.onResume();
		nightMode = IMarkerApplication.isNightMode();
		if(nightMode){
			noResult.setTextColor(getResources().getColor(android.R.color.white));
			contentView.setBackgroundResource(R.color.bgColor);
		}else{
			noResult.setTextColor(getResources().getColor(R.color.bgColor));
			contentView.setBackgroundResource(android.R.color.white);
		}
		// Returning from a detail screen skips the requests in onCreateView, so the spinner is
		// hidden here and the flag is cleared for later loads.
		if(isBack){
			loading.setVisibility(View.GONE);
			isBack=false;
		}
		
		if(mode == MODE.FAVOURITES){
			MainActivity.activity.showTopMenu(true);
			MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.favourite),false);
		}
	}

	/**
	 * Sets the shared tab strip flag only when back is true. Clearing that flag is left to
	 * callers, as the favourites click branch does directly.
	 */
	public void setIsBack(boolean back){
		this.isBack = back;
		if(back){
			PagerSlidingTabStrip.isBack=back;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		contentView = inflater.inflate(R.layout.indexable_list_items, null);
		noResult = (TextView) contentView.findViewById(R.id.label_no_result);
		loading = (ProgressBar) contentView.findViewById(R.id.list_loading);

		itemsList = (IndexableListView) contentView
				.findViewById(R.id.indexable_list);

		// Favourites load as one list and never page.
		if (mode == MODE.FAVOURITES) {
			loadMore = false;
		}

		// History tabs compare the category with the localised merchant and offers labels. Any
		// other category fetches nothing.
		if (mode == MODE.HISTORY) {
			if (category.equalsIgnoreCase(getString(R.string.merchant))) {
				getMerchants(0, currentLimit);
			} else if (category.equalsIgnoreCase(getString(R.string.offers))) {
				getOffers(0, currentLimit);
			}
		}

		// Search tabs send no request. They read results the parent already stored in static maps
		// keyed by category, and they hide the spinner even when no results are stored.
		if (mode == MODE.SEARCH) {
			if (CategoriesPagerFragment.searchResults != null) {
				if (category.equalsIgnoreCase(getString(R.string.merchant))) {
					merchants = CategoriesPagerFragment.searchResults
							.get(category);
					if (merchants != null) {
						mItems = new ArrayList<ListItemsFragment.SortModel>();
						for (int i = 0; i < merchants.size(); i++) {
							mItems.add(new SortModel(merchants.get(i)
									.getTitle()));
						}
					}
				} else if (category.equalsIgnoreCase(getString(R.string.offers))) {
					offers = CategoriesPagerFragment.searchResults
							.get(category);
					if (offers != null) {
						mItems = new ArrayList<ListItemsFragment.SortModel>();
						for (int i = 0; i < offers.size(); i++) {
							mItems.add(new SortModel(offers.get(i).getTitle()));
						}
					}
				}

				// The parent decides whether this search category has more pages, which controls
				// the trailing loading row.
				loadMore = CategoriesPagerFragment.searchNeedReload
						.get(category);

				if (mItems.size() == 0) {
					noResult.setVisibility(View.VISIBLE);
					itemsList.setVisibility(View.GONE);
				} else {
					noResult.setVisibility(View.GONE);
					itemsList.setVisibility(View.VISIBLE);
				}
			}
			loading.setVisibility(View.GONE);
		}

		if (mode == MODE.MERCHANTS) {
			getMerchants(0, currentLimit);
		}

		// An offers category with a non-empty industry value loads topLimit items. An empty value,
		// or no category map at all, loads currentLimit.
		if (mode == MODE.OFFERS) {
			if (CategoriesPagerFragment.offersCategory != null) {
				if (category != null
						&& !CategoriesPagerFragment.offersCategory.get(
								category).equalsIgnoreCase("")) {
					getOffers(0, topLimit);
				} else {
					getOffers(0, currentLimit);
				}
			} else {
				getOffers(0, currentLimit);
			}
		}
		
		if (mode == MODE.FAVOURITES) {
			// The application appends its query string to the path. returnResult matches this
			// reply with contains for that reason.
			String url = "/zh-HK/My/FavouritesAPI" + ((IMarkerApplication)IMarkerApplication.getContext()).loadUrlQueryString(false);
			
			if(!isBack)
				new AsyncTaskAPI(MainActivity.activity, this,
					AsyncTaskAPI.CURRENT_WEBAPP_URL, url, null, false, true)
			.execute();
		}

		adapter = new SimpleContentAdapter();
		itemsList.setAdapter(adapter);
		itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Example: with two banners, row 7 maps to item 5; with one banner, row 7 maps to item
			// 6 and row 5 maps to item 4.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Banners sit at rows 1 and 5; map the row back to a data index
				if(MainActivity.enableAd && hasAd){
					if(position == 1){
						clickAction(banners.get(0));
						return;
					}else if(position == 5 && banners.size() > 1){
						clickAction(banners.get(1));
						return;
					}else if(position > 5){
						if(banners.size() < 2)
							position--;
						else
							position = position - 2;

					}else if(position > 1 && position <= 5){
						position--;
					}
				}

				// Marks the parent as returning, so the parent's own reload is skipped when the
				// user comes back to the search screen.
				if(mode == MODE.SEARCH){
					parentFragment.isBack = true;
				}
				// Each branch below is checked on its own against its list, using the shifted
				// position.
				if (merchants != null && position < merchants.size()) {
					setIsBack(true);
					String nodeId = merchants.get(position).getNodeId();
					// With no cached full merchant list, this keeps the node id in
					// selectedMerchant and asks for the first 50 merchants with MainActivity as
					// callback. Otherwise it opens the merchant detail at once.
					if(CategoriesPagerFragment.merchants == null){
						selectedMerchant = new Merchant();
						selectedMerchant.setNodeId(nodeId);
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("industry", "");
						params.put("offset", "0");
						params.put("limit", "50");
						new AsyncTaskAPI(MainActivity.activity, MainActivity.activity, AsyncTaskAPI.CURRENT_WEBAPP_URL, "/zh-HK/Merchant/MerchantListAPI", params).execute();
					}else{
						MainActivity.activity.goToMerchantDetail(nodeId);
					}
				}
				if (offers != null && position < offers.size()) {
					setIsBack(true);
					Offer offer = offers.get(position);
					String urlString = offer.getLink();
					// When the link is missing, the back flag is undone so the next onCreateView
					// reloads normally, and a toast is shown.
					if(urlString != null)
						MainActivity.activity.openBrowserFragment(urlString,
							true);
					else{
						setIsBack(false);
						Toast.makeText(getActivity(),"link is missing", Toast.LENGTH_SHORT).show();
					}
				}
				
				if(favourites != null && position < favourites.size()){
					setIsBack(true);
					Favourite favourite = favourites.get(position);
					String urlString = favourite.getLink();
					if(urlString != null)
						MainActivity.activity.openBrowserFragment(urlString,
							true);
					else{
						// Both flags are cleared directly. setIsBack(false) would leave the tab
						// strip flag set.
						ListItemsFragment.this.isBack = false;
						PagerSlidingTabStrip.isBack=false;
						Toast.makeText(getActivity(),"link is missing", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		itemsList.setCacheColorHint(getResources().getColor(R.color.bgColor));

		itemsList.setFastScrollEnabled(alphabeticalOrder);

		// This listener only records scroll positions and logs them. Paging is triggered from
		// createItemView, when the loading row is bound.
		if (loadMore) {
			itemsList
			.setOnScrollListener(new AbsListView.OnScrollListener() {
				private int currentVisibleItemCount;
				private int currentScrollState;
				private int currentFirstVisibleItem;

				@Override
				public void onScroll(AbsListView view,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

					this.currentFirstVisibleItem = firstVisibleItem;
					this.currentVisibleItemCount = visibleItemCount;
				}

				@Override
				public void onScrollStateChanged(
						AbsListView view, int scrollState) {
					this.currentScrollState = scrollState;
					this.isScrollCompleted();
				}

				private void isScrollCompleted() {
					Log.d("Scroll", "Current First:" + currentFirstVisibleItem
							+ " Current Visible:" + currentVisibleItemCount);

				}
			});
		}
		return contentView;
	}

	/**
	 * Handles a banner link in the app when it carries the native marker. Otherwise it opens the
	 * link in the browser fragment after IMarkerConfig.replaceTag.
	 */
	private void clickAction(Banner banner) {

		if (banner != null) {
			String url = banner.getLink();
			if (!checkGotoNative(url)) {
				MainActivity.activity.openBrowserFragment(
						IMarkerConfig.replaceTag(url), true, false, true);
			}
		}
	}

	/**
	 * Splits the URL at the marker, with an optional "?", and parses the rest as a query map. The
	 * "action" value is split on "/", and only exactly two parts yield a node id: "a/123" gives
	 * "123", while "123" gives null. It returns true whenever the marker is present, even if no
	 * "action" key leads to opening NativeHomeFragment.
	 */
	private boolean checkGotoNative(String detailUrl) {
		boolean gotoNative = false;
		if (detailUrl.contains("REQUEST::GO_TO_NATIVE")) {
			gotoNative = true;
			HashMap<String, String> urlMap = CustomWebView
					.getQueryMap(detailUrl.split("REQUEST::GO_TO_NATIVE\\??")[1]);

			if (urlMap.get("action") != null) {
				String[] nodeIdArray = urlMap.get("action").split("/");
				String nodeId = null;
				String name = urlMap.get("typeName");

				switch (nodeIdArray.length) {
				case 2:
					nodeId = nodeIdArray[1];
					break;
				default:
					break;
				}

				MainActivity.activity.mainMenuListFragment.switchFragment(
						new NativeHomeFragment(nodeId,name), 0, true);
			}
		}
		return gotoNative;
	}

	/**
	 * Offers and merchants request the next page at an offset equal to the current list size: with
	 * 50 offers loaded, it asks for offset 50, limit 50. Search tabs hand paging to the parent's
	 * search for the list they hold.
	 */
	private void loadMoreData() {
		if (isLoading || !loadMore)
			return;
		isLoading = true;
		switch (mode) {
		case SEARCH:
			if(offers != null){
				parentFragment.search(null,
						CategoriesPagerFragment.MODE.OFFERS, 0);
			}else if(merchants != null){
				parentFragment.search(null,
						CategoriesPagerFragment.MODE.MERCHANTS, 0);
			}
			break;
		case OFFERS:
			getOffers(offers.size(), currentLimit);
			break;
		case MERCHANTS:
			getMerchants(merchants.size(), currentLimit);
			break;

		default:
			break;
		}

	}

	/**
	 * Appends pages delivered from outside. It returns false with nothing changed when the
	 * matching list was never set, for example an offers page sent to a merchants tab.
	 */
	public boolean refreshListView(ArrayList<Offer> addOffers,
			ArrayList<Merchant> addMerchants) {
		if (addOffers != null) {
			if (offers == null)
				return false;
			offers.addAll(addOffers);
		}

		if (addMerchants != null) {
			if (merchants == null)
				return false;
			merchants.addAll(addMerchants);
		}

		// Rows follow mItems, so it grows with the list, and the next page may load again.
		while (mItems.size() < (offers != null ? offers : merchants).size())
			mItems.add(new SortModel(null));
		isLoading = false;

		if (adapter != null)
			adapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * History tabs send an empty industry. Other modes send the category's value from
	 * offersCategory. The request is skipped entirely while isBack is set, so returning from a
	 * detail screen does not refetch.
	 */
	private void getOffers(int offset, int limit) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (mode == MODE.HISTORY) {
			params.put("industry", "");
			params.put("offset", offset + "");
			params.put("limit", limit + "");
			if (useGet && !isBack)
				new AsyncTaskAPI(MainActivity.activity, this,
						AsyncTaskAPI.CURRENT_WEBAPP_URL, "/zh-HK/Offer/OfferListAPI",
						params, false,true).execute();
		} else {
			params.put("industry",
					CategoriesPagerFragment.offersCategory.get(category));
			params.put("offset", offset + "");
			params.put("limit", limit + "");
			if (useGet && !isBack)
				new AsyncTaskAPI(MainActivity.activity, this,
						AsyncTaskAPI.CURRENT_WEBAPP_URL, "/zh-HK/Offer/OfferListAPI",
						params, false,true).execute();
		}
	}

	/**
	 * Follows the same rules as getOffers, but takes the industry value from merchantsCategory and
	 * uses the merchant list endpoint.
	 */
	private void getMerchants(int offset, int limit) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (mode == MODE.HISTORY) {
			params.put("industry", "");
			params.put("offset", offset + "");
			params.put("limit", limit + "");
			if (useGet && !isBack)
				new AsyncTaskAPI(MainActivity.activity, this,
						AsyncTaskAPI.CURRENT_WEBAPP_URL,
						"/zh-HK/Merchant/MerchantListAPI", params,false,true).execute();
		} else {
			params.put("industry",
					CategoriesPagerFragment.merchantsCategory.get(category));
			params.put("offset", offset + "");
			params.put("limit", limit + "");
			if (useGet && !isBack)
				new AsyncTaskAPI(MainActivity.activity, this,
						AsyncTaskAPI.CURRENT_WEBAPP_URL,
						"/zh-HK/Merchant/MerchantListAPI", params,false,true).execute();
		}
	}

	/**
	 * Replies that arrive after the fragment is detached are dropped, because the code below uses
	 * views and resources. A null reply shows a server error toast. Otherwise the API path of the
	 * finished task picks the parser.
	 */
	@Override
	public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject jsonObject) {
		if(isAdded()){
			isLoading = false;
			loading.setVisibility(View.GONE);
			if (jsonObject == null) {
				Toast.makeText(MainActivity.activity,
						MainActivity.activity.getString(R.string.server_error),
						Toast.LENGTH_LONG).show();
			} else {
				try {
					if (jsonObject.getBoolean("success")) {
						ArrayList<Merchant> _merchants;
						ArrayList<Offer> _offers;
						Gson gson = new Gson();
						if (asyncTaskAPI.api
								.equalsIgnoreCase("/zh-HK/Merchant/MerchantListAPI")) {

							_merchants = gson.fromJson(
									jsonObject.getString("results"),
									new TypeToken<ArrayList<Merchant>>() {
									}.getType());
							// Example: a page of 30 merchants is fewer than 50, so paging stops
							// and the loading row disappears. An empty page also stops paging and
							// redraws the visible rows.
							if (_merchants.size() != 0) {
								if (_merchants.size() < currentLimit) {
									loadMore = false;
								}
								if (merchants == null) {
									merchants = _merchants;
								} else
									merchants.addAll(_merchants);

								// mItems is rebuilt from the whole merchant list, not only the new
								// page, so its size always matches merchants.
								mItems = new ArrayList<ListItemsFragment.SortModel>();
								for (int i = 0; i < merchants.size(); i++) {
									mItems.add(new SortModel(merchants.get(i)
											.getTitle()));
								}

								// A category that maps to an empty industry is the unfiltered
								// list. It is cached on CategoriesPagerFragment and later read by
								// the merchant click branch.
								if (mode != MODE.HISTORY
										&& CategoriesPagerFragment.merchantsCategory
												.get(category).equalsIgnoreCase("")) {
									CategoriesPagerFragment.merchants = merchants;
								}

								if (mItems.size() == 0) {
									noResult.setVisibility(View.VISIBLE);
									itemsList.setVisibility(View.GONE);
									noResult.setText(R.string.no_merchant);
								} else {
									noResult.setVisibility(View.GONE);
									itemsList.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								}
							} else {
								loadMore = false;
								itemsList.invalidateViews();
							}
						} else if (asyncTaskAPI.api
								.equalsIgnoreCase("/zh-HK/Offer/OfferListAPI")) {
							// Cleared on every offers reply. banners is replaced only when the key
							// is present, so a reply without banners hides the old ones.
							hasAd = false;
							_offers = gson.fromJson(
									jsonObject.getString("results"),
									new TypeToken<ArrayList<Offer>>() {
									}.getType());
							if (jsonObject.has("banners")) {
								banners = gson.fromJson(
										jsonObject.getString("banners"),
										new TypeToken<ArrayList<Banner>>() {
										}.getType());
								if (banners.size() > 0)
									hasAd = true;
							}
							if (_offers.size() != 0) {
								if (_offers.size() < currentLimit) {
									loadMore = false;
								}
								if (offers == null) {
									offers = _offers;
								} else
									offers.addAll(_offers);

								mItems = new ArrayList<ListItemsFragment.SortModel>();
								for (int i = 0; i < offers.size(); i++) {
									// Offer models are labelled with the original post date rather
									// than a title.
									mItems.add(new SortModel(offers.get(i)
											.getPostDateOriginal()));
								}
								if (mode != MODE.HISTORY
										&& CategoriesPagerFragment.offersCategory
												.get(category).equalsIgnoreCase("")) {
									CategoriesPagerFragment.offers = offers;
								}

								if (mItems.size() == 0) {
									noResult.setVisibility(View.VISIBLE);
									itemsList.setVisibility(View.GONE);
									noResult.setText(R.string.no_merchant);
								} else {
									noResult.setVisibility(View.GONE);
									itemsList.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								}
							} else {
								loadMore = false;
								itemsList.invalidateViews();
							}
						} else if(asyncTaskAPI.api.contains("/zh-HK/My/FavouritesAPI")){
							// Favourites replace the whole list on each reply. There is no paging,
							// and the visibility of the list and the empty label is left
							// unchanged.
							favourites = gson.fromJson(
									jsonObject.getString("results"),
									new TypeToken<ArrayList<Favourite>>() {
									}.getType());
							mItems = new ArrayList<ListItemsFragment.SortModel>();
							for (int i = 0; i < favourites.size(); i++) {
								mItems.add(new SortModel(favourites.get(i).getTitle()));
							}
							adapter.notifyDataSetChanged();
						}
					} else {
						// A reply with success false is only logged. The spinner was already
						// hidden above.
						Log.d("ListItemFragment",
								"success: " + jsonObject.getBoolean("success"));
					}
				} catch (JSONException e) {
					Log.d("ListItemFragment", e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Inflates a new view for each bind. Banner views never get a tag, so createItemView will not
	 * reuse them as item rows. The image stays invisible until loading completes. With demoAd set,
	 * no image is requested and the view is left as inflated.
	 */
	private View createBannerView(int position) {
		View bannerView = inflater.inflate(R.layout.banner_item_cell, null);
		final ImageView bannerImg = (ImageView) bannerView
				.findViewById(R.id.banner_img);

		Banner banner = banners.get(position);
		if (banner != null) {
			String bannerImgUrl = banner.getThumbnail();
			if (bannerImgUrl != null && !MainActivity.demoAd) {
				bannerImg.setVisibility(View.INVISIBLE);
				ImageLoader.getInstance().displayImage(bannerImgUrl, bannerImg,
						bannerOption, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

								bannerImg.setVisibility(View.VISIBLE);

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						}, IMarkerApplication
						.getProgressListener("ListItemsFragment"));

			}
		}
		return bannerView;
	}

	/**
	 * Rows at or past mItems.size() are the loading row. They always get a fresh view and trigger
	 * loadMoreData. Data rows reuse convertView only when it carries a PlaceHolder tag.
	 */
	private View createItemView(View convertView, int position) {
		PlaceHolder holder;
		// Banners sit at rows 1 and 5; map the row back to a data index
		if(MainActivity.enableAd && hasAd){
			if(position == 1){
				return createBannerView(0);
			}else if(position == 5 && banners.size() > 1){
				return createBannerView(1);
			}else if(position > 5){
				if(banners.size() < 2)
					position--;
				else
					position = position - 2;

			}else if(position > 1 && position <= 5){
				position--;
			}
		}

		if (position < mItems.size()) {
			if (convertView != null && convertView.getTag() != null) {
				holder = (PlaceHolder) convertView.getTag();
			} else {
				holder = new PlaceHolder();
				// merchants is checked last, so the merchant layout wins if more than one list is
				// set.
				if (offers != null||favourites != null) {
					convertView = inflater.inflate(R.layout.offer_item_cell,
							null);
				}
				if (merchants != null) {
					convertView = inflater.inflate(
							R.layout.merchant_item_cell, null);
				}
				holder.nameView = (TextView) convertView
						.findViewById(R.id.list_item_name);
				holder.textView = (TextView) convertView
						.findViewById(R.id.list_item_text);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.list_item_date);
				holder.imgView = (ImageView) convertView
						.findViewById(R.id.list_item_image);
				holder.indicator = (ImageView) convertView
						.findViewById(R.id.list_item_indicator);
				if (holder.indicator != null)
					holder.indicator.setVisibility(View.GONE);
				holder.divider = (ImageView) convertView
						.findViewById(R.id.divider);
				// Before Honeycomb, View.setAlpha does not exist, so a zero-length AlphaAnimation
				// with fillAfter holds the divider at half opacity.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					AlphaAnimation animation = new AlphaAnimation(.5f, .5f);
					animation.setDuration(0);
					animation.setFillAfter(true);
					holder.divider.startAnimation(animation);
				}

				convertView.setTag(holder);
			}
		} else {
			holder = new PlaceHolder();
			// Gives the loading row the same layout and holder setup as a data row.
			if (offers != null||favourites != null) {
				convertView = inflater.inflate(R.layout.offer_item_cell, null);
			}
			if (merchants != null) {
				convertView = inflater.inflate(R.layout.merchant_item_cell,
						null);
			}
			holder.nameView = (TextView) convertView
					.findViewById(R.id.list_item_name);
			holder.textView = (TextView) convertView
					.findViewById(R.id.list_item_text);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.list_item_date);
			holder.imgView = (ImageView) convertView
					.findViewById(R.id.list_item_image);
			holder.indicator = (ImageView) convertView
					.findViewById(R.id.list_item_indicator);
			if (holder.indicator != null)
				holder.indicator.setVisibility(View.GONE);
			holder.divider = (ImageView) convertView.findViewById(R.id.divider);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				AlphaAnimation animation = new AlphaAnimation(.5f, .5f);
				animation.setDuration(0);
				animation.setFillAfter(true);
				holder.divider.startAnimation(animation);
			}

			convertView.setTag(holder);
		}
		if (nightMode) {
			convertView.setBackgroundResource(R.color.bgColor);
			holder.textView
					.setTextColor(getResources().getColor(android.R.color.white));
			holder.nameView
			.setTextColor(getResources().getColor(R.color.nightModeTextColor));
			holder.dateView
			.setTextColor(getResources().getColor(R.color.nightModeTextColor));
		}else {
			convertView.setBackgroundResource(android.R.color.white);
			holder.textView.setTextColor(getResources().getColor(R.color.bgColor));
			holder.nameView
			.setTextColor(getResources().getColor(R.color.dayModeTextColor));
			holder.dateView
			.setTextColor(getResources().getColor(R.color.dayModeTextColor));
		}
		// Gives each bind a random background colour behind the image, which shows while the image
		// loads.
		holder.imgView.setBackgroundResource(IMarkerApplication
				.randomColorResId());
		if (position < mItems.size()) {
			final PlaceHolder holder1 = holder;
			Merchant merchant = null;
			Offer offer = null;
			Favourite favourite = null;
			// position here is the data index after the banner shift, so it lines up with mItems
			// and the lists.
			if (merchants != null)
				merchant = merchants.get(position);
			if (offers != null)
				offer = offers.get(position);
			if(favourites != null)
				favourite = favourites.get(position);
			if (merchant != null) {
				(holder.nameView).setVisibility(View.GONE);
				(holder.dateView).setVisibility(View.GONE);
				holder.textView.setText(merchants.get(position).getTitle());

				ImageLoader.getInstance().displayImage(merchant.getLogo(),
						holder.imgView, IMarkerApplication.options,
						new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri,
							View view) {
						holder1.imgView
						.setImageResource(R.drawable.default_no_pic);

					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {

						// When loading fails, it retries through reloadOriginalImage with every
						// "-110" removed from the URL.
						String imgUrl = imageUri.replace("-110", "");
						IMarkerApplication.reloadOriginalImage(
								imgUrl, holder1.imgView, null);

					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri,
							View view) {
						holder1.imgView
						.setImageResource(R.drawable.default_no_pic);

					}
				}, IMarkerApplication
				.getProgressListener("ListItemsFragment"));
			} else if (offer != null) {
				(holder.nameView).setVisibility(View.VISIBLE);
				(holder.dateView).setVisibility(View.VISIBLE);
				// The main text falls back in this order: the HTML description, then the post
				// title, then the page title, then the title.
				String content = offer.getDesc();
				if (content != null && content.length() > 0) {
					holder.textView.setText(Html.fromHtml(content));
				} else if (offer.getPostTitle() != null) {
					holder.textView.setText(offer.getPostTitle());
				} else if (offer.getPageTitle() != null) {
					holder.textView.setText(offer.getPageTitle());
				} else
					holder.textView.setText(offer.getTitle());
				if (offer.getPageTitle() != null)
					holder.nameView.setText(offer.getPageTitle());
				else
					holder.nameView.setText(offer.getTitle());

				if (holder.indicator != null) {
					// Set on every bind, so a reused view does not keep a previous VIP state.
					holder.indicator.setVisibility(offer.isVip() ? View.VISIBLE : View.GONE);
				}
				holder.dateView.setText(offer.getPostDateDiff());
				String imgUrl = offer.getPostImage();
				// An empty or missing post image falls back to the page image.
				if (imgUrl == null || imgUrl.length() == 0)
					imgUrl = offer.getPageImage();

				ImageLoader.getInstance().displayImage(imgUrl, holder.imgView,
						IMarkerApplication.options,
						new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri,
							View view) {
						holder1.imgView
						.setImageResource(R.drawable.default_no_pic);

					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
						String imgUrl = imageUri.replace("-110", "");
						IMarkerApplication.reloadOriginalImage(
								imgUrl, holder1.imgView, null);

					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri,
									View view) {
								holder1.imgView
								.setImageResource(R.drawable.default_no_pic);

							}
						}, IMarkerApplication
						.getProgressListener("ListItemsFragment"));
			}else if(favourite != null){
				(holder.nameView).setVisibility(View.GONE);
				(holder.dateView).setVisibility(View.GONE);
				holder.textView.setText(favourite.getTitle());
				
				ImageLoader.getInstance().displayImage(favourite.getThumbnail(),
						holder.imgView, IMarkerApplication.options,
						new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								holder1.imgView
								.setImageResource(R.drawable.default_no_pic);
								
							}
							
							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								
								String imgUrl = imageUri.replace("-110", "");
								IMarkerApplication.reloadOriginalImage(
										imgUrl, holder1.imgView, null);
								
							}
							
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								
							}
							
							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								holder1.imgView
								.setImageResource(R.drawable.default_no_pic);
								
							}
						}, IMarkerApplication
						.getProgressListener("ListItemsFragment"));
			}
			(holder.imgView).setVisibility(View.VISIBLE);
		} else {
			// Marks the trailing row as loading and asks for the next page. isLoading stops
			// repeated binds from sending duplicate requests.
			holder.textView.setText(getString(R.string.loading));
			(holder.nameView).setVisibility(View.GONE);
			(holder.dateView).setVisibility(View.GONE);
			(holder.imgView).setVisibility(View.INVISIBLE);

			loadMoreData();
		}
		return convertView;
	}

	/**
	 * Delegates every row to createItemView. The row count includes the loading row and any
	 * banners.
	 */
	private class SimpleContentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Example: 50 items, more to load and 2 banners gives 50 + 1 + 2 = 53 rows. An empty
			// list gives 0, with no loading row or banners. Only the banners shown count: the
			// first at row 1, the second at row 5 once four rows come before it.
			int count = mItems.size() == 0 ? 0 : mItems.size()
					+ (loadMore ? 1 : 0);
			if (mItems.size() != 0 && MainActivity.enableAd && hasAd)
				count += banners.size() > 1 && count > 3 ? 2 : 1;
			return count;
		}

		/**
		 * Uses the raw row position with no banner shift, and returns null for positions past
		 * mItems.
		 */
		@Override
		public Object getItem(int position) {
			return position < mItems.size() ? mItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return createItemView(convertView, position);
		}

	}

	/**
	 * View holder stored as the row view's tag. indicator may be null when a layout lacks it, and
	 * the code checks for that before use.
	 */
	private static class PlaceHolder {
		TextView nameView;
		TextView textView;
		TextView dateView;
		ImageView imgView;
		ImageView indicator;
		ImageView divider;
	}

	/**
	 * Its label is a title, a post date, or null for the placeholders refreshListView adds.
	 */
	private static class SortModel {
		String label;

		public SortModel(String name) {
			super();
			this.label = name;

		}

	}
}
