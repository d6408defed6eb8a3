/*
 * Builds one page of a paged grid of image tiles from a SlideGridAdapter.Pages, sizing the grid
 * from the page's "columns x rows" layout style. Each tile shows one of three images: a bitmap
 * already on the page item, a bundled resource, or an image fetched with Universal Image Loader. A
 * tap opens the item's detail URL natively or in the browser fragment. Cell size is first guessed
 * from the screen, then measured from the grid after its first layout and stored in
 * adapter.params, so later pages sharing that adapter skip the measuring pass and size tiles
 * directly. onDestroyView recycles the bitmaps held by the page items.
 */
package com.ralnozo.android.DDML.menuFragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.object.IMarkerConfig;
import com.ralnozo.android.DDML.object.SlideGridAdapter;
import com.belnovio.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONObject;

/**
 * Shows one page of a paged grid. The adapter, page items and page number come from newInstance
 * rather than from arguments, so they are not restored if the system re-creates the fragment,
 * which then shows an empty page.
 */
public class SlideGridFragment extends Fragment implements AsyncTaskAPICallback {
	/**
	 * Screen size is cached in static fields and read only once for all instances; it feeds the
	 * first-guess tile size in addGridView.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private GridLayout gridLayout;
	private TextView noContentMessage;

	/**
	 * Pixels taken off the screen height before the rest is split into three rows of tiles.
	 */
	private final int reservedHeight = 150;

	private SlideGridAdapter adapter;
	private SlideGridAdapter.Pages pageItems;
	private int pageNumber = 0;
	/**
	 * Kept so that addGridView inflates tiles with the same inflater as the page.
	 */
	private LayoutInflater inflater;

	public SlideGridFragment() {

	}

	/**
	 * The values are set through plain setters, so use this factory rather than the empty
	 * constructor to give the page its data.
	 */
	public static SlideGridFragment newInstance(SlideGridAdapter adapter, SlideGridAdapter.Pages pageItems, int pageNumber) {
		SlideGridFragment f = new SlideGridFragment();
		f.setSlidGridAdapter(adapter);
		f.setPageItems(pageItems);
		f.setPageNumber(pageNumber);
		return f;
	}

	public void setSlidGridAdapter(SlideGridAdapter adapter) {
		this.adapter = adapter;
	}

	public void setPageItems(SlideGridAdapter.Pages pageItems) {
		this.pageItems = pageItems;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		final View contentView = inflater.inflate(R.layout.grid_layout, null);

		if (screenHeight == 0 || screenWidth == 0) {
			// Older platforms lack Display.getSize, so they use the deprecated width and height
			// getters.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				final Display display = MainActivity.activity.getWindowManager().getDefaultDisplay();
				screenWidth = display.getWidth(); // deprecated
				screenHeight = display.getHeight(); // deprecated
			}
			else {
				final Display display = MainActivity.activity.getWindowManager().getDefaultDisplay();
				final Point size = new Point();
				display.getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			}
		}

		gridLayout = (GridLayout) contentView.findViewById(R.id.six_pack_grid);

		// no content when data is null
		this.noContentMessage = (TextView) contentView.findViewById(R.id.no_content_message);
		// The adapter-wide row and column counts are set first, then replaced by the page's own
		// layout style when page items exist.
		if (this.adapter != null && this.adapter.pagesContent.getTotalPageCount() > 0) {
			gridLayout.setVisibility(View.VISIBLE);
			this.noContentMessage.setVisibility(View.GONE);

			gridLayout.setRowCount(SlideGridAdapter.numOfRow);
			gridLayout.setColumnCount(SlideGridAdapter.numOfColumn);

			if (this.pageItems != null) {
				// The style is "columns x rows": for "2x3", col is 2 and row is 3. A style without
				// an "x", or with non-numeric parts, throws here.
				final String[] layout = this.pageItems.getLayoutStyle().split("x");
				final int col = Integer.parseInt(layout[0]);
				final int row = Integer.parseInt(layout[1]);

				gridLayout.setRowCount(row);
				gridLayout.setColumnCount(col);

				final int total = this.pageItems.getPage().size();

				for (int i = 0; i < total; i++) {// single grid item
					addGridView(gridLayout, this.pageNumber, i, this.pageItems.getPage().get(i));
				}
			}

			// Only the first page built with an adapter measures its cells. The listener removes
			// itself after one pass, so the measuring and the fade-in each run once.
			if (this.adapter.params == null) {
				final ViewTreeObserver vto = gridLayout.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						fillview(gridLayout);

						final ViewTreeObserver obs = gridLayout.getViewTreeObserver();
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							obs.removeGlobalOnLayoutListener(this);
						}
						else {
							obs.removeOnGlobalLayoutListener(this);
						}

						// animation
						final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
						animation.setDuration(500);
						contentView.startAnimation(animation);
					}
				});
			}
		}
		else {
			gridLayout.setVisibility(View.GONE);
			this.noContentMessage.setVisibility(View.VISIBLE);

			// With no content, the message comes from the adapter's page content when page items
			// exist and a message is set; otherwise the text is cleared.
			if ((this.pageItems != null) && (this.adapter.pagesContent.getMessage() != null)) {
				this.noContentMessage.setText(this.adapter.pagesContent.getMessage());
			}
			else {
				this.noContentMessage.setText("");
			}
		}

		return contentView;
	}

	/**
	 * new return from online api
	 */
	@Override
	public void returnResult(AsyncTaskAPI asyncTaskAPI, JSONObject jsonObject) {

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.pageItems == null)
			return;

		// recycle bitmap
		for (int i = 0; i < this.pageItems.getPage().size(); i++) {
			final SlideGridAdapter.Page page = this.pageItems.getPage().get(i);
			if ((page.image != null) && !page.image.isRecycled()) {
				page.image.recycle();
				page.image = null;
			}
		}
	}

	/**
	 * Uses the shared cell size from adapter.params, so call it only after fillview has set them.
	 * The item at pos spans its rowspan and colspan, and the UNDEFINED start lets GridLayout place
	 * it in the next free cells; for example, rowspan 2 and colspan 1 covers two rows in one
	 * column.
	 */
	private GridLayout.LayoutParams gridLayoutParams(int pos) {
		final GridLayout.LayoutParams _params = new GridLayout.LayoutParams();

		_params.height = this.adapter.params.height;
		_params.width = this.adapter.params.width;

		final SlideGridAdapter.Page p = this.pageItems.getPage().get(pos);

		if (p != null) {
			_params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, p.getRowspan(), GridLayout.FILL);
			_params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, p.getColspan(), GridLayout.FILL);
		}

		return _params;
	}

	private void fillview(GridLayout gl) {
		// Integer division: a grid 1080 px wide with 2 columns gives 540 px cells, and any
		// remainder pixels are dropped.
		final int idealChildWidth = gl.getWidth() / gl.getColumnCount();
		final int idealChildHeight = gl.getHeight() / gl.getRowCount();

		this.adapter.params = new GridLayout.LayoutParams();
		this.adapter.params.height = idealChildHeight;
		this.adapter.params.width = idealChildWidth;

		// Child index pos matches the page item index because addGridView adds the items in page
		// order.
		for (int pos = 0; pos < gl.getChildCount(); pos++) {
			final View item = gl.getChildAt(pos);
			item.setLayoutParams(gridLayoutParams(pos));
		}
	}

	/**
	 * Holds grid items
	 */
	private class ViewHolder {
		ImageView imgView;
		TextView titleView;
		ProgressBar loadingView;
	}

	/**
	 * Open url
	 * 
	 * @param pageItem the page item clicked
	 */
	private void clickAction(SlideGridAdapter.Page pageItem) {
		if (pageItem != null) {
			final String url = pageItem.getDetailUrl();

			// When checkGotoNative returns true it handles the URL. Otherwise the URL, after
			// replaceTag, opens in the browser fragment with the item's freeAccess flag.
			if (!MainActivity.activity.checkGotoNative(url)) {
				MainActivity.activity.openBrowserFragment(IMarkerConfig.replaceTag(url), true, false, pageItem.freeAccess);
			}
		}
	}

	/**
	 * Add grid item
	 * 
	 * @param gridLayout
	 * @param page
	 * @param i
	 * @param pageItem
	 */
	private void addGridView(final GridLayout gridLayout, int page, int i, final SlideGridAdapter.Page pageItem) {
		final View item = inflater.inflate(R.layout.native_item_cell, null);

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickAction(pageItem);
			}
		});

		final ViewHolder holder = new ViewHolder();
		holder.imgView = (ImageView) item.findViewById(R.id.item_img);
		holder.titleView = (TextView) item.findViewById(R.id.item_title);
		holder.loadingView = (ProgressBar) item.findViewById(R.id.loading);

		// The tag is the page number and item index, e.g. "1_4" for the fifth item of page 1.
		final String tag = page + "_" + i;
		holder.imgView.setTag(tag);

		if (pageItem != null) {
			// A bitmap kept from an earlier build is reused without reloading.
			if (pageItem.image != null) {
				holder.imgView.setImageBitmap(pageItem.image);
			}
			else if (pageItem.getImgUrl() != null) {
				// The placeholder and a random background colour show until the loader delivers
				// the image.
				holder.imgView.setImageResource(R.drawable.default_no_pic);

				holder.imgView.setBackgroundResource(IMarkerApplication.randomColorResId());

				// image loading
				String uri = pageItem.getImgUrl();
				// Empty URLs also go to the loader. Any other value is treated as a numeric
				// drawable resource id, and a non-numeric value throws NumberFormatException in
				// Integer.valueOf.
				if (uri.startsWith("http") || (uri.length() == 0)) {
					ImageLoader.getInstance().displayImage(uri, holder.imgView, IMarkerApplication.options, new ImageLoadingListener() {
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							holder.loadingView.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							holder.loadingView.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// reload image with the default size if -330 does not exist
							final String imgUrl = pageItem.getImgUrl().replace("-330", "");
							IMarkerApplication.reloadOriginalImage(imgUrl, holder.imgView, holder.loadingView);
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
					}, IMarkerApplication.getProgressListener("SlideGridFragment"));
				}
				else {// local iamge
					// The decoded bitmap is stored on the page item, which lets onDestroyView
					// recycle it.
					pageItem.image = BitmapFactory.decodeResource(getResources(), Integer.valueOf(pageItem.getImgUrl()));
					holder.imgView.setImageBitmap(pageItem.image);
				}
			}

			holder.titleView.setText(pageItem.getTitle());
			// Dummy items keep their space in the layout because the title is only made invisible,
			// not gone.
			if (pageItem.getTitle().equalsIgnoreCase("DummyMerchant"))// hide the dummy title
				holder.titleView.setVisibility(View.INVISIBLE);
		}

		// The child count before adding is the index this item will take, and gridLayoutParams
		// uses it to pick the item's page data.
		final int pos = gridLayout.getChildCount();

		if (this.adapter.params == null) {
			// Before any measurement, a tile gets half the screen width and a third of the
			// remaining height: on a 1080x1920 screen that is 540 by (1920-150)/3 = 590 px.
			gridLayout.addView(item, (screenWidth / 2), (screenHeight - this.reservedHeight) / 3);
		}
		else {
			final GridLayout.LayoutParams _params = gridLayoutParams(pos);
			item.setLayoutParams(_params);

			gridLayout.addView(item, _params);
		}
	}

	private void nativeSearch(String queryString) {
		// A null query switches the top bar to search mode; otherwise the results for the query
		// are shown.
		if (queryString == null) {
			MainActivity.activity.setMenuTopBar(MainActivity.MENU_TOP_BAR.MENU_TOP_BAR_SEARCH, null);
		}
		else {
			MainActivity.activity.showSearchResult(queryString, false);
		}
	}
}
