/*
 * Drives a search field and its result list: typing toggles a clear button, and the keyboard
 * search action or Enter records the query and hands it to the main activity to show results. A
 * nested Gson-backed adapter parses each JSON response into a Content page, appends its results to
 * one growing list, and refreshes the title, message and list on the UI thread. Rows are built
 * lazily: a loading row stands in at the last item while more pages remain, and each result's
 * thumbnail is fetched on a shared three-thread pool and cached on its Result. A clickable span
 * lets keyword text elsewhere start the same kind of search.
 */
package com.ralnozo.android.DDML.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.AsyncTaskAPICallback;
import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.menuFragment.CategoriesPagerFragment;
import com.google.gson.Gson;
import com.belnovio.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import opensource.XButton;

import org.json.JSONObject;

public class SearchBar implements AsyncTaskAPICallback {

	private View searchBar;
	private EditText searchView;
	private XButton clearButton;
	private ImageButton advancedMenuButton;
	private ListView resultList;
	private TextView resultTitle;
	private TextView searchMessage;
	private SearchAdapter searchAdapter;
	private String queryString;
	private Fragment fragment;

	private MainActivity activity;

	/**
	 * Static, so every SearchBar shares it: at most three thumbnail downloads run at once and the
	 * rest wait in its queue.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(3);

	public SearchBar(Fragment fragment, View searchBar) {
		this(fragment, searchBar, null);
	}

	/**
	 * With a null view nothing is wired and every view field stays null; setText is among the
	 * methods that guard against that.
	 */
	public SearchBar(Fragment fragment, View searchBar, String searchText) {
		this.searchBar = searchBar;
		this.fragment = fragment;
		this.activity = MainActivity.activity;

		if (searchBar != null)
			init(searchText);
	}

	/**
	 * Recycles each cached thumbnail bitmap across all accumulated results; the Result objects
	 * keep their references.
	 */
	public void recycleBitmap() {
		if (searchAdapter == null || searchAdapter.allResults.size() <= 0)
			return;

		for (int i = 0; i < searchAdapter.allResults.size(); i++) {
			Result result = searchAdapter.allResults.get(i);
			if (result.image != null)
				result.image.recycle();
		}
	}

	public void setText(String text) {
		if (searchView == null || text == null)
			return;
		searchView.setText(text);
	}

	private void init(String text) {
		searchAdapter = new SearchAdapter();
		searchView = (EditText) searchBar.findViewById(R.id.search_query);
		clearButton = (XButton) searchBar.findViewById(R.id.clear_btn);
		searchMessage = (TextView) searchBar.findViewById(R.id.search_message);
		resultList = (ListView) searchBar.findViewById(R.id.result_list);
		resultTitle = (TextView) searchBar.findViewById(R.id.result_title);
		advancedMenuButton = (ImageButton) searchBar
				.findViewById(R.id.advanced_search_btn);

		// When advanced search is off the button is removed from layout; otherwise it toggles its
		// selected state and shows or hides the search menu to match.
		if (advancedMenuButton != null)
			if (MainActivity.enableAdvancedSearch) {
				advancedMenuButton.setSelected(false);
				advancedMenuButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						advancedMenuButton
								.setSelected(!advancedMenuButton.isSelected());
						MainActivity.activity
								.showSearchMenu(advancedMenuButton.isSelected());
					}
				});

			} else
				advancedMenuButton.setVisibility(View.GONE);

		if (searchMessage != null)
			searchMessage.setVisibility(View.INVISIBLE);

		if (resultList != null) {
			resultList.setVerticalFadingEdgeEnabled(false);
			resultList.setVisibility(View.GONE);
		}

		if (resultTitle != null)
			resultTitle.setVisibility(View.GONE);

		if (searchView != null) {
			if (text != null)
				searchView.setText(text);

			// Fires on the soft keyboard's search action or on a hardware Enter key-down without
			// Shift; either way the event is consumed, even when the query is empty and no search
			// runs.
			searchView
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_SEARCH
									|| event != null
									&& !event.isShiftPressed()
									&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
								queryString = v.getText().toString();

								if (queryString != null
										&& queryString.length() > 0) {
									doSearch(0);
								}
								return true; // consume.
							}
							return false; // pass on to other listeners.
						}
					});

			// Only onTextChanged does work here: the clear button is shown whenever the field
			// holds at least one character.
			searchView.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
					if (clearButton != null)
						if (arg0.length() == 0)
							clearButton.setVisibility(View.GONE);
						else
							clearButton.setVisibility(View.VISIBLE);
				}
			});
		}

		if (clearButton != null) {
			clearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					resetSearchText();
					focusInputField();
				}
			});

			// The initial text was set before the watcher was attached, so the watcher never saw
			// it and the clear button's starting visibility is set here instead.
			if (text != null && text.length() > 0)
				clearButton.setVisibility(View.VISIBLE);
			else
				clearButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Setting empty text fires the watcher with length 0, which hides the clear button as a side
	 * effect.
	 */
	private void resetSearchText() {
		if (searchView != null)
			searchView.setText("");

		if (fragment != null
				&& fragment instanceof CategoriesPagerFragment) {
			((CategoriesPagerFragment) fragment).showExtraSearch();
		}
	}

	public View getView() {
		return searchBar;
	}

	/**
	 * Clearing focus first makes the following request a fresh focus gain before the soft keyboard
	 * is shown.
	 */
	public void focusInputField() {
		searchView.clearFocus();
		searchView.requestFocus();
		MainActivity.showSoftKeyboard(searchView);
	}

	/**
	 * A null searchResults means no response has been parsed since the adapter was created or
	 * reset, so the user is sent straight to the input.
	 */
	public void checkWhenShowUp() {
		if (searchAdapter.searchResults == null)
			focusInputField();
	}

	@Override
	public void returnResult(AsyncTaskAPI caller, JSONObject jobj) {

	}

	/**
	 * Downloads one result's thumbnail in the background and binds it only if the target ImageView
	 * still belongs to that result.
	 */
	private class GetThumbnailTask extends AsyncTask<Integer, Integer, String> {
		private InputStream input;
		private ImageView imageView;
		private Result searchResult;
		private String tag;

		public GetThumbnailTask(String tag, ImageView imageView, Result result) {
			this.imageView = imageView;
			this.tag = tag;
			this.searchResult = result;
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Skips the download when the bitmap is already cached, for example after an earlier
			// run or the no-image fallback.
			if (searchResult.image == null)
				try {
					URL destUrl = new URL(searchResult.ImgUrl);
					// Rebuilding through the multi-argument URI constructor quotes characters
					// illegal in a URL, such as a space in the path becoming %20, and
					// toASCIIString then escapes non-ASCII characters.
					URI uri = new URI(destUrl.getProtocol(),
							destUrl.getUserInfo(), destUrl.getHost(),
							destUrl.getPort(), destUrl.getPath(),
							destUrl.getQuery(), destUrl.getRef());
					URL httpUri = new URL(uri.toASCIIString());

					HttpURLConnection connection = (HttpURLConnection) httpUri
							.openConnection();
					connection.setDoInput(true);
					// Bounds only the connect phase at 10000 ms; reading the stream has no timeout
					// set here.
					connection.setConnectTimeout(10000);
					connection.connect();
					input = connection.getInputStream();

					if (input != null) {
						searchResult.image = BitmapFactory.decodeStream(input);
					}
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("Exception", e.getMessage());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

			return null;
		}

		@Override
		protected void onPostExecute(String t) {
			super.onPostExecute(t);
			// Rows are recycled, so the view's tag is now the NodeId of whatever row reuses it; a
			// mismatch means the row moved on and the bitmap must not be shown there.
			if (imageView.getTag().toString().equals(tag)) {
				// A failed download falls back to the no-image drawable and caches it, so later
				// getView calls find a non-null image and start no new download.
				if (searchResult.image == null) {
					searchResult.image = BitmapFactory.decodeResource(
							activity.getResources(), R.drawable.no_image);
				}

				imageView.setImageBitmap(searchResult.image);
			}
		}
	}

	/**
	 * Gson fills these fields by name, so each capitalized field name is the JSON key it reads.
	 */
	public class Content {
		private ArrayList<Result> Results;
		private int ItemCount;
		private int LastItem;
		private int TotalItemCount;
		private String Title;
		private String Message;
		private boolean End;

		public int getLastItem() {
			return LastItem;
		}

		public void setLastItem(int lastItem) {
			LastItem = lastItem;
		}

		public int getTotalItemCount() {
			return TotalItemCount;
		}

		public void setTotalItemCount(int totalItemCount) {
			TotalItemCount = totalItemCount;
		}

		public int getItemCount() {
			return ItemCount;
		}

		public void setItemCount(int itemCount) {
			ItemCount = itemCount;
		}

		public boolean isEnd() {
			return End;
		}

		public void setEnd(boolean end) {
			End = end;
		}

		public String getTitle() {
			return Title;
		}

		public void setTitle(String title) {
			Title = title;
		}

		public ArrayList<Result> getResults() {
			return Results;
		}

		public void setResults(ArrayList<Result> results) {
			Results = results;
		}

		public String getMessage() {
			return Message;
		}

		public void setMessage(String message) {
			Message = message;
		}
	}

	/**
	 * One search hit as parsed by Gson; image is not from JSON but holds the downloaded thumbnail
	 * cached for reuse.
	 */
	public class Result {
		private String ImgUrl;
		private String Title;
		private String NodeId;
		private String DetailUrl;
		private String Description;
		public Bitmap image;

		public String getImgUrl() {
			return ImgUrl;
		}

		public void setImgUrl(String imgUrl) {
			ImgUrl = imgUrl;
		}

		/**
		 * Returns an empty string instead of null so callers can use the title without a null
		 * check; getDescription does the same.
		 */
		public String getTitle() {
			if (Title == null)
				return "";

			return Title;

		}

		public void setTitle(String title) {
			Title = title;
		}

		public String getNodeId() {
			return NodeId;
		}

		public void setNodeId(String nodeId) {
			NodeId = nodeId;
		}

		public String getDetailUrl() {
			return DetailUrl;
		}

		public void setDetailUrl(String detailUrl) {
			DetailUrl = detailUrl;
		}

		public String getDescription() {
			if (Description == null)
				return "";

			return Description;
		}

		public void setDescription(String description) {
			Description = description;
		}
	}

	/**
	 * Holds the latest parsed page in searchResults and every result seen so far in allResults,
	 * which the list draws from.
	 */
	private class SearchAdapter extends BaseAdapter {
		public ArrayList<Result> allResults;
		public Content searchResults;

		public SearchAdapter() {
			resetResult();
		}

		public void resetResult() {
			searchResults = null;
			allResults = new ArrayList<Result>();
		}

		/**
		 * Uses runOnUiThread for all view changes, so it can be called from a background thread.
		 */
		public void UpdateResult(String jsonString) {
			Gson gson = new Gson();
			searchResults = gson.fromJson(jsonString, Content.class);

			// allResults is null only if a previous response had a null Results list; otherwise
			// new pages are appended so scrolling accumulates results. A response without a
			// Results list adds none.
			if (allResults == null) {
				if (searchResults != null)
					allResults = searchResults.Results;

			} else if (searchResults != null && searchResults.Results != null)
				allResults.addAll(searchResults.Results);

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String title = activity
							.getString(R.string.search_result);
					// The string resource carries a _TOTAL_ placeholder; with TotalItemCount 42 it
					// is replaced by "42".
					resultTitle.setText(title.replace("_TOTAL_", ""
							+ searchResults.TotalItemCount));
					resultTitle.setVisibility(View.VISIBLE);

					resultList.setVisibility(View.VISIBLE);

					// The server message is shown only when nothing at all has accumulated, not
					// when a later page is merely empty.
					if (allResults.size() == 0 && searchResults.Message != null) {
						searchMessage.setText(searchResults.Message);
						searchMessage.setVisibility(View.VISIBLE);
					}

					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			// Adds one extra row for the loading indicator while more pages remain; 20 results
			// with End false give 21 rows.
			return searchResults != null && !searchResults.isEnd() ? allResults
					.size() + 1 : allResults.size();
		}

		@Override
		public Object getItem(int position) {
			return allResults.size() > 0 ? allResults.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.search_item, null);
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.search_item_title);
				viewHolder.descView = (TextView) convertView
						.findViewById(R.id.search_item_description);
				viewHolder.imgView = (ImageView) convertView
						.findViewById(R.id.search_item_img);
				viewHolder.loadingView = (ProgressBar) convertView
						.findViewById(R.id.search_item_loading);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();

			// The row at LastItem becomes a loading row while pages remain; it also calls
			// doSearch, except at position 0.
			if (searchResults == null
					|| (position == searchResults.LastItem && !searchResults
							.isEnd())) {
				viewHolder.setVisibility(false);
				if (position > 0)
					doSearch(position);
			} else {
				Result searchResult = (Result) getItem(position);
				viewHolder.setVisibility(true);
				viewHolder.titleView.setText(searchResult.Title);
				viewHolder.descView.setText(searchResult.Description);
				final ViewHolder layoutHolder = viewHolder;
				// Line count is known only after layout, so trimming waits for the next global
				// layout pass and then removes the listener so it runs once.
				ViewTreeObserver vto = viewHolder.descView
						.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						ViewTreeObserver obs = layoutHolder.descView
								.getViewTreeObserver();
						// removeOnGlobalLayoutListener exists only from Jelly Bean on; older
						// devices need the older-named method.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							obs.removeGlobalOnLayoutListener(this);
						else
							obs.removeOnGlobalLayoutListener(this);

						// Cut the description after three lines and end it with "..."
						if (layoutHolder.descView.getLineCount() > 3) {
							// getLineEnd(2) is the end offset of the third line; three characters
							// are dropped to make room for "...", then the last word, which may be
							// cut, is removed. If the third line ends at 120, text up to 117 is
							// split on spaces, its last piece dropped and "..." appended.
							int lineEndIndex = layoutHolder.descView.getLayout()
									.getLineEnd(2);
							String[] strings = layoutHolder.descView.getText()
									.subSequence(0, lineEndIndex - 3)
									.toString().split(" ");
							ArrayList<String> stringArrayList = new ArrayList<String>(
									Arrays.asList(strings));
							stringArrayList
									.remove(stringArrayList.size() - 1);
							String text = TextUtils.join(" ", stringArrayList
									.toArray())
									+ "...";
							layoutHolder.descView.setText(text);
						}
					}
				});

				// Tagging with the NodeId lets GetThumbnailTask tell whether this view still shows
				// the same result when the download finishes.
				viewHolder.imgView.setTag(searchResult.NodeId);
				if (searchResult.image == null) {
					viewHolder.imgView.setImageResource(R.drawable.no_image);
					new GetThumbnailTask(viewHolder.imgView.getTag().toString(),
							viewHolder.imgView, searchResult)
							.executeOnExecutor(executor);
				} else {
					viewHolder.imgView.setImageBitmap(searchResult.image);
					viewHolder.loadingView.setVisibility(View.GONE);
				}

				// Captured as final so the click listener opens this row's link even after the
				// holder is reused.
				final String detailUrl = ((Result) getItem(position))
						.getDetailUrl();

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The activity may handle the link natively; only when it does not is the
						// link opened in the browser fragment after its tags are replaced.
						boolean gotoNative = MainActivity.activity
								.checkGotoNative(detailUrl);
						if (!gotoNative)
							activity.openBrowserFragment(
									IMarkerConfig.replaceTag(detailUrl), true);
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Records the stored query in history, closes the advanced menu if open, and asks the activity
	 * to show results for it.
	 */
	private void doSearch(int position) {
		IMarkerApplication.addSearchHistory(queryString);

		// performClick runs the toggle listener, which flips the button to unselected and hides
		// the search menu.
		if (advancedMenuButton != null
				&& advancedMenuButton.isSelected())
			advancedMenuButton.performClick();

		// The flag passed on is true only when a fragment is set and it is not a
		// CategoriesPagerFragment.
		if (fragment != null)
			MainActivity.activity.showSearchResult(queryString,
					!(fragment instanceof CategoriesPagerFragment));
		else
			MainActivity.activity.showSearchResult(queryString, false);
	}

	private class ViewHolder {
		TextView titleView;
		TextView descView;
		ImageView imgView;
		ProgressBar loadingView;

		/**
		 * A row shows either its content or the progress bar, never both.
		 */
		public void setVisibility(boolean visible) {
			if (visible) {
				titleView.setVisibility(View.VISIBLE);
				descView.setVisibility(View.VISIBLE);
				imgView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
			} else {
				titleView.setVisibility(View.GONE);
				descView.setVisibility(View.GONE);
				imgView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Precondition: the clicked view is a TextView whose text is Spanned and contains this span;
	 * the span's own start and end give the keyword that is searched.
	 */
	public static class SearchKeywordSpan extends ClickableSpan {
		
		@Override
		public void onClick(View view) {
		    TextView tv = (TextView) view;
		    Spanned s = (Spanned) tv.getText();
		    int start = s.getSpanStart(this);
		    int end = s.getSpanEnd(this);
		    String searchText = s.subSequence(start, end).toString();
		    
		    MainActivity.activity.showSearchResult(searchText, false);
		}
		
	}
}
