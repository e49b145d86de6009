package rentator.noblegesture;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import relay.RelayServer;

/** Starts the relay and the app as a user would, and resets the app's static lists between tests. */
public abstract class AppTestBase {

	protected RelayServer relay;

	@Before
	public void startRelay() throws Exception {
		relay = RelayServer.start(0);
		MainActivity.serverIp = "localhost:" + relay.port();
		MyListAdapter.removeAllEntries();
		MyListAdapter.maxQuestionLoaded = "0";
		MyListAdapterMyQuestions.removeAllEntries();
		Field history = MyListAdapterHistoryContexts.class.getDeclaredField("historyContextList");
		history.setAccessible(true);
		((ArrayList<?>) history.get(null)).clear();
		CommonUtilities.GCMRegistrationID = "0";
		MainActivity.pDialogHelp = null;
	}

	@After
	public void stopRelay() {
		relay.stop();
	}

	/** Starts MainActivity as the launcher does, then lets the GCM registration reach the app. */
	protected MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (registration != null) {
			deliver(registration);
			waitFor(() -> !CommonUtilities.GCMRegistrationID.equals("0"));
		}
		return activity;
	}

	/** Hands an intent to the app's GCMIntentService as the host does. */
	protected void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, within a bound. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A plain HTTP call to the relay, as another user's device makes it. */
	protected String get(String pathAndQuery) throws Exception {
		InputStream in = new URL("http://localhost:" + relay.port() + pathAndQuery).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}
}
