package rentator.noblegesture;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import relay.RelayServer;

/** Starts the relay and the app as a user would, and resets the app's static lists between tests. */
public abstract class AppTestBase {

	protected RelayServer relay;

	@Before
	public void startRelay() throws Exception {
		// Each test gets its own relay, so pushes and questions never leak between tests.
		relay = RelayServer.start(0);
		MainActivity.serverIp = "localhost:" + relay.port();
		// Statics outlive a test in the same JVM, so they are reset here to what a fresh process
		// has.
		clearLists();
		MyListAdapter.maxQuestionLoaded = "0";
		// "0" means not registered; startController waits for it to change, and a history check-in
		// is refused while it holds.
		CommonUtilities.GCMRegistrationID = "0";
		MainActivity.pDialogHelp = null;
	}

	/** Empties the app's static lists, as a new process has them. */
	protected static void clearLists() throws Exception {
		MyListAdapter.removeAllEntries();
		MyListAdapterMyQuestions.removeAllEntries();
		// historyContextList is a static field reached by reflection, as no accessor for it is
		// called here.
		Field history = MyListAdapterHistoryContexts.class.getDeclaredField("historyContextList");
		history.setAccessible(true);
		((ArrayList<?>) history.get(null)).clear();
	}

	@After
	public void stopRelay() {
		relay.stop();
	}

	/** Starts MainActivity as the launcher does, then lets the GCM registration reach the app. */
	protected MainActivity start() {
		return startController().get();
	}

	protected ActivityController<MainActivity> startController() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Robolectric records a started service without running it, so the registration is run by
		// hand; with none started the wait is skipped.
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (registration != null) {
			deliver(registration);
			// Tests that check in or receive pushes need the real id, which the relay uses to
			// address this device.
			waitFor(() -> !CommonUtilities.GCMRegistrationID.equals("0"));
		}
		return controller;
	}

	/** Hands an intent to the app's GCMIntentService as the host does. */
	protected void deliver(Intent intent) {
		// Flags 0 and start id 1, as for a first start.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, within a bound. */
	protected void waitFor(BooleanSupplier condition) {
		// A 10-second bound, so a broken flow fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				// Background HTTP work runs on other threads; the sleep lets it finish and post to
				// the looper idled next.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The phone reports a CDMA cell location, as phones on CDMA networks do. */
	protected void onCdmaNetwork(MainActivity activity) {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
	}

	/** Map button, the map page's Android.updateContext, then the sub-context button named floor. */
	protected void checkIn(MainActivity activity, String name, String placeType, String floor) {
		ViewGroup grid = subContexts(activity, name, placeType);
		// Clicks every button whose text equals floor; with no match nothing is clicked and the
		// wait below times out.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((Button) grid.getChildAt(i)).getText().toString().equals(floor))
				grid.getChildAt(i).performClick();
		// The context name is set only once the check-in round trip has answered.
		waitFor(() -> CurrentContext.context_name.equals(name));
		idle();
	}

	/** Opens the map dialog and picks a place on its page; returns the sub-context buttons. */
	protected ViewGroup subContexts(MainActivity activity, String name, String placeType) {
		activity.tabContext.getView().findViewById(R.id.buttonMapsDialog).performClick();
		idle();
		JavaScriptInterface page = (JavaScriptInterface) shadowOf((WebView) dialog(activity).getView()
				.findViewById(R.id.webView1)).getJavascriptInterface("Android");
		// The coordinates carry more digits than the app keeps: "12.971598765" is stored as
		// "12.971598".
		page.updateContext(name, "(12.971598765,77.594562345)", name + " Road", "id-" + name, "ref-" + name, placeType);
		idle();
		// The sub-context dialog is found under the same tag as the map dialog.
		return (ViewGroup) dialog(activity).getView().findViewById(R.id.layoutSubContext);
	}

	/** Live's Interact, the text, Send; waits for the dialog to close. */
	protected void ask(MainActivity activity, String text) {
		View ask = interact(activity);
		((EditText) ask.findViewById(R.id.textQuestion)).setText(text);
		ask.findViewById(R.id.buttonSend).performClick();
		// The dialog closes only after the send completes, so this also waits for the relay.
		waitFor(() -> dialog(activity, "Interact with the Context") == null);
	}

	/** Live's Interact; returns the ask dialog's view. */
	protected View interact(MainActivity activity) {
		activity.setActiveTab("Live");
		idle();
		activity.tabContentFragment.getView().findViewById(R.id.buttonInteract).performClick();
		idle();
		return dialog(activity, "Interact with the Context").getView();
	}

	/** Taps a Live question; returns the reply dialog's view. */
	protected View replyTo(MainActivity activity, int livePosition) {
		activity.setActiveTab("Live");
		idle();
		shadowOf(activity.tabContentFragment.getListView()).performItemClick(livePosition);
		idle();
		return dialog(activity, "Reply to the Post").getView();
	}

	protected void sendReply(MainActivity activity, View reply) {
		reply.findViewById(R.id.buttonSendReply).performClick();
		waitFor(() -> dialog(activity, "Reply to the Post") == null);
	}

	protected DialogFragment dialog(MainActivity activity, String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected DialogFragment dialog(MainActivity activity) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Select the sub Context");
	}

	/** Another user checks into the context from the device "device-" + user. */
	protected void otherChecksIn(String user, String context, String floor) throws Exception {
		get("/sample/hellon?f3=" + user + "&f4=NEWUSER&f14=" + enc(context) + "&f15=" + floor + "&f16=0&f17=device-" + user);
	}

	/** Another user checks into the context and asks; returns the relay's answer to the ask. */
	protected String otherAsks(String user, String context, String floor, String text) throws Exception {
		otherChecksIn(user, context, floor);
		// Checks in first so the relay knows this user's device and context before the ask.
		return get("/sample/hellop?f0=1&f1=" + enc(text) + "&f2=1&f3=" + user + "&f14=" + enc(context) + "&f15=" + floor + "&f16=x");
	}

	protected static String enc(String s) throws Exception {
		// Form encoding, e.g. "Where is the popcorn?" becomes "Where+is+the+popcorn%3F".
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Lets the work in flight end where no state tells that it has. */
	protected void settle() throws InterruptedException {
		// 50 rounds of 10 ms, about half a second.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/** A plain HTTP call to the relay, as another user's device makes it. */
	protected String get(String pathAndQuery) throws Exception {
		InputStream in = new URL("http://localhost:" + relay.port() + pathAndQuery).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// openStream throws on an error status, so a failing relay call fails the test.
		in.transferTo(out);
		return out.toString("UTF-8");
	}
}
