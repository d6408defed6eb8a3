/*
 * Shows one merchant's name and logo above a list of its offers, all in this activity's own
 * layout. onCreate asks the web app for the offers with an AsyncTaskAPI call, and returnResult
 * parses the reply into the shared offers list that the adapter reads on each call. Tapping the
 * merchant header or an offer goes through openBrowserFragment, which applies the login and
 * click-limit rule and then swaps a BrowserFragment into content_frame. An image viewer can be
 * laid over the whole content root, and back removes it before anything else. onActivityResult
 * stores scan results in static MainActivity fields, and onResume hands them on to scanAction.
 */
package com.ralnozo.android.DDML;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.ralnozo.android.DDML.menuFragment.BrowserFragment;
import com.ralnozo.android.DDML.menuFragment.ImageViewerFragment;
import com.ralnozo.android.DDML.menuFragment.ListItemsFragment;
import com.ralnozo.android.DDML.object.CustomWebView;
import com.ralnozo.android.DDML.object.Merchant;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnovio.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantHomeActivity extends FragmentActivity implements AsyncTaskAPICallback{
	private ViewGroup contentView; 
	private ViewGroup topNav;
	private Merchant merchant;
	
	private ImageView merchantImg;
	/**
	 * Set only when the logo finishes loading in onResume. Offers without their own picture show
	 * this bitmap, so rows drawn before the logo arrives get a null bitmap there.
	 */
	private Bitmap merchantBitmap;
	private TextView merchantName;
	private ListView offerList;
	private OfferListAdapter adapter;
	/**
	 * Starts empty, so the list shows no rows until a reply arrives. returnResult swaps in a new
	 * list rather than filling this one, which works because the adapter reads this field on every
	 * call.
	 */
	private ArrayList<Merchant.Offer> offers = new ArrayList<Merchant.Offer>();
	/**
	 * The overlay added by openImageViewer. onBackPressed looks for it among the content root's
	 * children and removes it.
	 */
	private View imageViewer;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("Activity Result", "requestCode: "+requestCode);
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
        }

        // Whatever the resultCode, the file held in CustomWebView.currentFile is deleted and the
        // static reference is cleared.
        if(requestCode == MainActivity.DOWNLOAD_DOCUMENT ){
			CustomWebView.currentFile.delete();
			CustomWebView.currentFile = null;
        }
        
        // keep the returned scan result
        if (requestCode == MainActivity.SCAN_ACTIVITY || requestCode == MainActivity.SCAN_ACTIVITY_FROM_WEBVIEW){
        	// A null intent leaves the earlier MainActivity.result in place, and onResume acts on
        	// whatever value is there.
        	if (intent != null){
	        	MainActivity.result = intent.getExtras().getString("result");
	        	MainActivity.isImarker = intent.getExtras().getBoolean("isImarker");
        	}
        } 
        // This tests resultCode, not requestCode, so any child activity returning LOGIN_RESULT
        // resets the main menu adapter.
        if(resultCode == LoginActivity.LOGIN_RESULT) {
        	MainActivity.activity.mainMenuListFragment.resetAdapter();
        } 
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IMarkerApplication.checkConfig(this);
		setContentView(R.layout.activity_merchant_home);
		// The activity's root content frame. The image viewer is added to it and removed from it.
		contentView = (ViewGroup) findViewById(android.R.id.content);
		topNav = (ViewGroup) findViewById(R.id.merchant_top_nav);
		// The merchant is read from static state, not from the intent. If it is null, e.g. in a new
		// process, no offers are asked for.
		merchant = ListItemsFragment.selectedMerchant;
		((TextView) findViewById(R.id.nav_menu_title)).setText(R.string.merchant);
		
		merchantImg = (ImageView) findViewById(R.id.merchant_img);
		merchantName = (TextView) findViewById(R.id.merchant_name);
		
		// merchant frame opens the merchant link
		findViewById(R.id.merchant_frame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String urlString = null;
				if(merchant != null){
					urlString = merchant.getLink();
				}
				if(urlString != null){
					// freeAccess is true, so the merchant link is never blocked by the click limit
					// and never adds to the access count.
					openBrowserFragment(urlString, false, true);
				}else{
					Toast.makeText(MerchantHomeActivity.this, "link is missing", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		offerList = (ListView) findViewById(R.id.offer_list);
		
		adapter = new OfferListAdapter(getLayoutInflater());
		offerList.setAdapter(adapter);
		
		if (merchant != null) {
			AsyncTaskAPI task = new AsyncTaskAPI(this, this,
					AsyncTaskAPI.CURRENT_WEBAPP_URL , "/zh-HK/Offer/OfferInMerchantAPI/"+merchant.getNodeId(), null);
			task.execute();
		}
	}

	/**
	 * GONE hides the bar and also frees the space it takes up.
	 */
	public void showTopNav(boolean show) {
		if (show)
			topNav.setVisibility(View.VISIBLE);
		else
			topNav.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// If the image viewer is showing, back only removes it and stops there. Otherwise the
		// default back runs and the top nav is shown again, because a browser fragment may have
		// hidden it.
		for(int i=0; i< contentView.getChildCount(); i++){
			View view = contentView.getChildAt(i);
			if(view.equals(imageViewer)){
				contentView.removeViewAt(i);
				imageViewer = null;
				return;
			}
		}
		super.onBackPressed();
		showTopNav(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The logo is loaded again on every resume. If it fails, the load is retried with every
		// "-110" taken out of the URL, so ".../logo-110.png" becomes ".../logo.png".
		showTopNav(true);
		if (merchant != null) {
			merchantName.setText(merchant.getTitle());
			merchantImg.setTag(merchant.getTitle());
			ImageLoader.getInstance().displayImage(merchant.getLogo(), merchantImg,
					IMarkerApplication.options, new ImageLoadingListener() {
		
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
		
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					String imgUrl = imageUri.replace("-110", "");
					IMarkerApplication.reloadOriginalImage(imgUrl, merchantImg, null);
				}
		
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					merchantBitmap = loadedImage;
				}
		
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					merchantImg.setImageResource(R.drawable.no_image);
				}
			}, IMarkerApplication.getProgressListener("MerchantHomeActivity"));
		}
		
		// This runs on every resume while MainActivity.result is non-null, so any stored scan
		// result reaches scanAction again.
		if (MainActivity.result != null){
			MainActivity.activity.scanAction(MainActivity.result);
		}
	}
	
	/**
	 * Each back-stack entry is named after the entry count before it is added: "0" for the first,
	 * then "1". Because of the back stack, pressing back brings the replaced view back.
	 */
	public void switchFragment(Fragment fragment){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.addToBackStack(""+getSupportFragmentManager().getBackStackEntryCount());
        ft.replace(R.id.content_frame, fragment);
        ft.commit();		
	}
	
	/**
	 * This calls the superclass directly and skips this class's onBackPressed. The image viewer is
	 * not removed first, and the top nav is not shown again.
	 */
	public void backButtonClick(View view){
		super.onBackPressed();
	}
	
	/**
	 * Passing freeAccess false means offer taps count toward the click limit.
	 */
	private void openBrowserFragment(String urlString, boolean showTopNav) {
		openBrowserFragment(urlString, showTopNav, false);
	}
	
	/**
	 * The limit check comes before the null check, so a blocked user sees the login dialog even
	 * when the link is missing. For example, with click_limit 3, taps at counts 0, 1 and 2 open
	 * pages and raise the count to 3, and the fourth tap shows the dialog.
	 */
	private void openBrowserFragment(String urlString, boolean showTopNav, boolean freeAccess) {
		
		int count = IMarkerApplication.getAccessCount();
		
		if(!IMarkerApplication.isLogin() && count >= IMarkerApplication.config.click_limit && !freeAccess){
			IMarkerApplication.alert(this, getString(R.string.login_now), 
					getString(R.string.login_required_msg), 
					getString(R.string.cancel),getString(R.string.login),
					new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(MerchantHomeActivity.this, LoginActivity.class);
					// The result comes back through onActivityResult, where a LOGIN_RESULT resets
					// the main menu adapter.
					startActivityForResult(intent, MainActivity.LOGIN_ACTIVITY);
				}
				
			}).show();
		} else if(urlString != null){
			
			// The count only goes up when a page actually opens for a user who is not logged in,
			// and never for free links.
			if (!IMarkerApplication.isLogin() && !freeAccess){
				count++;
				IMarkerApplication.setAccessCount(count);
				Log.d("Access control", ""+count);
			}
			
			BrowserFragment browserFragment = new BrowserFragment(R.layout.browser, this, showTopNav);
			browserFragment.setUrl(urlString);
			switchFragment(browserFragment);
		} else {
			Toast.makeText(this, "link is missing", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The fragment is never added to a FragmentManager, and only the view it builds is used. Added
	 * last, that view is drawn above the rest of the content root until back removes it.
	 */
	public void openImageViewer(String imgUrl){
		ImageViewerFragment imageViewerFragment = new ImageViewerFragment(imgUrl, this);
		imageViewer = imageViewerFragment.onCreateView(getLayoutInflater(), null, null);
		contentView.addView(imageViewer);
	}
	
	
	@Override
	public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject result) {
		try {
			// getBoolean throws JSONException when "success" is missing. That case is only logged,
			// and the list keeps its old offers, as it does on a null reply.
			boolean success = result != null && result.getBoolean("success");

			if (success) {
				Gson gson = new Gson();
				// "results" holds a JSON string that Gson turns into a new list. A missing
				// "results" also throws JSONException and is only logged.
				offers = gson.fromJson(result.getString("results"), new TypeToken<ArrayList<Merchant.Offer>>(){}.getType());
				if (merchant!=null){
					// The merchant object is given this same list, not a copy of it.
					merchant.setOffers(offers);
				}
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Keeps a row's child views as the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class PlaceHolder {
		public TextView titleView;
		public TextView textView;
		public TextView dateView;
		public ImageView imgView;
		public ImageView indicator;
	}

	/**
	 * Every method reads the outer offers field, so swapping the list and calling
	 * notifyDataSetChanged is enough to refresh it.
	 */
	private class OfferListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public OfferListAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return offers.size();
		}

		@Override
		public Object getItem(int position) {
			return offers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlaceHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.offer_item_cell, null);
				holder = new PlaceHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.list_item_name);
				holder.textView = (TextView) convertView
						.findViewById(R.id.list_item_text);
				holder.imgView = (ImageView) convertView
						.findViewById(R.id.list_item_image);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.list_item_date);
				holder.indicator = (ImageView) convertView
						.findViewById(R.id.list_item_indicator);
				// This list never uses the indicator, so it is hidden once, when the row is made.
				if (holder.indicator!=null){
					holder.indicator.setVisibility(View.GONE);
				}
				convertView.setTag(holder);
			} else {
				holder = (PlaceHolder) convertView.getTag();
			}

			final Merchant.Offer offer = offers.get(position);
			if (offer != null) {
				holder.imgView.setVisibility(View.VISIBLE);
				// The tag is reset on each bind because rows are recycled.
				holder.imgView.setTag("offer_" + position);
				String imgUrl = offer.getProfilePic();
				// With its own picture, an offer shows no_image while loading and retries the
				// "-110"-stripped URL if the load fails. Without one, it shows the merchant logo
				// bitmap.
				if (imgUrl != null && imgUrl.length() > 0) {
					// The anonymous listener can only capture a final variable, and holder is
					// reassigned.
					final PlaceHolder holder1 = holder;
					ImageLoader.getInstance().displayImage(imgUrl, holder.imgView,
							IMarkerApplication.options, new ImageLoadingListener() {
		
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							holder1.imgView.setImageResource(R.drawable.no_image);
						}
		
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String imgUrl = imageUri.replace("-110", "");
							IMarkerApplication.reloadOriginalImage(imgUrl, holder1.imgView, null);
						}
		
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
						}
		
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							holder1.imgView.setImageResource(R.drawable.no_image);
						}
					}, IMarkerApplication.getProgressListener("MerchantHomeActivity"));
				} else {
					holder.imgView.setImageBitmap(merchantBitmap);
				}
			}

			// The title uses the page title when there is one, and the plain title otherwise.
			if (offer.getPageTitle() != null) {
				holder.titleView.setText(offer.getPageTitle());
			} else {
				holder.titleView.setText(offer.getTitle());
			}
			

			// The body shows the HTML description when it is non-empty, and otherwise the first
			// non-null of post title, page title and title. For example, with an empty
			// description, no post title and page title "Sale", both the title and the body read
			// "Sale".
			String content = offer.getDesc();
			if (content != null && content.length() > 0) {
				holder.textView.setText(Html.fromHtml(content));
			} else {
				if (offer.getPostTitle() != null) {
					holder.textView.setText(offer.getPostTitle());
				} else if (offer.getPageTitle() != null) {
					holder.textView.setText(offer.getPageTitle());
				} else {
					holder.textView.setText(offer.getTitle());
				}
			}

			holder.dateView.setText(offer.getPostDateDiff());
			
			// The listener is set again on each bind, so a recycled row opens the link of the
			// offer it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MerchantHomeActivity.this.openBrowserFragment(offer.getLink(), false);
				}
			});
			
			return convertView;
		}
	}
}
