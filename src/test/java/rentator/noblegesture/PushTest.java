/*
 * Tests the push path. The relay queues messages per registration id, and deliverPushes drains
 * this device's queue. Each message goes to GCMIntentService as a RECEIVE intent with a "message"
 * extra, so pushes reach the app only when a test calls for them. Notifications are read back from
 * the NotificationManager shadow as "title|text". The tests cover pushes while running, malformed
 * messages, a push kept while the activity is stopped, and lists and ids rebuilt from shared
 * preferences after a simulated new process.
 */
package rentator.noblegesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

	/**
	 * Set by each test before any helper runs; every helper here reads it.
	 */
	private MainActivity activity;

	/** Hands what the relay pushed to this device to GCMIntentService as the host does. */
	private void deliverPushes() {
		// takePushes empties the queue, so a second call delivers only messages pushed since the
		// first.
		for (String message : relay.takePushes(CommonUtilities.GCMRegistrationID))
			deliverMessage(message);
	}

	private void deliverMessage(String message) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is read; null means nothing has been posted or it was cancelled.
		Notification n = shadowOf(manager).getNotification(0);
		// Title and text are joined with "|" so one string comparison checks both.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private void checkInAndAsk() throws Exception {
		// "other" checks in first so the ask has a second device, device-other, in the context.
		otherChecksIn("other", "Mall", "0");
		checkIn(activity, "Mall", "restaurant", "Default");
		ask(activity, "Where is parking?");
	}

	private String myQuestionId() {
		activity.setActiveTab("My");
		idle();
		// Group 0 is the newest My entry; its relay id is what the helloq and hellow calls pass as
		// f1.
		return ((QuestionForContext) activity.tabContentFragmentMyQuestions.madapter.getItem(0)).serverAutoQuestionId;
	}

	@Test
	public void pushesWhileRunningNotifyAndReachTheLists() throws Exception {
		activity = start();
		checkInAndAsk();
		otherAsks("other", "Mall", "0", "Lift working?");
		// other's ask reaches this device only as a push, so the Live list fills and the
		// "Broadcast(Mall)" notification appears only after delivery.
		deliverPushes();
		waitFor(() -> activity.tabContentFragment.getListAdapter().getCount() == 1);
		waitFor(() -> "nobleGESTURE|Broadcast(Mall) : Lift working?".equals(notificationText()));

		get("/sample/helloq?f0=Basement&f1=" + myQuestionId() + "&f3=other");
		// The helloq call posts "Basement" as an answer to the asked question, so it arrives as a
		// child of My group 0 and a "Reply" notification.
		deliverPushes();
		waitFor(() -> activity.tabContentFragmentMyQuestions.madapter.getChildrenCount(0) == 1);
		waitFor(() -> "nobleGESTURE|Reply : Basement".equals(notificationText()));

		View reply = replyTo(activity, 0);
		((EditText) reply.findViewById(R.id.textMyAnswer)).setText("Yes");
		sendReply(activity, reply);
		// After the reply, My group 0 is that reply. Its id carries the ANSWER_AS_QUESTION_STRING
		// prefix, and stripping it gives the answer id that hellow thanks.
		String answerId = myQuestionId().replace(DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING, "");
		get("/sample/hellow?f0=Thanks&f1=" + answerId + "&f3=other");
		deliverPushes();
		waitFor(() -> ((QuestionForContext) activity.tabContentFragmentMyQuestions.madapter.getItem(0)).localQuestionId
				.equals(DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING_RECEIVED_INP));
	}

	@Test
	public void malformedMessageOrEmptyAnswerIsDropped() throws Exception {
		activity = start();
		checkInAndAsk();
		// An empty array carries no entry, so nothing should change.
		deliverMessage("[]");
		deliverMessage(
				"[{\"QuestionOrAnswer\":\"answer\",\"serverAutoQuestionId\":\"" + myQuestionId()
						+ "\",\"autoAnswerId\":\"5\",\"answerInp\":\"\",\"timestamp\":\"1700000000\"}]");
		// The answer with empty answerInp still posts "Reply : ", but the final assertion shows it
		// adds no child to the group.
		waitFor(() -> notificationText() != null);
		assertEquals("nobleGESTURE|Reply : ", notificationText());
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		deliverMessage("not json");
		// Nothing marks when "not json" has been handled, so settle idles for a while before
		// checking that no notification was posted.
		settle();
		assertEquals(null, notificationText());
		assertEquals(0, MyListAdapterMyQuestions.tabContentFragmentMyQuestions.madapter.getChildrenCount(0));
	}

	@Test
	public void pushWhileStoppedIsReplayedAtTheNextStart() throws Exception {
		ActivityController<MainActivity> controller = startController();
		activity = controller.get();
		checkInAndAsk();
		// Pause and stop come before the push, so the message is expected in the GCM messages
		// preference rather than in the Live list.
		controller.pause().stop();
		otherAsks("other", "Mall", "0", "Lift working?");
		deliverPushes();
		waitFor(() -> activity.getSharedPreferences(MainActivity.SHARED_PREFS_FILE_GCM_MESSAGES, Context.MODE_PRIVATE)
				.getString(MainActivity.SHARED_PREFS_STRING_GCM_MESSAGES, "").contains("Lift working?"));
		assertTrue(MyListAdapter.listIsEmpty());

		// Restart and resume replay the stored message into Live and clear the stored string. The
		// default "x" lets the assertion tell an empty string from a missing key.
		controller.restart().resume();
		assertEquals("Lift working?", ((QuestionForContext) activity.tabContentFragment.getListAdapter().getItem(0)).question);
		assertEquals("", activity.getSharedPreferences(MainActivity.SHARED_PREFS_FILE_GCM_MESSAGES, Context.MODE_PRIVATE)
				.getString(MainActivity.SHARED_PREFS_STRING_GCM_MESSAGES, "x"));
	}

	@Test
	public void stateSurvivesARestart() throws Exception {
		otherAsks("asker", "Mall", "0", "Lift working?");
		ActivityController<MainActivity> controller = startController();
		activity = controller.get();
		checkInAndAsk();
		activity.setActiveTab("My");
		idle();
		get("/sample/helloq?f0=Basement&f1=" + myQuestionId() + "&f3=other");
		activity.tabContentFragmentMyQuestions.getView().findViewById(R.id.buttonRefresh).performClick();
		waitFor(() -> activity.tabContentFragmentMyQuestions.madapter.getChildrenCount(0) == 1);
		// Kept to compare after the simulated restart, since the statics are reset below.
		String generatedUserId = MainActivity.generatedUserId;
		controller.pause().stop().destroy();

		// a new process: the lists and the context are gone from memory
		clearLists();
		// These reset the context, the local question counter and the generated user id, so each
		// later assertion passes only if the value is restored from storage.
		CurrentContext.init();
		MainActivity.localQuestionId = 1;
		MainActivity.generatedUserId = "";
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("Mall", CurrentContext.context_name);
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("Lift working?", ((QuestionForContext) activity.tabContentFragment.getListAdapter().getItem(0)).question);
		activity.setActiveTab("My");
		idle();
		assertEquals("Where is parking?", ((QuestionForContext) activity.tabContentFragmentMyQuestions.madapter.getItem(0)).question);
		assertEquals(1, activity.tabContentFragmentMyQuestions.madapter.getChildrenCount(0));
		assertEquals(1, new MyListAdapterHistoryContexts(activity).getCount());
		// One question was asked, moving the counter from 1 to 2, and the restored value must be 2
		// again.
		assertEquals(2, MainActivity.localQuestionId);
		assertEquals(generatedUserId, MainActivity.generatedUserId);
		assertEquals(generatedUserId, PreferenceManager.getDefaultSharedPreferences(activity).getString("generatedUserId", ""));
	}

	@Test
	public void storedQuestionWithAMissingKeyKeepsTheOnesBefore() throws Exception {
		activity = start();
		// The second stored question has its "7" values changed to "8" and lacks the "ts" key that
		// the first has. The answers preference holds one array per question.
		String question = "\"lq\":\"1\",\"sa\":\"7\",\"sg\":\"7\",\"qq\":\"Where is parking?\",\"c\":\"Mall\",\"cf\":\"0\",\"cfn\":\"Default\",\"ra\":\"\",\"to\":30,\"mr\":false";
		String answer = "{\"sa\":\"9\",\"saq\":\"\",\"aa\":\"Basement\",\"c\":\"\",\"cf\":\"\",\"cfn\":\"\",\"ra\":\"***\",\"to\":0,\"ts\":\"\",\"tsr\":false}";
		activity.getSharedPreferences("MY_CONTEXTS_FILE", Context.MODE_PRIVATE).edit()
				.putString("MY_CONTEXTS_Q", "[{" + question + ",\"ts\":\"\"},{" + question.replace("\"7\"", "\"8\"") + "}]")
				.putString("MY_CONTEXTS_A", "[[" + answer + "],[" + answer + "]]").commit();
		// The in-memory lists are emptied so the new activity builds My only from these
		// preferences. Just the first question and its answer are expected to load.
		clearLists();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setActiveTab("My");
		idle();
		assertEquals(1, activity.tabContentFragmentMyQuestions.madapter.getGroupCount());
		assertEquals(1, activity.tabContentFragmentMyQuestions.madapter.getChildrenCount(0));
	}
}
