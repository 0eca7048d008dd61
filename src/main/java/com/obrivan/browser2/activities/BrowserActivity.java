/*
 * Runs the browser screen. onCreate either hands over to onboarding, or builds the layout, opens
 * the first tab and, when that setting is on, applies the account server's proxy. Tabs sit in a
 * list whose order matches the tab strip, and getTabPosition maps an id to a position. currentId
 * names the tab that the URL bar, the progress bar and the menu actions work on. The tab switcher
 * is built on demand by updateTabScreenies, moved by scrollTabSwitcherToTabPosition and torn down
 * by cleanup, while TabSwitcherHelper drives that cycle. Pausing marks the app as left, and
 * resuming then shows the lock screen when a passcode is stored.
 */
package com.obrivan.browser2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obrivan.browser2.R;
import com.obrivan.browser2.activities.helpers.browseractivity.TabSwitcherHelper;
import com.obrivan.browser2.activities.helpers.browseractivity.TabTitleViewOnTouchListener;
import com.obrivan.browser2.customwebview.CustomWebView;
import com.obrivan.browser2.databases.SpaceTokenizer;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.StaticVariables;
import com.obrivan.browser2.utilities.adblock.AdBlock;
import com.obrivan.browser2.utilities.gom.GomRest;
import com.obrivan.browser2.utilities.gom.GomUtil;
import com.obrivan.browser2.utilities.proxy.CustomWebViewProxyUtil;
import com.obrivan.browser2.utilities.rest.RestResultReceiver;
import com.obrivan.browser2.widgets.tabswitcher.TabPreviewFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The browser: a tab is a CustomWebView in the background frame and a title in the tab strip, the
 * title's id being the tab id. A long press on a title opens the tab switcher.
 */
public class BrowserActivity extends FragmentActivity {
	/**
	 * Open tabs in tab-strip order. A tab's index here is its position, as used by switchTabToPsn,
	 * deleteTab and the switcher previews.
	 */
	private final List<CustomWebView> tabs = new ArrayList<CustomWebView>();
	/**
	 * Previews shown in the switcher, built in the same order as tabs, so index i previews
	 * tabs.get(i). The list is empty while the switcher is closed.
	 */
	private final List<TabPreviewFragment> tabPreviews = new ArrayList<TabPreviewFragment>();
	/**
	 * Id of the tab that the URL bar, the progress bar and getCurrentTab work on. It must name a
	 * tab in tabs, or getCurrentTab gets position -1 and throws.
	 */
	private int currentId;
	/**
	 * Last id handed out. Ids start at 1 and are never reused, so a new tab's title view can't
	 * share an id with a closed one.
	 */
	private int lastTabId = 0;
	/**
	 * Position highlighted in the open switcher. TabSwitcherHelper reads it when the finger lifts,
	 * to decide which tab to show.
	 */
	private int selectedTabPsn;

	private SharedPreferences settings;
	private AdBlock adBlock;
	private TabSwitcherHelper tabSwitcherHelper;
	private FrameLayout background;
	private View urlBar;
	private HorizontalScrollView tabScroll;
	private HorizontalScrollView tabSwitcherScrollView;
	private LinearLayout tabLayout;
	private MultiAutoCompleteTextView enterUrl;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("settings", MODE_PRIVATE);
		// Until onboarding is done, the activity only hands over: it finishes and returns before
		// any view or tab exists.
		if (!settings.getBoolean(SharedPrefKeys.IS_JAVELIN_ONBOARDED.toString(), false)) {
			startActivity(new Intent(this, OnboardingActivity.class));
			finish();
			return;
		}
		adBlock = new AdBlock(this);
		setContentView(R.layout.activity_main);
		initLayout();
		// The first tab must exist before initSpiritMode, because its callbacks apply the proxy to
		// getCurrentTab.
		newTab();
		if (settings.getBoolean(SharedPrefKeys.IS_SPIRIT_MODE_ACTIVE.toString(), false)) {
			initSpiritMode();
		}
	}

	private void initLayout() {
		background = (FrameLayout) findViewById(R.id.background);
		urlBar = findViewById(R.id.urlBar);
		tabScroll = (HorizontalScrollView) findViewById(R.id.tabScroll);
		tabLayout = (LinearLayout) findViewById(R.id.tabLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tabSwitcherScrollView = (HorizontalScrollView) findViewById(R.id.tab_switcher_scrollview);
		tabSwitcherHelper = new TabSwitcherHelper(this, findViewById(R.id.tab_switcher),
				findViewById(R.id.tab_switcher_scrim));

		enterUrl = (MultiAutoCompleteTextView) findViewById(R.id.enterUrl);
		enterUrl.setTokenizer(new SpaceTokenizer());
		enterUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the keyboard's Go action and a hardware Enter key load the typed text.
				// Other actions return false, so the default handling runs.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					loadUrl(enterUrl.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.newTab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newTab();
			}
		});
	}

	private void loadUrl(String url) {
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		getCurrentTab().loadUrl(url);
		hideKeyboard();
	}

	/**
	 * Opens an empty tab and makes it current.
	 */
	private void newTab() {
		// Pre-increment gives the first tab id 1. The same id goes to the title view and to the
		// web view, which is how switchTabUi and deleteTab find one from the other.
		int id = ++lastTabId;
		TextView titleView = new TextView(this);
		titleView.setId(id);
		titleView.setText(R.string.new_tab);
		titleView.setTextColor(Color.BLACK);
		titleView.setSingleLine();
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setPadding(20, 0, 20, 0);
		// Bounds must be set for setCompoundDrawables, which draws at the given bounds. Here the
		// cross keeps its intrinsic size, at the right of the title, where getCrossDrawableBounds
		// reads it.
		Drawable cross = getResources().getDrawable(R.drawable.active_cross);
		cross.setBounds(0, 0, cross.getIntrinsicWidth(), cross.getIntrinsicHeight());
		titleView.setCompoundDrawables(null, null, cross, null);
		titleView.setOnTouchListener(new TabTitleViewOnTouchListener(this));
		tabLayout.addView(titleView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		CustomWebView tab = new CustomWebView(this, id, titleView);
		background.addView(tab, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tabs.add(tab);
		// The new tab is last in the list, so this makes it current and shows it.
		switchTabToPsn(tabs.size() - 1);
	}

	/**
	 * Shows the tab's page, marks its title and puts its URL in the URL bar.
	 */
	public void switchTabUi(int id) {
		// Every tab is visited, so exactly the matching one is VISIBLE and the rest GONE. Its
		// title turns white and the others light grey. An id with no tab leaves all pages hidden.
		for (CustomWebView tab : tabs) {
			boolean shown = tab.getId() == id;
			tab.setVisibility(shown ? View.VISIBLE : View.GONE);
			tabLayout.findViewById(tab.getId()).setBackgroundColor(shown ? Color.WHITE : Color.LTGRAY);
			if (shown) {
				enterUrl.setText(tab.getUrl());
			}
		}
	}

	/**
	 * Closing the only tab leaves a new empty tab in its place.
	 */
	public void deleteTab(int id) {
		int position = getTabPosition(id);
		CustomWebView tab = tabs.remove(position);
		background.removeView(tab);
		tabLayout.removeView(tabLayout.findViewById(id));
		tab.destroy();
		// An emptied list gets a fresh tab, which becomes current. Closing a tab that is not
		// current leaves the selection alone.
		if (tabs.isEmpty()) {
			newTab();
		} else if (id == currentId) {
			// The next tab now sits at the removed position, clamped to the end. For ids [1,2,3]
			// with 3 current at position 2, two tabs remain, so min(2, 1) picks position 1, id 2.
			// Closing current 2 instead picks position 1, which is now id 3.
			switchTabToPsn(Math.min(position, tabs.size() - 1));
		}
	}

	public void switchTabToPsn(int position) {
		int id = tabs.get(position).getId();
		switchTabUi(id);
		// currentId is set before onProgressChanged, because that method ignores any other id and
		// reads getCurrentTab. In the other order, the bar would keep the old tab's progress.
		setCurrentId(id);
		onProgressChanged(id, getCurrentTab().getProgress());
	}

	public int getTabPosition(int id) {
		// Linear search by id. Returns -1 when no tab has that id.
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only the current tab moves the progress bar.
	 */
	public void onProgressChanged(int id, int progress) {
		if (id == currentId) {
			progressBar.setProgress(progress);
			// Progress runs from 0 to 100. At 100 the bar turns INVISIBLE, which keeps its layout
			// space, and any lower value shows it again.
			progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(enterUrl.getWindowToken(), 0);
	}

	/**
	 * Puts a preview of every tab in the tab switcher; true once they are there.
	 */
	public boolean updateTabScreenies() {
		// Previews from an earlier opening are removed first, so the list holds only the current
		// tabs.
		cleanup();
		// One transaction each: in one, the fragments would get the freed indexes in reverse
		// and their views would stand in that order.
		for (int position = 0; position < tabs.size(); position++) {
			CustomWebView tab = tabs.get(position);
			// The tab's index is passed as the preview's position, which the click handler and
			// scrollTabSwitcherToTabPosition use to mark the preview and scroll to it.
			TabPreviewFragment preview = new TabPreviewFragment(tab, tab.getUrl(), tab.getTitle(), position);
			tabPreviews.add(preview);
			getSupportFragmentManager().beginTransaction().add(R.id.tab_screenies_container, preview).commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		for (final TabPreviewFragment preview : tabPreviews) {
			// getView is non-null here only because executePendingTransactions above has already
			// created each fragment's view.
			preview.getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap selects the preview and then acts like lifting the finger, so the
					// switcher closes onto that tab.
					scrollTabSwitcherToTabPosition(preview.getPosition(), preview.getPosition());
					tabSwitcherHelper.handleTouchUpEvent();
				}
			});
		}
		// False only when there are no tabs, in which case TabSwitcherHelper does not open the
		// switcher.
		return !tabPreviews.isEmpty();
	}

	/**
	 * Scrolls the switcher to the preview at position and marks the selected one.
	 */
	public void scrollTabSwitcherToTabPosition(int position, int selected) {
		// The scroll target and the marked preview are separate parameters, but both callers shown
		// pass the same value for each.
		selectedTabPsn = selected;
		for (TabPreviewFragment preview : tabPreviews) {
			// Exactly one preview gets a blue border. All others are cleared, including the one
			// selected before.
			preview.setBorderColor(preview.getPosition() == selected ? Color.BLUE : Color.TRANSPARENT);
		}
		// Puts the preview's left edge at the start of the visible area. The position must be
		// within tabPreviews.
		tabSwitcherScrollView.smoothScrollTo(tabPreviews.get(position).getView().getLeft(), 0);
	}

	public int getCurrentSelectTabPsnInTabSwitcher() {
		return selectedTabPsn;
	}

	/**
	 * Frees the previews' bitmaps and removes the previews.
	 */
	public void cleanup() {
		// One transaction removes every preview. executePendingTransactions runs it at once, so
		// the removal has finished before updateTabScreenies adds new ones.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (TabPreviewFragment preview : tabPreviews) {
			preview.cleanup();
			transaction.remove(preview);
		}
		transaction.commit();
		getSupportFragmentManager().executePendingTransactions();
		// The list is cleared only after the fragments are gone, so a closed switcher holds no
		// previews.
		tabPreviews.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> screen;
		// Reading mode acts in place and returns. The other known items each open one screen, and
		// unknown items go to the default handling.
		switch (item.getItemId()) {
		case R.id.eye:
			openReadingMode();
			return true;
		case R.id.enable_adblock:
			screen = EnableAdblockActivity.class;
			break;
		case R.id.enable_full_browser:
			screen = EnableFullBrowserActivity.class;
			break;
		case R.id.go_pro:
			screen = GoJavelinProActivity.class;
			break;
		case R.id.spirit:
			screen = KeepJerkyAliveActivity.class;
			break;
		case R.id.set_lock_btn:
			screen = SetLockscreenActivity.class;
			break;
		case R.id.love_icon:
			screen = CreditsActivity.class;
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(new Intent(this, screen));
		return true;
	}

	/**
	 * Hands the current page's HTML and URL to the reading mode, then opens it.
	 */
	private void openReadingMode() {
		final CustomWebView tab = getCurrentTab();
		// The page's markup is read asynchronously, and the reading screen opens only from the
		// callback, once the HTML is stored.
		tab.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String html) {
				try {
					// The callback gets the result JSON-encoded, as a quoted string with escapes.
					// Wrapping it in brackets makes a one-element array, and optString(0) gives
					// back the plain HTML.
					StaticVariables.readabilityHTML = new JSONArray("[" + html + "]").optString(0);
				} catch (JSONException e) {
					// A result that does not parse leaves an empty string rather than the previous
					// page's HTML.
					StaticVariables.readabilityHTML = "";
				}
				StaticVariables.readabilityURL = tab.getUrl();
				startActivity(new Intent(BrowserActivity.this, ReadingActivity.class));
			}
		});
	}

	/**
	 * Routes the tabs through the proxy that the account server gives; an error removes it.
	 */
	private void initSpiritMode() {
		GomRest.getProxy(this, GomUtil.getGomServerHostIp(this), new RestResultReceiver() {
			@Override
			public void preResultReceived(Object json_obj) {
				// Early results are handled exactly like final ones.
				onResultReceived(json_obj);
			}

			@Override
			public void onResultReceived(Object json_obj) {
				try {
					// A reply without proxy, host or port throws JSONException and goes to
					// onError, which removes the proxy. Otherwise the full reply, not just the
					// proxy part, is stored before the proxy is applied.
					JSONObject proxy = ((JSONObject) json_obj).getJSONObject("proxy");
					settings.edit().putString(SharedPrefKeys.PROXY_JSON_STR.toString(), json_obj.toString()).commit();
					CustomWebViewProxyUtil.setWebViewProxy(getCurrentTab(), proxy.getString("host"), proxy.getInt("port"));
				} catch (JSONException e) {
					onError(e);
				}
			}

			@Override
			public void onError(Exception e) {
				CustomWebViewProxyUtil.removeWebViewProxy(getCurrentTab());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The lock screen needs both conditions: the app was left (set in onPause) and a passcode
		// is stored. With no passcode, leaving the app has no effect here.
		if (settings.getBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), false)
				&& settings.getString(SharedPrefKeys.PASSCODE.toString(), null) != null) {
			startActivity(new Intent(this, LockscreenActivity.class));
		}
	}

	@Override
	protected void onPause() {
		// commit writes the flag synchronously, so it is on disk before the activity finishes
		// pausing.
		settings.edit().putBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), true).commit();
		adBlock.saveCache();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// EasyTracker is told of each start and stop, paired with these lifecycle callbacks.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public TabSwitcherHelper getTabSwitcherHelper() {
		return tabSwitcherHelper;
	}

	public AdBlock getAdBlock() {
		return adBlock;
	}

	public int getCurrentId() {
		return currentId;
	}

	public void setCurrentId(int id) {
		currentId = id;
	}

	public CustomWebView getCurrentTab() {
		return tabs.get(getTabPosition(currentId));
	}

	public TextView getCurrentTitleTabView() {
		// Works because each title view carries its tab's id.
		return (TextView) tabLayout.findViewById(currentId);
	}

	/**
	 * The bounds of the cross as drawn at the right of the titles.
	 */
	public Rect getCrossDrawableBounds() {
		// Index 2 of getCompoundDrawables is the right-hand drawable, the cross set in newTab.
		// Every title's cross has the same intrinsic bounds, so the current title stands for all
		// of them.
		return getCurrentTitleTabView().getCompoundDrawables()[2].getBounds();
	}

	public FrameLayout getBackground() {
		return background;
	}

	public View getUrlBar() {
		return urlBar;
	}

	public HorizontalScrollView getTabScroll() {
		return tabScroll;
	}
}
