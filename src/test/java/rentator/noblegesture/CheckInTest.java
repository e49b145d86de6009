/*
 * Drives check-in under Robolectric against the relay the base class starts. Other users' asks are
 * posted straight to the relay over HTTP before or after the activity starts. A place is then
 * picked through the map page's JavaScript interface and a sub-context button. The tests read the
 * resulting tabs, lists, toasts, dialogs and shared preferences. start() waits for the GCM
 * registration id, so every check-in here runs with a registration id other than "0".
 */
package rentator.noblegesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest extends AppTestBase {

	@Test
	public void pickContextChecksInAndListsItsQuestions() throws Exception {
		// The two asks differ only in floor, 3 and 4. Checking into Screen-2 is expected to list
		// only the first, so the test relies on Screen-2 reaching the relay as floor 3.
		otherAsks("other", "Mall", "3", "Where is the popcorn?");
		otherAsks("elsewhere", "Mall", "4", "Not for screen 2");
		MainActivity activity = start();
		activity.tabContext.getView().findViewById(R.id.buttonMapsDialog).performClick();
		idle();
		WebView web = (WebView) dialog(activity).getView().findViewById(R.id.webView1);
		// The map page is served by the relay itself, so the expected URL is built from
		// relay.port().
		assertEquals("http://localhost:" + relay.port() + "/maps1.html", shadowOf(web).getLastLoadedUrl());
		// The served page must call Android.updateContext, the bridge that subContexts drives
		// directly instead of running the page's script.
		assertTrue(get("/maps1.html").contains("Android.updateContext("));
		JavaScriptInterface page = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
		assertTrue(page.getHeight().matches("\\d+") && page.getWidth().matches("\\d+"));
		// A link to another host must not replace the map page: the last loaded URL is still
		// maps1.html afterwards.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/page");
		assertEquals("http://localhost:" + relay.port() + "/maps1.html", shadowOf(web).getLastLoadedUrl());
		dialog(activity).dismiss();

		assertEquals(11, subContexts(activity, "Mall", "movie_theater").getChildCount()); // box office, nine screens, Default
		// Both dismisses are needed before checkIn opens the map again; each dialog(activity) call
		// looks up one fragment by the shared tag.
		dialog(activity).dismiss();
		dialog(activity).dismiss();
		checkIn(activity, "Mall", "movie_theater", "Screen-2");

		// Navigation index 1 is the tab backed by tabContentFragment, where check-in lands.
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		// The Live header joins the context name and the floor button's text with ": ".
		assertEquals("Mall: Screen-2", activity.tabContentFragment.contextNameInLive.getText().toString());
		ListView live = activity.tabContentFragment.getListView();
		assertEquals(1, live.getAdapter().getCount());
		assertEquals("Where is the popcorn?", ((QuestionForContext) live.getAdapter().getItem(0)).question);
		assertEquals(1, activity.tabContext.getListAdapter().getCount());
		// The latitude was passed as 12.971598765 and is kept as 12.971598. It is cut to six
		// decimals, not rounded, since rounding would give 12.971599.
		assertEquals("12.971598", ((HistoryContextData) activity.tabContext.getListAdapter().getItem(0)).history_latitude);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("generatedUserId", "").matches("U\\d+"));
		TextView help = (TextView) MainActivity.pDialogHelp.getView().findViewById(R.id.textViewCurrentContext);
		assertTrue(help.getText().toString().startsWith("Congratulations"));
	}

	@Test
	public void historyRowChecksInAgainButNotWithoutGcmId() throws Exception {
		MainActivity activity = start();
		checkIn(activity, "Mall", "restaurant", "Default");
		otherAsks("other", "Mall", "0", "Any table free?");
		activity.setActiveTab("Context");
		idle();
		ListView history = activity.tabContext.getListView();
		String registration = CommonUtilities.GCMRegistrationID;
		CommonUtilities.GCMRegistrationID = "0";
		// With the id reset to "0", tapping the history row only shows the failure toast; the real
		// id is put back before the second tap.
		shadowOf(history).performItemClick(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GCM registration failed"));

		CommonUtilities.GCMRegistrationID = registration;
		shadowOf(history).performItemClick(0);
		// Re-check-in goes through the relay off the UI thread, so the test polls the tab index
		// instead of asserting at once.
		waitFor(() -> activity.getSupportActionBar().getSelectedNavigationIndex() == 1);
		// The question asked after the first check-in shows up when checking in again from
		// history.
		assertEquals("Any table free?", ((QuestionForContext) activity.tabContentFragment.getListAdapter().getItem(0)).question);
	}

	@Test
	public void liveRefreshFetchesNewerQuestions() throws Exception {
		MainActivity activity = start();
		otherAsks("other", "Mall", "0", "First");
		checkIn(activity, "Mall", "restaurant", "Default");
		otherAsks("other", "Mall", "0", "Second");
		// "First" was asked before check-in and "Second" after; refresh must fetch the newer one
		// and put it at position 0.
		activity.tabContentFragment.getView().findViewById(R.id.buttonRefreshLive).performClick();
		waitFor(() -> activity.tabContentFragment.getListAdapter().getCount() == 2);
		assertEquals("Second", ((QuestionForContext) activity.tabContentFragment.getListAdapter().getItem(0)).question);

		// With the relay gone the refresh request fails. The progress dialog must still close, or
		// waitFor throws after its ten-second bound.
		relay.stop();
		activity.tabContentFragment.getView().findViewById(R.id.buttonRefreshLive).performClick();
		waitFor(() -> !activity.tabContentFragment.progressDialog.isShowing());
	}

	@Test
	public void cdmaPhoneChecksInRefreshesAndChecksInAgain() throws Exception {
		MainActivity activity = start();
		// The CDMA cell location is set before check-in so that every later request runs with it.
		onCdmaNetwork(activity);
		checkIn(activity, "Mall", "restaurant", "Default");
		otherAsks("other", "Mall", "0", "Second");
		activity.tabContentFragment.getView().findViewById(R.id.buttonRefreshLive).performClick();
		waitFor(() -> activity.tabContentFragment.getListAdapter().getCount() == 1);
		// Clearing the current context means the final wait only passes if the history row checks
		// in again.
		CurrentContext.init();
		activity.setActiveTab("Context");
		idle();
		shadowOf(activity.tabContext.getListView()).performItemClick(0);
		waitFor(() -> CurrentContext.context_name.equals("Mall"));
	}

	@Test
	public void subContextDialogMadeAgainBySystemStillChecksIn() {
		MainActivity activity = start();
		subContexts(activity, "Mall", "restaurant");
		dialog(activity).dismiss();
		// The dialog is made through its no-argument constructor, as the system does when it
		// recreates fragments. The first sub-context button must still check in.
		new DialogSubContext().show(activity.getSupportFragmentManager(), "Select the sub Context");
		idle();
		((ViewGroup) dialog(activity).getView().findViewById(R.id.layoutSubContext)).getChildAt(0).performClick();
		waitFor(() -> CurrentContext.context_name.equals("Mall"));
	}

	@Test
	public void exitLeavesTheContextAndCloseAndBackHideTheApp() throws Exception {
		MainActivity activity = start();
		checkIn(activity, "Mall", "restaurant", "Default");
		// Menu item 0 opens a confirm dialog; button1 is its positive button.
		shadowOf(activity).clickMenuItem(0);
		idle();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
				.clickOn(android.R.id.button1);
		waitFor(() -> shadowOf(activity).isTaskMovedToBack());
		assertEquals(": ", activity.tabContentFragment.contextNameInLive.getText().toString());
		// takePushes is called here to empty this device's queue, so the later isEmpty sees only
		// what the "Anyone?" ask pushed.
		relay.takePushes(CommonUtilities.GCMRegistrationID);
		otherAsks("other", "Mall", "0", "Anyone?");
		assertTrue(relay.takePushes(CommonUtilities.GCMRegistrationID).isEmpty());
	}

	@Test
	public void closeAndSecondBackSendTheAppToTheBackground() {
		MainActivity activity = start();
		// Menu item 2 moves the task back at once, while Back needs two presses: the first one
		// alone leaves the app in front.
		shadowOf(activity).clickMenuItem(2);
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		activity = start();
		activity.onBackPressed();
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void mapPageCentresOnTheLastVisitedContext() {
		MainActivity activity = start();
		// The same page object is read before and after check-in, so getLat and getLong return the
		// current last-visited context on each call. Before check-in they return the start
		// defaults.
		JavaScriptInterface page = new JavaScriptInterface(activity, null);
		assertEquals("12.9795", page.getLat());
		assertEquals("77.5908", page.getLong());
		checkIn(activity, "Mall", "restaurant", "Default");
		assertEquals("12.971598", page.getLat());
		assertEquals("77.594562", page.getLong());
	}

	@Test
	public void noNetworkOrNoServerAnswerLeavesTheUserOut() throws Exception {
		MainActivity activity = start();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the map button only toasts, and no sub-context dialog is created.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.tabContext.getView().findViewById(R.id.buttonMapsDialog).performClick();
		assertEquals("No Data Connection or Wifi", ShadowToast.getTextOfLatestToast());
		assertEquals(null, dialog(activity));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the network restored but the relay stopped, the sub-context click fails. The
		// context name stays empty, the tab stays at 0 and no history row is added.
		relay.stop();
		ViewGroup grid = subContexts(activity, "Mall", "restaurant");
		grid.getChildAt(0).performClick();
		waitFor(() -> !((android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).isShowing());
		assertEquals("", CurrentContext.context_name);
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(MyListAdapterHistoryContexts.adapterIsEmpty());
	}
}
