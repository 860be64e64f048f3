/*
 * Runs a search screen on top of the shared timeline activity: the user types a query, picks a
 * trend or a saved search, or receives one by intent, and the base class loads pages built from
 * the query. Every way of starting a search repeats one sequence: hash the query into the cache
 * key, rebuild the scroll-state store, reset the read marker, retitle, clear the adapter and call
 * loadNewer. The searchSubmitted flag gates all loading; editing the text clears it until the
 * query is sent again. Child dialogs report back through onActivityResult by request code, and a
 * finished load refreshes the saved-search toggle.
 */
package jp.r246.twicca.search;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.TwiccaIntent;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.net.Sha1Util;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.plugin.AccountInfo;
import jp.r246.twicca.savedsearches.SavedSearch;
import jp.r246.twicca.savedsearches.SavedSearchCache;
import jp.r246.twicca.savedsearches.SavedSearchDialog;
import jp.r246.twicca.savedsearches.SavedSearchesCreateDialog;
import jp.r246.twicca.savedsearches.SavedSearchesDestroyDialog;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.state.FileStateStore;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;
import jp.r246.twicca.trends.TrendsCurrentDialog;
import jp.r246.twicca.trends.TrendsLocationDialog;
import jp.r246.twicca.trends.TrendsTodayDialog;
import jp.r246.twicca.trends.TrendsWeekDialog;
import jp.r246.twicca.trends.TrendsCache;

/**
 * Listens to its own query field, buttons and key events, and routes clicks it does not handle to
 * the base class.
 */
public class SearchTimeline extends TimelineActivity implements TextWatcher, View.OnClickListener, View.OnKeyListener {
	
	/**
	 * Holds one radio button per trend plugin found; it is rebuilt each time the trends dialog
	 * opens.
	 */
	private LinearLayout pluginContainer;
	private EditText queryText;
	private ImageButton sendQueryButton;
	
	private RadioButton localTrendsToggle;
	private RadioButton savedSearchToggle;
	
	private SavedSearchCache savedSearches;
	private TrendsCache currentTrends, todayTrends, weekTrends;
	
	/**
	 * Built once in onCreate and reused, so its buttons keep the listeners bound there.
	 */
	private AlertDialog trendsDialog;
	private InputMethodManager inputMethodManager;
	/**
	 * Both flags are read again from preferences in onResume and reloadTimeline, so a setting
	 * change applies on the next resume or reload.
	 */
	private boolean useLocalTrends;
	private boolean excludeRetweets;
	/**
	 * Hex SHA-1 of the current query; it names the per-query scroll-state file, so each distinct
	 * query keeps its own position.
	 */
	private String cacheKey;
	
	/**
	 * Loads run only while this is true; it is set when a search is started and cleared by any
	 * edit of the query text.
	 */
	private boolean searchSubmitted = false;
	
	@Override
	protected final int getLayoutId() {
		return R.layout.timeline_search;
	}
	
	@Override
	protected final int getTimelineType() {
		return 2;
	}

	/**
	 * Disabled at first; updateSavedSearchToggle enables it only after a load finishes and the
	 * saved-search cache is loaded.
	 */
	@Override
	protected final View createListHeader() {
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout pane = (LinearLayout)inflater.inflate(R.layout.header_search, null);
		
		savedSearchToggle = (RadioButton)pane.findViewById(R.id.SavedSearchToggle);
		savedSearchToggle.setOnClickListener(this);
		savedSearchToggle.setEnabled(false);
		
		return pane;
	}
	
	/**
	 * Falls back to a store that keeps nothing when no cache directory exists; otherwise a query
	 * hashing to abc1 is stored in "search.abc1.status" under that directory.
	 */
	@Override
	protected final StateStore createScrollState() {
		final File cacheBase = TwiccaApplication.getCacheDirectory();
		
		if (cacheBase == null) {
			return new NullStateStore();
		}
		
		final File cacheFile = new File(cacheBase, "search." + cacheKey + ".status");
		
		return new FileStateStore(cacheFile);
	}
	
	@Override
	/**
	 * キャッシュはない。
	 * @return null
	 */
	protected final File getCacheFile() {
		return null;
	}

	/* (non-Javadoc)
	 * @see jp.r246.twicca.timelines.TimelineActivity#buildPagingParams(int)
	 */
	@Override
	protected final OAuthSigner buildPagingParams(final int position) {
		final int itemCount = timelineAdapter.getCount();
		final OAuthSigner request = OAuthSigner.create();
		request.addParameter("q", buildQuery());
		// The newer API takes "count" and "true", the older one "rpp" and "t"; the page size goes
		// under whichever name applies.
		if (TwitterEndpoints.usesApi11()) {
			request.addParameter("count", String.valueOf(pageSize));
			request.addParameter("include_entities", "true");
		} else {
			request.addParameter("rpp", String.valueOf(pageSize));
			request.addParameter("include_entities", "t");
		}
		
		if (prefs.getBoolean("search.send_current_locale", false)) {
			request.addParameter("locale", getString(R.string.LOCALE));
		}
		
		// Index 0 of the language preference sends no lang filter; a higher index picks the code
		// at that index of the language array.
		final int searchLanguage = prefs.getInt("search.language", 0);
		if (searchLanguage > 0) {
			final String[] langList = getResources().getStringArray(R.array.SEARCH_LANGUAGE_VALUE);
			request.addParameter("lang", langList[searchLanguage]);
		}
		
		/* 上方向にさかのぼる */
		if (position - 1 >= 0) {
			final long readingReadId = timelineAdapter.getItemId(position - 1);
			request.addParameter("max_id", String.valueOf(readingReadId - 1L));
		}
		/* 下方向にさかのぼる */
		if (position + 1 < itemCount) {
			final long readingUnreadId = timelineAdapter.getItemId(position + 1);
			request.addParameter("since_id", String.valueOf(readingUnreadId - 1L));
		}
		
		return request;
	}
	
	/* (non-Javadoc)
	 * @see jp.r246.twicca.timelines.TimelineActivity#buildMaxIdParams()
	 */
	@Override
	protected final OAuthSigner buildMaxIdParams() {
		final int itemCount = timelineAdapter.getCount();
		final OAuthSigner request = OAuthSigner.create();
		request.addParameter("q", buildQuery());
		if (TwitterEndpoints.usesApi11()) {
			request.addParameter("count", String.valueOf(pageSize));
			request.addParameter("include_entities", "true");
		} else {
			request.addParameter("rpp", String.valueOf(pageSize));
			request.addParameter("include_entities", "t");
		}
		
		if (prefs.getBoolean("search.send_current_locale", false)) {
			request.addParameter("locale", getString(R.string.LOCALE));
		}
		
		final int searchLanguage = prefs.getInt("search.language", 0);
		if (searchLanguage > 0) {
			final String[] langList = getResources().getStringArray(R.array.SEARCH_LANGUAGE_VALUE);
			request.addParameter("lang", langList[searchLanguage]);
		}
		
		// With an empty adapter no max_id is sent, so the request fetches the newest page;
		// otherwise it continues below the last item's id.
		if (itemCount != 0) {
			final long unreadId = timelineAdapter.getItemId(itemCount - 1);
			request.addParameter("max_id", String.valueOf(String.valueOf(unreadId - 1L)));
		}
		return request;
	}

	/* (non-Javadoc)
	 * @see jp.r246.twicca.timelines.TimelineActivity#buildSinceParams()
	 */
	@Override
	protected final OAuthSigner buildSinceParams() {
		final int itemCount = timelineAdapter.getCount();
		final OAuthSigner request = OAuthSigner.create();
		request.addParameter("q", buildQuery());
		if (TwitterEndpoints.usesApi11()) {
			request.addParameter("count", String.valueOf(pageSize));
			request.addParameter("include_entities", "true");
		} else {
			request.addParameter("rpp", String.valueOf(pageSize));
			request.addParameter("include_entities", "t");
		}
		
		if (prefs.getBoolean("search.send_current_locale", false)) {
			request.addParameter("locale", getString(R.string.LOCALE));
		}
		
		final int searchLanguage = prefs.getInt("search.language", 0);
		if (searchLanguage > 0) {
			final String[] langList = getResources().getStringArray(R.array.SEARCH_LANGUAGE_VALUE);
			request.addParameter("lang", langList[searchLanguage]);
		}
		
		// Uses the first item's id minus one, so a top item of 1000 gives since_id 999; the
		// overlap is removed later by the duplicate filter.
		if (itemCount != 0) {
			final long readId = timelineAdapter.getItemId(0);
			request.addParameter("since_id", String.valueOf(readId - 1L));
		}
		return request;
	}
	
	@Override
	protected final TimelineLoadTask newLoadTask(final OAuthSigner signinRequest, final int query, final int parseType) {
		return new SearchTask(this, signinRequest, query, parseType);
	}

	@Override
	protected final String getTimelineUrlPath() {
		return TwitterEndpoints.searchUrl();
	}
	
	@Override
	public final void onClick(final View view) {
		final int viewId = view.getId();
		// Ignored while refreshTask is set, so a second tap cannot start a search during a running
		// refresh.
		if (viewId == R.id.SearchSendQueryButton && refreshTask == null) {
			searchSubmitted = true;
			final String query = queryText.getText().toString();
			cacheKey = Sha1Util.sha1Hex(query);
			timelineState = createScrollState();
			
			timelineAdapter.setMaxReadId(-1L);
			setTitle(getString(R.string.REAL_TIME_RESULTS_FOR_QUERY)
						.replace("%%query%%", query));
			
			timelineAdapter.clear();
			timelineAdapter.notifyDataSetChanged();
			overlayMenu.setVisibility(View.GONE);
			// Hides the keyboard before loading so the results are visible.
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			loadNewer();
		} else if (viewId == R.id.MenuTrendsButton) {
			// Old plugin buttons are removed first; without this, each opening of the dialog would
			// add another copy of every button.
			pluginContainer.removeAllViews();
			final LinearLayout.LayoutParams params;
			params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			final Intent intent = TwiccaIntent.createPickTrendIntent();
			final ArrayList<AccountInfo> results = TwiccaIntent.queryPluginActivities(getApplicationContext(), intent);
			final int resultSize = results.size();
			if (resultSize > 0) {
				for (int i = 0; i < resultSize; i++) {
					final AccountInfo info = (AccountInfo)results.get(i);
					final RadioButton button = new RadioButton(this);
					button.setBackgroundResource(R.drawable.bg_radio);
					// A plugin with a banner shows it as the button image; otherwise a default
					// search icon is used.
					if (info.banner != null) {
						button.setButtonDrawable(info.banner);
					} else {
						button.setButtonDrawable(R.drawable.button_plugin_search);
					}
					button.setOnClickListener(this);
					button.setOnLongClickListener(this);
					button.setText(info.name);
					button.setLines(1);
					button.setMarqueeRepeatLimit(-1);
					// The AccountInfo tag is how the fallback branch of onClick recognizes a
					// plugin button and finds its component.
					button.setTag(info);
					button.setEllipsize(TextUtils.TruncateAt.END);
					button.setSingleLine();
					pluginContainer.addView(button, params);
				}
				pluginContainer.setVisibility(View.VISIBLE);
			} else {
				pluginContainer.setVisibility(View.GONE);
			}
			
			final String regionName = prefs.getString("trends.region.name", null);
			// The local-trends entry appears only when local trends are enabled and a region name
			// has been saved.
			if (useLocalTrends && regionName != null) {
				localTrendsToggle.setText(getString(R.string.TRENDS_IN_REGION_NAME_)
												.replace("%%region_name%%", regionName));
				localTrendsToggle.setVisibility(View.VISIBLE);
			} else {
				localTrendsToggle.setVisibility(View.GONE);
			}
			
			trendsDialog.show();
		} else if (viewId == R.id.DialogLocalTrends) {
			final Intent intent = new Intent(this, TrendsLocationDialog.class);
			// Request code 3 is shared by every trend source, so onActivityResult treats their
			// results alike.
			startActivityForResult(intent, 3);
			trendsDialog.dismiss();
		} else if (viewId == R.id.DialogTrendsCurrent) {
			final Intent intent = new Intent(this, TrendsCurrentDialog.class);
			startActivityForResult(intent, 3);
			trendsDialog.dismiss();
		} else if (viewId == R.id.DialogTrendsToday) {
			final Intent intent = new Intent(this, TrendsTodayDialog.class);
			startActivityForResult(intent, 3);
			trendsDialog.dismiss();
		} else if (viewId == R.id.DialogTrendsWeek) {
			final Intent intent = new Intent(this, TrendsWeekDialog.class);
			startActivityForResult(intent, 3);
			trendsDialog.dismiss();
		} else if (viewId == R.id.MenuSavedSearchButton) {
			final Intent intent = new Intent(this, SavedSearchDialog.class);
			startActivityForResult(intent, 2);
		} else if (viewId == R.id.SavedSearchToggle) {
			// Does nothing until the saved-search cache has loaded. A non-null tag is the saved
			// search matching the current text, so a tap deletes it (code 5); a null tag saves the
			// current text (code 4).
			if (savedSearches.loaded) {
				final Object tag = view.getTag();
				if (tag != null) {
					final ArrayList<SavedSearch> newDestroyList = new ArrayList<SavedSearch>();
					newDestroyList.add((SavedSearch)tag);
					final Intent destroyIntent = new Intent(this, SavedSearchesDestroyDialog.class);
					destroyIntent.putExtra("jp.r246.twicca.SAVED_SEARCH", newDestroyList);
					startActivityForResult(destroyIntent, 5);
				} else {
					final Intent createIntent = new Intent(this, SavedSearchesCreateDialog.class);
					createIntent.putExtra(Intent.EXTRA_TEXT, queryText.getText().toString());
					startActivityForResult(createIntent, 4);
				}
			}
		} else {
			final Object tag = view.getTag();
			// Compares the exact class, so only plain AccountInfo tags count as plugin buttons;
			// subclasses would not.
			if (tag != null && tag.getClass() == AccountInfo.class) {
				final AccountInfo info = (AccountInfo)tag;
				final Intent intent = TwiccaIntent.createPickTrendIntent();
				// Targets the plugin's activity explicitly by the package and class stored in the
				// plugin info.
				intent.setComponent(new ComponentName(info.location, info.url));
				try {
					startActivityForResult(intent, 3);
				} catch (final ActivityNotFoundException e) {
					final Toast toast = Toast.makeText(this, R.string.TWICCA_PLUGIN_NOT_FOUND, Toast.LENGTH_SHORT);
					toast.show();
				}
				trendsDialog.dismiss();
			}
			// Runs for every view not matched above, including plugin buttons, so the base class
			// still handles shared menu buttons.
			super.onClick(view);
		}
	}

	/**
	 * Drops fetched tweets already in the adapter before handing the rest to the base class. A
	 * retweet is matched by its original tweet's id, so the same tweet is not shown twice when it
	 * arrives once directly and once as a retweet.
	 */
	@Override
	public final void onTimelineLoaded(final int taskCode, final ArrayList tweets, final int loadedTweetCount) {
		updateSavedSearchToggle();
		
		// When web URL mode is on, the query is also opened as a web search, with the query
		// URL-encoded.
		if (isWebUrlEnabled()) {
			openUrl("http://twitter.com/search/" + Uri.encode(queryText.getText().toString()));
		}
		
		final ArrayList<Tweet> filteredTweet = new ArrayList<Tweet>();
		for (final Tweet tweet : (ArrayList<Tweet>) tweets) {
			final long tweetId = tweet.retweetedStatus != null ? tweet.retweetedStatus.tweetId : tweet.tweetId;
			if (timelineAdapter.findById(tweetId) == null && timelineAdapter.findByRetweetedId(tweetId) == null) {
				filteredTweet.add(tweet);
			}
		}
		
		// Passes the unfiltered loadedTweetCount together with the filtered list.
		super.onTimelineLoaded(taskCode, filteredTweet, loadedTweetCount);
	}

	@Override
	protected final boolean isQuickPostEnabled() {
		return false;
	}

	public final void afterTextChanged(final Editable arg0) {
		// Do nothing
	}

	public final void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
		// Do nothing

	}

	/**
	 * Any edit, including setText from code, clears searchSubmitted and disables the toggle.
	 * Callers that set the text programmatically must set searchSubmitted only after setText.
	 */
	public final void onTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
		updateSendQueryButton();
		searchSubmitted = false;
		savedSearchToggle.setEnabled(false);
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		final Intent intent = getIntent();
		// Set before super.onCreate so the keyboard stays hidden when the screen first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onCreate(savedInstanceState);
		
		// Bind button/menu events
		final View menuSavedSearch = findViewById(R.id.MenuSavedSearchButton);
		menuSavedSearch.setOnClickListener(this);
		menuSavedSearch.setOnLongClickListener(this);
		
		final View menuUpdate = findViewById(R.id.MenuStatusUpdateButton);
		menuUpdate.setOnClickListener(this);
		menuUpdate.setOnLongClickListener(this);
		
		final View menuTrends = findViewById(R.id.MenuTrendsButton);
		menuTrends.setOnClickListener(this);
		menuTrends.setOnLongClickListener(this);
		
		queryText = (EditText)findViewById(R.id.SearchQueryText);
		queryText.addTextChangedListener(this);
		queryText.setOnKeyListener(this);
		
		sendQueryButton = (ImageButton)findViewById(R.id.SearchSendQueryButton);
		sendQueryButton.setOnClickListener(this);
		
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LinearLayout trendsLayout = (LinearLayout)inflater.inflate(R.layout.dialog_trends, null);
		
		final RadioButton current = (RadioButton)trendsLayout.findViewById(R.id.DialogTrendsCurrent);
		current.setOnClickListener(this);
		current.setOnLongClickListener(this);
		
		final RadioButton today = (RadioButton)trendsLayout.findViewById(R.id.DialogTrendsToday);
		// The newer API hides the today and week trend options and binds no listeners to them.
		if (TwitterEndpoints.usesApi11()) {
			today.setVisibility(View.GONE);
		} else {
			today.setOnClickListener(this);
			today.setOnLongClickListener(this);
		}
		
		final RadioButton week = (RadioButton)trendsLayout.findViewById(R.id.DialogTrendsWeek);
		if (TwitterEndpoints.usesApi11()) {
			week.setVisibility(View.GONE);
		} else {
			week.setOnClickListener(this);
			week.setOnLongClickListener(this);
		}
		
		localTrendsToggle = (RadioButton)trendsLayout.findViewById(R.id.DialogLocalTrends);
		localTrendsToggle.setOnClickListener(this);
		localTrendsToggle.setOnLongClickListener(this);

		pluginContainer =  (LinearLayout)trendsLayout.findViewById(R.id.PluginContainer);
		builder.setView(trendsLayout);
		trendsDialog = builder.create();
		savedSearches = SavedSearchCache.getInstance();
		currentTrends = TrendsCache.getInstance(TrendsCache.TYPE_CURRENT);
		todayTrends = TrendsCache.getInstance(TrendsCache.TYPE_TODAY);
		weekTrends = TrendsCache.getInstance(TrendsCache.TYPE_WEEK);
		
		// A query passed by intent is prefilled and marked submitted; searchSubmitted is set after
		// setText because setText triggers onTextChanged, which would clear it.
		if (intent.hasExtra(Intent.EXTRA_TEXT)) {
			final String query = intent.getStringExtra(Intent.EXTRA_TEXT);
			
			cacheKey = Sha1Util.sha1Hex(query);
			timelineState = createScrollState();
			
			timelineAdapter.setMaxReadId(-1L);
			setTitle(getString(R.string.REAL_TIME_RESULTS_FOR_QUERY)
						.replace("%%query%%", query));
			
			queryText.setText(query);
			searchSubmitted = true;
		}
		
		updateSendQueryButton();
		
		// Taken last; the click and key handlers that hide the keyboard use it.
		inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	}
	
	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		boolean keyHandled = false;
		
		if (event != null && hasQuery() && refreshTask == null) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
				searchSubmitted = true;
				final String query = queryText.getText().toString();
				
				cacheKey = Sha1Util.sha1Hex(query);
				timelineState = createScrollState();
				
				timelineAdapter.setMaxReadId(-1L);
				setTitle(getString(R.string.REAL_TIME_RESULTS_FOR_QUERY)
							.replace("%%query%%", query));
				
				timelineAdapter.clear();
				timelineAdapter.notifyDataSetChanged();
				overlayMenu.setVisibility(View.GONE);
				
				loadNewer();
				
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				keyHandled = true;
			}
		}
		return keyHandled;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Codes 1, 2 and 3 all start a new search from the returned text; 2 takes the name of a
		// returned saved search. Codes 4 and 5 follow a save or delete and only refresh the
		// toggle.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				final String query = data.getStringExtra(Intent.EXTRA_TEXT);
				
				cacheKey = Sha1Util.sha1Hex(query);
				timelineState = createScrollState();
				
				timelineAdapter.setMaxReadId(-1L);
				setTitle(getString(R.string.REAL_TIME_RESULTS_FOR_QUERY)
							.replace("%%query%%", query));
				
				queryText.setText(query);
				// Clears checked items in the list so selections from the old results do not carry
				// over.
				timelineList.clearChoices();
				timelineList.requestLayout();
				
				timelineAdapter.clear();
				timelineAdapter.notifyDataSetChanged();
				overlayMenu.setVisibility(View.GONE);
				// Set after setText, which clears the flag through onTextChanged, and before
				// loadNewer, which does nothing without it.
				searchSubmitted = true;
				loadNewer();
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				final SavedSearch savedSearch = (SavedSearch)data.getSerializableExtra("jp.r246.twicca.SAVED_SEARCH");
				
				cacheKey = Sha1Util.sha1Hex(savedSearch.name);
				timelineState = createScrollState();
				
				timelineAdapter.setMaxReadId(-1L);
				setTitle(getString(R.string.REAL_TIME_RESULTS_FOR_QUERY)
							.replace("%%query%%", savedSearch.name));
				
				queryText.setText(savedSearch.name);
				timelineList.clearChoices();
				timelineList.requestLayout();
				
				timelineAdapter.clear();
				timelineAdapter.notifyDataSetChanged();
				overlayMenu.setVisibility(View.GONE);
				searchSubmitted = true;
				loadNewer();
			}
			break;
		case 4:
		case 5:
			updateSavedSearchToggle();
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				final String query = data.getStringExtra(Intent.EXTRA_TEXT);
				
				cacheKey = Sha1Util.sha1Hex(query);
				timelineState = createScrollState();
				
				timelineAdapter.setMaxReadId(-1L);
				setTitle(getString(R.string.REAL_TIME_RESULTS_FOR_QUERY)
							.replace("%%query%%", query));
				
				queryText.setText(query);
				timelineList.clearChoices();
				timelineList.requestLayout();
				
				timelineAdapter.clear();
				timelineAdapter.notifyDataSetChanged();
				overlayMenu.setVisibility(View.GONE);
				searchSubmitted = true;
				loadNewer();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	public boolean onLongClick(final View v) {
		boolean keyHandled = false;
		final int viewId = v.getId();
		if (viewId == R.id.MenuSavedSearchButton) {
			savedSearches.clear();
			final Intent intent = new Intent(this, SavedSearchDialog.class);
			startActivityForResult(intent, 2);
			keyHandled = true;
		} else if (viewId == R.id.DialogTrendsCurrent) {
			currentTrends.clear();
			final Intent intent = new Intent(this, TrendsCurrentDialog.class);
			startActivityForResult(intent, 3);
			trendsDialog.dismiss();
			keyHandled = true;
		} else if (viewId == R.id.DialogTrendsToday) {
			todayTrends.clear();
			final Intent intent = new Intent(this, TrendsTodayDialog.class);
			startActivityForResult(intent, 3);
			trendsDialog.dismiss();
			keyHandled = true;
		} else if (viewId == R.id.DialogTrendsWeek) {
			weekTrends.clear();
			final Intent intent = new Intent(this, TrendsWeekDialog.class);
			startActivityForResult(intent, 3);
			trendsDialog.dismiss();
			keyHandled = true;
		} else if (viewId == R.id.MenuTrendsButton) {
			// A long press on the trends button sends an implicit pick-trend intent to any
			// installed handler and shows a toast if none exists.
			final Intent intent = new Intent("jp.r246.twicca.ACTION_PICK_TREND");
			try {
				startActivityForResult(intent, 3);
			} catch (final ActivityNotFoundException e) {
				final Toast toast = Toast.makeText(this, getString(R.string.TWICCA_TRENDING_PLUGIN_NOT_FOUND), Toast.LENGTH_SHORT);
				toast.show();
			}
			keyHandled = true;
		} else if (viewId == R.id.MenuStatusUpdateButton) {
			final String query = queryText.getText().toString();
			// Only a hashtag query with no checked statuses opens the composer; the tag is passed
			// as a suffix, so "#android" gives " #android". Any other case falls through to the
			// base handler.
			if (query.startsWith("#") && getCheckedStatuses().size() == 0) {
				final Intent newStatus = new Intent(this, Send.class);
				newStatus.putExtra("jp.r246.twicca.SUFFIX", " " + query);
				newStatus.setAction(Intent.ACTION_SEND);
				startActivity(newStatus);
				keyHandled = true;
			}
		}
		
		if (!keyHandled) {
			keyHandled = super.onLongClick(v);
		}
		return keyHandled;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		useLocalTrends = prefs.getBoolean("trends.use_local_trends", false);
		excludeRetweets = prefs.getBoolean("search.query.exclude_retweets", false);
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	protected final void forceRefresh() {
		// The three loaders are gated the same way: no text or an unsubmitted edit means no
		// request. The toggle stays disabled until onTimelineLoaded re-enables it.
		if (hasQuery() && searchSubmitted) {
			savedSearchToggle.setEnabled(false);
			super.forceRefresh();
		}
	}
	
	@Override
	protected final void loadNewer() {
		if (hasQuery() && searchSubmitted) {
			savedSearchToggle.setEnabled(false);
			super.loadNewer();
		}
	}
	
	@Override
	protected final void loadOlder() {
		if (hasQuery() && searchSubmitted) {
			savedSearchToggle.setEnabled(false);
			super.loadOlder();
		}
	}
	
	@Override
	public final void reloadTimeline() {
		// Caps the page size at 100 for search requests before the base class reloads.
		if (pageSize > 100) {
			pageSize = 100;
		}
		useLocalTrends = prefs.getBoolean("trends.use_local_trends", false);
		excludeRetweets = prefs.getBoolean("search.query.exclude_retweets", false);
		// Hides all loading and read-more views; a search shows nothing until a query is
		// submitted.
		headerLoading.setVisibility(View.GONE);
		footerLoading.setVisibility(View.GONE);
		readMoreFooter.setVisibility(View.GONE);
		super.reloadTimeline();
	}
	
	/**
	 * Finds the first saved search whose name equals the query text exactly, case-sensitively. Its
	 * presence decides whether the toggle offers remove or save and what tag it carries for
	 * onClick. An unloaded cache always shows save and disables the toggle.
	 */
	private void updateSavedSearchToggle() {
		String checkQuery = queryText.getText().toString();
		if (savedSearches.loaded) {
			SavedSearch foundSearch = null;
			for (int i = 0; i < savedSearches.searches.size(); i++) {
				SavedSearch checkSearch = (SavedSearch)savedSearches.searches.get(i);
				if (checkSearch.name.equals(checkQuery)) {
					foundSearch = (SavedSearch)savedSearches.searches.get(i);
					break;
				}
			}
			
			if (foundSearch == null) {
				savedSearchToggle.setButtonDrawable(
						ThemeAttributes.getThemeResourceId(
								SearchTimeline.this,
								R.attr.buttonAddSavedSearch));
				savedSearchToggle.setText(R.string.SAVE_THIS_SEARCH);
				savedSearchToggle.setTag(null);
			} else {
				savedSearchToggle.setButtonDrawable(
						ThemeAttributes.getThemeResourceId(
								SearchTimeline.this,
								R.attr.buttonRemoveSavedSearch));
				savedSearchToggle.setText(R.string.REMOVE_THIS_SAVED_SEARCH);
				savedSearchToggle.setTag(foundSearch);
			}
			savedSearchToggle.setEnabled(true);
		} else {
			savedSearchToggle.setButtonDrawable(
					ThemeAttributes.getThemeResourceId(
							SearchTimeline.this,
							R.attr.buttonAddSavedSearch));
			savedSearchToggle.setText(R.string.SAVE_THIS_SEARCH);
			savedSearchToggle.setTag(null);
			savedSearchToggle.setEnabled(false);
		}
	}
	
	/**
	 * Appends " -RT" when retweets are excluded, so "android" is sent as "android -RT". Pages are
	 * built from the live text field, not from the query that was submitted.
	 */
	private String buildQuery() {
		final StringBuffer query = new StringBuffer(queryText.getText().toString());
		
		if (excludeRetweets) {
			query.append(" -RT");
		}
		
		return query.toString();
	}
	
	private void updateSendQueryButton() {
		if (hasQuery()) {
			sendQueryButton.setEnabled(true);
		} else {
			sendQueryButton.setEnabled(false);
		}
	}
	
	/**
	 * Any character counts as a query, whitespace included; only empty text is rejected.
	 */
	private boolean hasQuery() {
		return queryText.getText().length() > 0;
	}
}
