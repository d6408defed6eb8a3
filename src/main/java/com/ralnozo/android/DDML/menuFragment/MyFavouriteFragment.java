/*
 * Shows the favourites screen. Its view comes from CustomFragment with the flag set to true, and
 * onResume shows the top menu with the favourites title. As an AsyncTaskAPICallback it acts only
 * on non-null replies from the MyFavouriteBar API, which it parses with Gson into the inner Result
 * and FavouriteApi classes. On a successful reply it attaches a click listener to each non-null
 * category button. It then clicks and presses the articles button, so that category starts
 * selected.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.MainActivity;
import com.google.gson.Gson;
import com.belnovio.android.R;

import java.util.ArrayList;

import opensource.XButton;

import org.json.JSONObject;

public class MyFavouriteFragment extends CustomFragment implements AsyncTaskAPICallback {
    public MyFavouriteFragment() {
        // With no argument, -1 is passed on as the resource ID.
        this(-1);
    }

    public MyFavouriteFragment(int resouceId) {
        super(resouceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, true);
    }

    /**
     * The four category buttons are used only in returnResult, where each use is guarded by a null
     * check, so a null button is simply skipped.
     */
    private XButton articlesBtn;
    private XButton merchantsBtn;
    private XButton productsBtn;
    private XButton campaignsBtn;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title bar shows the favourites string again when the user
        // returns from another screen.
        MainActivity.activity.showTopMenu(true);
        MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_NONE, getString(R.string.favourite), false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject jsonObject) {
        // The match is exact, with the _LCID_ placeholder still in the path, so a reply counts
        // only when the task's api field holds that literal string.
        if (jsonObject != null && asyncTaskAPI.api.equals("/Api/_LCID_/MyFavouriteBar.ashx")) {
            Gson gson = new Gson();
            // Gson reads the org.json object's text form. The keys Result and Data map onto the
            // fields of the same names.
            Result response = gson.fromJson(jsonObject.toString(), Result.class);
            // A response with no Data key, e.g. a failure, gives a null response.Data and no
            // entries; as written the loop body does nothing with each entry.
            for (int i = 0; response.Data != null && i < response.Data.size(); i++) {
            }
            // A reply that lacks the Result key leaves the boolean false, so no buttons are set
            // up.
            if (response.Result) {
                //create button listener
                if (articlesBtn != null) {
                    // setOnClickListener replaces any earlier listener, so repeated replies do not
                    // stack listeners on a button.
                    articlesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                }
                if (merchantsBtn != null) {
                    merchantsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }
                if (productsBtn != null) {
                    productsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }
                if (campaignsBtn != null) {
                    campaignsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }
                // Runs after the listeners are attached, so performClick reaches the new articles
                // listener. setPressed then leaves that button shown as pressed.
                if (articlesBtn != null) {
                    articlesBtn.performClick();
                    articlesBtn.setPressed(true);
                }
            }
        }
    }

    /**
     * Inner class, not static, yet Gson builds it without the outer fragment instance; field names
     * mirror the response keys.
     */
    public class Result {
        /**
         * The capitalised names match the JSON keys, because Gson's default naming uses field
         * names unchanged.
         */
        private boolean Result;
        private ArrayList<FavouriteApi> Data;

        public boolean isResult() {
            return Result;
        }

        public void setResult(boolean result) {
            Result = result;
        }

        public ArrayList<FavouriteApi> getData() {
            return Data;
        }

        public void setData(ArrayList<FavouriteApi> data) {
            Data = data;
        }
    }

    /**
     * One entry of the Data list, read from its Title and Api keys.
     */
    public class FavouriteApi {
        private String Title;
        private String Api;

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public String getApi() {
            return Api;
        }

        public void setApi(String api) {
            Api = api;
        }
    }
}
