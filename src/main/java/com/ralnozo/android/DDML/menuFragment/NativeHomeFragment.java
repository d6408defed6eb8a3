/*
 * Native home screen: a paged grid of tiles from the Home/List API, held in a SlideGridAdapter and
 * shown in a CustomViewPager with a circle indicator. onCreateView calls setupSlideView, which
 * either reattaches an existing adapter or requests the grid through AsyncTaskAPI. returnResult
 * receives that reply and hands it to setAdapterTask. When the config enables the demo grid, the
 * task first fetches the offer list or reuses the static cached one, turns it into
 * CustomFragment.offerPages, and waits off the UI thread until the list arrives or a failure is
 * flagged. It then attaches or refreshes the adapter on the UI thread. A page listener detects a
 * further drag past the last page and switches to the offers screen.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.MainMenuListFragment;
import com.ralnozo.android.DDML.object.AsyncTask;
import com.ralnozo.android.DDML.object.CustomViewPager;
import com.ralnozo.android.DDML.object.LoginUser;
import com.ralnozo.android.DDML.object.Offer;
import com.ralnozo.android.DDML.object.SlideGridAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnovio.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import opensource.DeviceUniqueID;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeHomeFragment extends Fragment implements AsyncTaskAPICallback {
    public CustomViewPager slideView;
    public String currentNodeId;
    public String currentTypeName;
    private SlideGridAdapter slideAdapter;

    private CirclePageIndicator circleIndicator;
    private TextView titleView;
    private ProgressBar loading;

    /**
     * Static, so once loaded the offer list is shared by every instance and later tasks skip the
     * request. It is volatile so that the background wait sees the write made in returnResult.
     */
    private static volatile ArrayList<Offer> offers;
    /**
     * Set by returnResult on any failure, and on a reply that arrives after the fragment has left.
     * Either way it ends the wait in setAdapterTask.
     */
    private volatile boolean isFailed = false;
    public boolean isHomePage = false;

    public NativeHomeFragment(String nodeId, String typeName) {
        currentNodeId = nodeId;
        currentTypeName = typeName;
        // A node screen sets the activity flag to true, while the home-page constructor sets it to
        // the inverse of isHomePage.
        MainActivity.demoWeatherAndMarkSixIsAdded = true;
        initImageLoader();
    }

    public NativeHomeFragment(boolean isHomePage) {
        this.isHomePage = isHomePage;
        MainActivity.demoWeatherAndMarkSixIsAdded = !isHomePage;
        initImageLoader();
    }

    /**
     * Skips the image loader reset and leaves the node ID and type name null.
     */
    public NativeHomeFragment() {
    }

    /**
     * Rebuilds the global ImageLoader whenever a fragment is constructed with arguments: two
     * threads, a first-in-first-out queue and the app's default display options. Both caches are
     * then emptied, so no image from an earlier grid is reused. MainActivity.activity must already
     * be set.
     */
    private void initImageLoader() {
        ImageLoader.getInstance().destroy();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MainActivity.activity.getApplicationContext())
                .threadPoolSize(2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(IMarkerApplication.options)
                .build();
        ImageLoader.getInstance().init(config);
        ImageLoader.getInstance().clearDiscCache();
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout parameters are not resolved against
        // container.
        View contentView = inflater.inflate(R.layout.native_slide_fragment, null);
        MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_HOME, null);
        loading = (ProgressBar) contentView.findViewById(R.id.grid_loading);
        // Stays hidden until a demo grid starts waiting for offers; updatePageNumber hides it
        // again.
        loading.setVisibility(View.GONE);
        slideView = (CustomViewPager) contentView.findViewById(R.id.slide_content);
        // With state saving off, a recreated view does not restore an old page position;
        // setupSlideView sets the page itself.
        slideView.setSaveEnabled(false);
        circleIndicator = (CirclePageIndicator) contentView.findViewById(R.id.indicator);
        setupSlideView(currentNodeId, "/_LCID_/Home/List", currentTypeName);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.activity.showTopMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The grid's pages stay in the activity's fragment manager with the old pager, so a new
        // view fetches the grid into a new adapter.
        slideAdapter = null;
    }

    private void setupSlideView(String nodeId, String apiPath, String typeName) {
        if (slideView != null) {
            // Keeps one page on each side of the current page alive.
            slideView.setOffscreenPageLimit(1);
            // Set on the indicator, which setViewPager makes the pager's listener; it forwards here.
            circleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // These values persist inside the listener across callbacks: the selected page,
                // whether the last page was reached, whether the switch has already been made, and
                // whether a drag may now trigger the switch.
                int selectedIndex = 0;
                boolean mPageEnd = false;
                boolean callHappened = false;
                boolean readyToGo = false;

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Every scroll state change hides the offers tutorial first; it may be shown
                    // again just below.
                    MainActivity.activity.stopOffersTutorial(false);

                    // Marks the last page. For example, with 3 pages a selectedIndex of 2 sets
                    // mPageEnd.
                    if(selectedIndex==slideAdapter.getCount()-1){
                        mPageEnd = true;
                    }

                    Log.d(NativeHomeFragment.class.getSimpleName(), "state:" + state);

                    // On the last page, and only until the switch has been made, this arms
                    // readyToGo and shows the tutorial.
                    if (mPageEnd) {
                        if (!callHappened) {
                            Log.d(NativeHomeFragment.class.getSimpleName(), "ready to go to next page");
                            readyToGo = true;
                            MainActivity.activity.showOffersTutorial(false);
                        }
                    }

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The switch needs all of these: the last page, the scrolled position equal to
                    // the selected page, no earlier switch, readyToGo armed, and an offset of
                    // exactly 0. Dragging further from page 2 of 3 reports (2, 0.0), so it
                    // switches. Dragging back reports position 1, so both flags are cleared and
                    // must be re-armed by the next state change.
                    if (mPageEnd && position == selectedIndex) {
                        if (!callHappened) {
                            if (readyToGo) {
                                if (positionOffset == 0.0) {
                                    mPageEnd = false;
                                    // callHappened is never cleared, so each listener switches at
                                    // most once.
                                    callHappened = true;
                                    slideToOffers();
                                } else {
                                    Log.d(NativeHomeFragment.class.getSimpleName(), "nothing");
                                    readyToGo = false;
                                    mPageEnd = false;
                                }
                            } else {
                                Log.d(NativeHomeFragment.class.getSimpleName(), "nothing");
                                readyToGo = false;
                                mPageEnd = false;
                            }
                        } else {
                            Log.d(NativeHomeFragment.class.getSimpleName(), "nothing");
                            readyToGo = false;
                            mPageEnd = false;
                        }
                    } else {
                        Log.d(NativeHomeFragment.class.getSimpleName(), "nothing");
                        readyToGo = false;
                        mPageEnd = false;
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Only records the index, which onPageScrollStateChanged then compares with
                    // the last page.
                    selectedIndex = position;
                }
            });

            // With no adapter yet, the config is checked, the image caches are cleared and the
            // grid is requested for position 0 with the loading indicator shown. Otherwise the
            // kept adapter is reattached at the first page.
            if (slideAdapter == null) {
                IMarkerApplication.checkConfig(getActivity());
                ImageLoader.getInstance().clearDiscCache();
                ImageLoader.getInstance().clearMemoryCache();
                getGridLayout(apiPath, nodeId, typeName);
            } else {
                slideView.setAdapter(slideAdapter);
                slideView.setCurrentItem(0);
                initPageIndicator();
                updatePageNumber(1);
            }
        }
    }

    private void slideToOffers() {
        Log.d(NativeHomeFragment.class.getSimpleName(), "go to next page");
        // Switches through the activity's menu list to an offers-mode CategoriesPagerFragment at
        // POS_OFFERS. The animation flag is set first so that the switch uses it.
        CategoriesPagerFragment fragment = new CategoriesPagerFragment(CategoriesPagerFragment.MODE.OFFERS);
        MainActivity.activity.useAnimation = true;
        MainActivity.activity.mainMenuListFragment.switchFragment(fragment, MainMenuListFragment.POS_OFFERS);
    }

    public void updatePageNumber(int pageNo) {
        if (slideAdapter != null) {
            // Converts the 1-based page number to 0-based: updatePageNumber(1) stores currentPage
            // 0.
            slideAdapter.currentPage = pageNo - 1;
            String title = slideAdapter.pageTitle;
            if (title != null && titleView != null) {
                titleView.setText(title);
            }
            loading.setVisibility(View.GONE);
        }
    }


    private void initPageIndicator() {
        circleIndicator.setViewPager(slideView);
    }

    public void getGridLayout(String apiPath, String nodeId, String typeName) {
        // The overloads default pos to 0 and showLoading to true, so the first call asks for
        // CurrentPage 1.
        getGridLayout(apiPath, nodeId, typeName, 0);
    }

    public void getGridLayout(String apiPath, String nodeId, String typeName, int pos) {
        getGridLayout(apiPath, nodeId, typeName, pos, true);
    }

    public void getGridLayout(String apiPath, String nodeId, String typeName, int pos, boolean showLoading) {
        // Sends nothing when there is no pager or the fragment is detached, since getActivity is
        // needed below.
        if (slideView == null || isAdded() == false) return;
        // The language code from changeReadableLanguage replaces _LCID_ in the path and is also
        // sent as the LCID parameter.
        String api = apiPath.replace("_LCID_", IMarkerApplication.changeReadableLanguage(getActivity()));

        Gson gson = new Gson();
        String json = IMarkerApplication.appSharedPrefs.getString("loginUser", "");
        LoginUser loginUser = gson.fromJson(json, LoginUser.class);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("APIVersion", "3");
        if (slideView != null)
            params.put("CurrentPage", (pos + 1) + "");
        if (nodeId != null)
            params.put("NodeID", nodeId);
        // A null typeName is sent as an empty value, while a null nodeId is left out.
        if (typeName != null) {
            params.put("typeName", typeName);
        } else {
            params.put("typeName", "");
        }

        // A stored login user that parses to an object adds isLogined true with its user ID and
        // token. Otherwise only isLogined false is sent.
        if (loginUser != null) {
            params.put("isLogined", "true");
            params.put("UserID", loginUser.getUserId());
            params.put("eToken", loginUser.getToken());
        } else {
            params.put("isLogined", "false");
        }

        params.put("DeviceID", DeviceUniqueID.getDeviceUniqueID(getActivity()));
        params.put("LCID", IMarkerApplication.changeReadableLanguage(getActivity()));

        // Passing this makes returnResult the receiver of the reply.
        AsyncTaskAPI task = new AsyncTaskAPI(MainActivity.activity, this, AsyncTaskAPI.CURRENT_WEBAPP_URL, api, params, showLoading);
        task.execute();
    }

    @Override
    public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject jsonObject) {
        // A reply after the fragment has left also releases the wait in setAdapterTask.
        if (isAdded() == false) {
            isFailed = true;
            return;
        }

        // A null reply flags a failure without an alert.
        if (jsonObject == null) {
            Log.d("API: " + asyncTaskAPI.api,
                    "null");
            isFailed = true;
        } else {
            try {
                // Matched case-insensitively against the exact offer path that setAdapterTask
                // requests.
                if (asyncTaskAPI.api.equalsIgnoreCase("/zh-HK/Offer/OfferListAPI")) {
                    boolean result = jsonObject.getBoolean("success");

                    if (result) {
                        Gson gson = new Gson();
                        // Replaces the shared list; the waiting background task sees it as
                        // non-null and continues.
                        offers = gson.fromJson(jsonObject.getString("results"), new TypeToken<ArrayList<Offer>>() {
                        }.getType());
                    } else {
                        // On success false, a failure is flagged and an alert is shown, and offers
                        // keeps its previous value.
                        isFailed = true;
                        IMarkerApplication.alert(MainActivity.activity, "Error", "Cannot get data from server.");
                    }

                    // Runs on both branches, so offerPages is rebuilt from whatever offers now
                    // holds.
                    changeOfferToPage();
                } else if (asyncTaskAPI.api.contains("/_LCID_/Home/List".replace("/_LCID_", ""))) {
                    // getBoolean throws JSONException when the key is missing; that is caught
                    // below, which flags a failure and shows an alert.
                    boolean result = jsonObject.getBoolean("Result");
                    if (result && isAdded() && slideView != null) {
                        // The adapter is built off the UI thread in setAdapterTask.
                        new setAdapterTask(asyncTaskAPI.api, jsonObject).execute();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isFailed = true;
                IMarkerApplication.alert(MainActivity.activity, "Error", "Cannot get data from server.");
            }
        }
    }


    private class setAdapterTask extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObject;
        private String apiPath;
        /**
         * Becomes false only when an adapter already exists by the time the background step runs.
         */
        private boolean isInit = true;

        public setAdapterTask(String apiPath, JSONObject jsonObject) {
            this.apiPath = apiPath;
            this.jsonObject = jsonObject;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Requires IMarkerApplication.config to be loaded. Only the demo grid fetches offers
            // before building the adapter.
            if (IMarkerApplication.config.demoNativeGrid) {
                if (offers == null) {
                    //  /zh-HK/Offer/OfferListAPI
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("industry", "");
                    params.put("offset", "0");
                    params.put("limit", "100");
                    // This fragment is the callback, so the reply reaches the offer branch of
                    // returnResult.
                    AsyncTaskAPI task = new AsyncTaskAPI(MainActivity.activity, NativeHomeFragment.this, AsyncTaskAPI.CURRENT_WEBAPP_URL, "/zh-HK/Offer/OfferListAPI", params, false, true);
                    task.execute();
                } else {
                    changeOfferToPage();
                }

                // doInBackground runs off the UI thread, so showing the indicator is posted to it.
                MainActivity.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.VISIBLE);
                    }
                });

                // Wait until the offer list has arrived or the request failed
                while (offers == null && !isFailed) {
                }
            }
            // The first task builds the adapter from the grid JSON. If an adapter already exists,
            // onPostExecute updates its pages instead.
            if (slideAdapter == null) {
                slideAdapter = new SlideGridAdapter(MainActivity.activity, NativeHomeFragment.this, jsonObject.toString(), apiPath);
            } else {
                isInit = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A fragment that has left in the meantime sets up no pager.
            if (isAdded() == false) return;
            // A first build attaches the adapter, links the indicator and sets page 1. Later
            // replies only refresh the pages and notify the pager.
            if (isInit) {
                slideView.setAdapter(slideAdapter);
                initPageIndicator();
                updatePageNumber(1);
            } else {
                slideAdapter.updatePages(jsonObject.toString());
                slideView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void changeOfferToPage() {
        // Always replaces the shared list, so a null or empty offer list leaves offerPages empty
        // rather than holding old pages.
        CustomFragment.offerPages = new ArrayList<>();
        if (offers != null) {
            for (int i = 0; i < offers.size(); i++) {
                Offer offer = offers.get(i);

                // Offers with a null or empty post image are left out.
                if (offer.getPostImage() == null || offer.getPostImage().length() <= 0) {
                    continue;
                }

                // Each kept offer becomes a 1x1 tile that opens the offer's link.
                SlideGridAdapter.Page slidePage = new SlideGridAdapter.Page();
                slidePage.setColspan(1);
                slidePage.setRowspan(1);
                slidePage.setDetailUrl(offer.getLink());

                String imgUrl = offer.getPostImage();
                if (imgUrl == null || imgUrl.length() == 0) {
                    imgUrl = offer.getPageImage();
                }

                // String.replace changes every occurrence, for example "a_110.jpg" becomes
                // "a_330.jpg".
                imgUrl = imgUrl.replace("110.", "330.");
                slidePage.setImgUrl(imgUrl);
                slidePage.setNodeId(offer.getNodeId());
                // Uses the page title when it is present, and falls back to the offer title.
                if (offer.getPageTitle() != null) {
                    slidePage.setTitle(offer.getPageTitle());
                } else {
                    slidePage.setTitle(offer.getTitle());
                }

                CustomFragment.offerPages.add(slidePage);
            }
        }

    }


}
