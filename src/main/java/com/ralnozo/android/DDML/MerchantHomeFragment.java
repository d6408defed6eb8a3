/*
 * Shows a merchant's name and logo above a list of its offers, as a fragment inside
 * MainActivity.activity. onCreateView builds the views, applies day or night colours, and asks the
 * web app for the merchant's offers. The reply comes back through returnResult into the shared
 * offers list that the adapter reads. Header and offer taps go to
 * MainActivity.activity.openBrowserFragment. An offer tap first sets the static isFromMerchantHome
 * flag, which onResume clears again. Like the activity version, the image viewer is laid over this
 * fragment's own root view.
 */
package com.ralnozo.android.DDML;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.android.DDML.menuFragment.ImageViewerFragment;
import com.ralnozo.android.DDML.menuFragment.ListItemsFragment;
import com.ralnozo.android.DDML.object.Merchant;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnovio.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantHomeFragment extends Fragment implements AsyncTaskAPICallback{
	public ViewGroup contentView; 
	private ViewGroup topNav;
	private ViewGroup merchantView;
	private Merchant merchant;
	/**
	 * Static, so it is shared by every instance. It is set to true just before an offer link opens
	 * and back to false whenever this fragment resumes.
	 */
	public static boolean isFromMerchantHome = false;
	
	private ImageView merchantImg, indicator;
	private Bitmap merchantBitmap;
	private TextView merchantName;
	private ListView offerList;
	private OfferListAdapter adapter;
	private ArrayList<Merchant.Offer> offers = new ArrayList<Merchant.Offer>();
	public View imageViewer;
	/**
	 * Read in setDayNightMode and used by getView for row colours, so a mode change only takes
	 * effect once the view is built again.
	 */
	private boolean isNightMode = true;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with a null parent. This root is also the parent that openImageViewer adds its
		// overlay to.
		contentView = (ViewGroup) inflater.inflate(R.layout.activity_merchant_home, null);
		topNav = (ViewGroup) contentView.findViewById(R.id.merchant_top_nav);
		// The merchant comes from static state when the fragment first shows, and stays its own when
		// a later view is made on return. If it is null, e.g. in a new process, no offers are asked
		// for.
		if (merchant == null)
			merchant = ListItemsFragment.selectedMerchant;
		((TextView) contentView.findViewById(R.id.nav_menu_title)).setText(R.string.merchant);
		
		merchantView = (ViewGroup) contentView.findViewById(R.id.merchant_frame);
		merchantImg = (ImageView) contentView.findViewById(R.id.merchant_img);
		merchantName = (TextView) contentView.findViewById(R.id.merchant_name);
		indicator = (ImageView) contentView.findViewById(R.id.merchant_info);
		
		// merchant frame opens the merchant link
		contentView.findViewById(R.id.merchant_frame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String urlString = null;
				if(merchant != null){
					urlString = merchant.getLink();
				}
				if(urlString != null){
			    	
			    	MainActivity.activity.openBrowserFragment(urlString, true, false, true);
				}else{
					// MainActivity.activity is used as the context for the toast.
					Toast.makeText(MainActivity.activity, "link is missing", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		offerList = (ListView) contentView.findViewById(R.id.offer_list);	
		adapter = new OfferListAdapter(inflater);
		offerList.setAdapter(adapter);
		
		setDayNightMode();
		
		// The merchant id goes in as the "id" parameter, not in the path. The request runs on each
		// onCreateView, so when the view is rebuilt after a pop from the back stack, the kept
		// offers show again until the new reply comes in.
		HashMap<String, String> params = new HashMap<String, String>();
		if (merchant != null) {
			params.put("id", merchant.getNodeId());
			AsyncTaskAPI task = new AsyncTaskAPI(MainActivity.activity, this,
					AsyncTaskAPI.CURRENT_WEBAPP_URL , "/zh-HK/Offer/OfferInMerchantAPI", params, true, true);
			task.execute();
		}
		
		return contentView;
	}

	/**
	 * This must run after the views are looked up, because it sets their backgrounds, the name
	 * colour and the arrow image.
	 */
	private void setDayNightMode() {
		
		isNightMode = IMarkerApplication.isNightMode();
				
		if (isNightMode){
			contentView.setBackgroundResource(R.color.bgColor);
			merchantView.setBackgroundResource(R.color.merchantBg);
			offerList.setBackgroundResource(R.color.bgColor);
			merchantImg.setBackgroundResource(android.R.color.white);
			merchantName.setTextColor(getResources().getColor(android.R.color.white));
			indicator.setImageResource(R.drawable.feature_merchant_ico_arrow);
		} else {
			contentView.setBackgroundResource(android.R.color.white);
			merchantView.setBackgroundResource(android.R.color.white);
			offerList.setBackgroundResource(android.R.color.white);
			merchantImg.setBackgroundResource(R.color.dayModeTextColor);
			merchantName.setTextColor(getResources().getColor(R.color.bgColor));
			indicator.setImageResource(R.drawable.feature_merchant_ico_arrow_daymode);
		}
			
	}

	public void showTopNav(boolean show) {
		if (show)
			topNav.setVisibility(View.VISIBLE);
		else
			topNav.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment shows its own bar and hides the activity's top menu.
		isFromMerchantHome = false;
		showTopNav(true);
		MainActivity.activity.showTopMenu(false);
		if (merchant != null) {
			merchantName.setText(merchant.getTitle());
			merchantImg.setTag(merchant.getTitle());
			// The logo is loaded on each resume. If it fails, the load is retried with "-110"
			// taken out of the URL. A successful load is kept for offers that have no picture.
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
			}, IMarkerApplication.getProgressListener("MerchantHomeFragment"));
		}	
	}
	
	/**
	 * Only the view built by ImageViewerFragment is used, and the fragment is never added to a
	 * manager. The view stays over contentView until something removes it and clears imageViewer.
	 */
	public void openImageViewer(String imgUrl){
		ImageViewerFragment imageViewerFragment = new ImageViewerFragment(imgUrl, MainActivity.activity);
		imageViewer = imageViewerFragment.onCreateView(MainActivity.activity.getLayoutInflater(), null, null);
		contentView.addView(imageViewer);
	}
		
	@Override
	public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject result) {
		try {
			// A null reply (no answer from the server) shows no offers.
			boolean success = result != null && result.getBoolean("success");

			if (success) {
				Gson gson = new Gson();
				// A missing "success" or "results" throws JSONException, which is logged, and the
				// list keeps its earlier offers.
				offers = gson.fromJson(result.getString("results"), new TypeToken<ArrayList<Merchant.Offer>>(){}.getType());
				if (merchant!=null){
					// The merchant is given this same list, not a copy of it.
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
	 * Keeps a row's child views as the row's tag, so a recycled row skips the lookups. This
	 * version also holds the divider.
	 */
	private static class PlaceHolder {
		public TextView titleView;
		public TextView textView;
		public TextView dateView;
		public ImageView imgView;
		public ImageView indicator;
		public ImageView divider;
	}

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
				if (holder.indicator!=null){
					holder.indicator.setVisibility(View.GONE);
				}
				holder.divider = (ImageView) convertView.findViewById(R.id.divider);
				// View.setAlpha does not exist before API 11. Instead, a zero-length
				// AlphaAnimation that keeps its end state leaves the divider at half opacity.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
					alpha.setDuration(0); // Make animation instant
					alpha.setFillAfter(true); // Tell it to persist after the animation ends
					holder.divider.startAnimation(alpha);
				}
				convertView.setTag(holder);
			} else {
				holder = (PlaceHolder) convertView.getTag();
			}

			final Merchant.Offer offer = offers.get(position);
			if (offer != null) {
				// This is set on each bind, so a recycled row never keeps an earlier offer's VIP
				// mark. Only VIP offers show the indicator.
				if (holder.indicator !=null){
					holder.indicator.setVisibility(offer.isVip() ? View.VISIBLE : View.GONE);
				}
				holder.imgView.setVisibility(View.VISIBLE);
				holder.imgView.setTag("offer_" + position);
				String imgUrl = offer.getProfilePic();
				// Offers with a picture load it with a no_image placeholder. Offers without one
				// show the merchant logo bitmap, which is null until the logo has loaded.
				if (imgUrl != null && imgUrl.length() > 0) {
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
					}, IMarkerApplication.getProgressListener("MerchantHomeFragment"));
				} else {
					holder.imgView.setImageBitmap(merchantBitmap);
				}
			}

			if (offer.getPageTitle() != null) {
				holder.titleView.setText(offer.getPageTitle());
			} else {
				holder.titleView.setText(offer.getTitle());
			}
			

			String content = offer.getDesc();
			// The body shows the HTML description if it is non-empty, then falls back to post
			// title, page title and title in that order.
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

			// Colours are applied on each bind, so recycled rows match the mode read when the view
			// was built.
			if (isNightMode) {
				convertView.setBackgroundResource(R.color.bgColor);
				holder.textView.setTextColor(getResources().getColor(android.R.color.white));
				holder.titleView.setTextColor(getResources().getColor(R.color.nightModeTextColor));
				holder.dateView.setTextColor(getResources().getColor(R.color.nightModeTextColor));
			} else {
				convertView.setBackgroundResource(android.R.color.white);
				holder.textView.setTextColor(getResources().getColor(R.color.bgColor));
				holder.titleView.setTextColor(getResources().getColor(R.color.dayModeTextColor));
				holder.dateView.setTextColor(getResources().getColor(R.color.dayModeTextColor));
			}
			// The listener is reset on each bind, so a recycled row opens its current offer. The
			// flag is set before the browser opens, and onResume clears it on return.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					isFromMerchantHome = true;
					MainActivity.activity.openBrowserFragment(offer.getLink(), true);
				}
			});
			
			return convertView;
		}
	}
}
