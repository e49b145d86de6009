/*
 * Covers asking, replying, thanking and deleting on the Live and My tabs. Each test checks into
 * Mall alongside a second user, "other", whose device id device-other lets the test read what the
 * relay pushed to it. My is read through its expandable adapter: groups are asked or replied-to
 * posts, and children are answers fetched for them. Rows are built directly with getGroupView and
 * getChildView to read their text and icons. Context-menu deletes call onContextItemSelected with
 * a RoboMenuItem that returns a chosen menu info, so no long-press is simulated.
 */
package rentator.noblegesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest extends AppTestBase {

	private MainActivity activity;

	private MainActivity checkedIn() throws Exception {
		activity = start();
		// "other" checks in before this device so pushes from this device's asks and replies have
		// a receiver.
		otherChecksIn("other", "Mall", "0");
		checkIn(activity, "Mall", "restaurant", "Default");
		return activity;
	}

	private DialogFragment dialog(String tag) {
		return dialog(activity, tag);
	}

	private MyListAdapterMyQuestions my() {
		activity.setActiveTab("My");
		idle();
		return activity.tabContentFragmentMyQuestions.madapter;
	}

	private View group(int position) {
		// No view is passed to reuse, so each call builds a fresh row to read.
		return my().getGroupView(position, false, null, null);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private int icon(ImageView image) {
		// The drawable's source resource id lets tests compare icons against R.drawable constants.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private void refreshMy() throws Exception {
		my();
		activity.tabContentFragmentMyQuestions.getView().findViewById(R.id.buttonRefresh).performClick();
		// A refresh leaves no state to wait on, so settle gives it time to finish.
		settle();
	}

	private static MenuItem menuItem(int id, ContextMenu.ContextMenuInfo info) {
		// onContextItemSelected reads the row from getMenuInfo, so this item returns the info
		// passed in.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void askSendsTheQuestionToTheContextAndKeepsItInMy() throws Exception {
		checkedIn();
		ask(activity, "Which screen shows the late film?");
		assertEquals(1, my().getGroupCount());
		assertEquals("Which screen shows the late film?", text(group(0), R.id.textViewQuestion));
		assertEquals("[0]", text(group(0), R.id.textViewNumberOfResponses));
		// Asking moves the local question counter from 1 to 2 and also stores 2 under
		// "localQuestionId".
		assertEquals(2, MainActivity.localQuestionId);
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("localQuestionId", 0));
		String pushed = relay.takePushes("device-other").get(0);
		assertTrue(pushed.contains("\"question\":\"Which screen shows the late film?\""));
	}

	@Test
	public void askDialogRefusesEmptyTextAndClearsAndCancels() throws Exception {
		activity = start();
		View ask = interact(activity);
		EditText field = (EditText) ask.findViewById(R.id.textQuestion);
		// Before check-in the field shows "Not contexed" and is disabled.
		assertEquals("Not contexed", field.getText().toString());
		assertFalse(field.isEnabled());
		ask.findViewById(R.id.buttonCancel).performClick();
		idle();
		assertEquals(null, dialog("Interact with the Context"));

		checkIn(activity, "Mall", "restaurant", "Default");
		ask = interact(activity);
		field = (EditText) ask.findViewById(R.id.textQuestion);
		field.setText("half a thought");
		ask.findViewById(R.id.buttonClear).performClick();
		assertEquals("", field.getText().toString());
		ask.findViewById(R.id.buttonSend).performClick();
		assertEquals("Text Field Empty", ShadowToast.getTextOfLatestToast());
		// The counter is still 1, so Send with empty text created no question.
		assertEquals(1, MainActivity.localQuestionId);
	}

	@Test
	public void replySendsTheAnswerToTheAskerAndKeepsItInMy() throws Exception {
		otherAsks("other", "Mall", "0", "Is the lift working?");
		checkedIn();
		View reply = replyTo(activity, 0);
		assertEquals("Is the lift working?", text(reply, R.id.textInputQuestion));
		((EditText) reply.findViewById(R.id.textMyAnswer)).setText("Yes");
		sendReply(activity, reply);
		// The My row shows the question, a newline, "Reply: " and the answer text.
		assertEquals("Is the lift working?\nReply: Yes", text(group(0), R.id.textViewQuestion));
		assertTrue(relay.takePushes("device-other").get(0).contains("\"answerInp\":\"Yes\""));

		reply = replyTo(activity, 0);
		((CheckBox) reply.findViewById(R.id.checkBoxSpam)).setChecked(true);
		sendReply(activity, reply);
		assertTrue(relay.takePushes("device-other").get(0).contains("\"answerInp\":\"spam message\""));

		// the dialog as the system makes it again, through its no-argument constructor
		new DialogAnswerQuestion().show(activity.getSupportFragmentManager(), "Reply to the Post");
		idle();
		reply = dialog("Reply to the Post").getView();
		((EditText) reply.findViewById(R.id.textMyAnswer)).setText("No");
		sendReply(activity, reply);
		assertTrue(relay.takePushes("device-other").get(0).contains("\"answerInp\":\"No\""));
	}

	@Test
	public void cdmaPhoneAsksRepliesFetchesAnswersAndThanks() throws Exception {
		otherAsks("other", "Mall", "0", "Is the lift working?");
		checkedIn();
		onCdmaNetwork(activity);
		ask(activity, "Where is parking?");
		assertTrue(relay.takePushes("device-other").get(0).contains("Where is parking?"));
		View reply = replyTo(activity, 0);
		((EditText) reply.findViewById(R.id.textMyAnswer)).setText("Yes");
		sendReply(activity, reply);
		assertTrue(relay.takePushes("device-other").get(0).contains("\"answerInp\":\"Yes\""));
		get("/sample/helloq?f0=Basement&f1=" + ((QuestionForContext) my().getItem(1)).serverAutoQuestionId + "&f3=other");
		refreshMy();
		assertEquals(1, my().getChildrenCount(1));
		my().getChildView(1, 0, false, null, null).findViewById(R.id.buttonThanks).performClick();
		settle();
		// The earlier pushes were taken at the previous takePushes, so the one left is the thanks.
		assertEquals(1, relay.takePushes("device-other").size());
	}

	@Test
	public void replyToAQuestionTheServerDoesNotKnowAddsNothing() throws Exception {
		checkedIn();
		QuestionForContext unknown = new QuestionForContext();
		unknown.serverAutoQuestionId = "999";
		unknown.question = "Lost question";
		// This question is added straight to the Live list, so the relay has no question with id
		// 999. Replying to it must add no My group and push nothing.
		MyListAdapter.addItemToList(unknown);
		View reply = replyTo(activity, 0);
		((EditText) reply.findViewById(R.id.textMyAnswer)).setText("Hello?");
		sendReply(activity, reply);
		assertEquals(0, my().getGroupCount());
		assertTrue(relay.takePushes("device-other").isEmpty());
	}

	@Test
	public void liveMenuDeletesOneOrAll() throws Exception {
		otherAsks("other", "Mall", "0", "One");
		otherAsks("other", "Mall", "0", "Two");
		otherAsks("other", "Mall", "0", "Three");
		checkedIn();
		TabContentFragment live = activity.tabContentFragment;
		// Id 0 deletes only the chosen row. The list loaded at check-in is in ask order, so "Two"
		// moves to 0; id 1 then clears the rest.
		live.onContextItemSelected(menuItem(0, new AdapterView.AdapterContextMenuInfo(null, 0, 0)));
		assertEquals(2, live.getListAdapter().getCount());
		assertEquals("Two", ((QuestionForContext) live.getListAdapter().getItem(0)).question);
		live.onContextItemSelected(menuItem(1, new AdapterView.AdapterContextMenuInfo(null, 0, 0)));
		assertEquals(0, live.getListAdapter().getCount());
	}

	@Test
	public void myRefreshFetchesAnswersOnceAndThanksState() throws Exception {
		otherAsks("other", "Mall", "0", "Is the lift working?");
		checkedIn();
		View reply = replyTo(activity, 0);
		((EditText) reply.findViewById(R.id.textMyAnswer)).setText("Yes");
		sendReply(activity, reply);
		ask(activity, "Where is parking?");
		String questionId = ((QuestionForContext) my().getItem(0)).serverAutoQuestionId;
		get("/sample/helloq?f0=Basement&f1=" + questionId + "&f3=other");
		// My group 1 is the reply; removing "AAQ" from its id gives the answer id that hellow
		// thanks.
		String answerId = ((QuestionForContext) my().getItem(1)).serverAutoQuestionId.replace("AAQ", "");
		get("/sample/hellow?f0=Thanks&f1=" + answerId + "&f3=other");

		refreshMy();
		// A second refresh must not add the same answer again, so the child count stays 1.
		refreshMy();
		assertEquals(1, my().getChildrenCount(0));
		assertEquals("[1]", text(group(0), R.id.textViewNumberOfResponses));
		assertEquals("Basement", text(my().getChildView(0, 0, false, null, null), R.id.textViewAnswers));
		// The thanks sent by "other" turns group 1's thanks-received icon blue.
		assertEquals(R.drawable.rating_good_blue, icon((ImageView) group(1).findViewById(R.id.buttonThanksReceived)));
	}

	@Test
	public void thanksButtonThanksTheAnswerOnce() throws Exception {
		checkedIn();
		ask(activity, "Where is parking?");
		String questionId = ((QuestionForContext) my().getItem(0)).serverAutoQuestionId;
		otherChecksIn("helper", "Mall", "0");
		get("/sample/helloq?f0=Basement&f1=" + questionId + "&f3=helper");
		refreshMy();
		View answer = my().getChildView(0, 0, false, null, null);
		ImageView thumb = (ImageView) answer.findViewById(R.id.buttonThanks);
		assertEquals(R.drawable.rating_good, icon(thumb));
		thumb.performClick();
		// Two taps must push a single answer.thanks message; the icon then shows the blue variant.
		thumb.performClick();
		settle();
		assertEquals(R.drawable.rating_good_blue, icon((ImageView) my().getChildView(0, 0, false, answer, null).findViewById(R.id.buttonThanks)));
		List<String> pushed = relay.takePushes("device-helper");
		assertEquals(1, pushed.size());
		assertTrue(pushed.get(0).contains("\"QuestionOrAnswer\":\"answer.thanks\""));
	}

	@Test
	public void myMenuDeletesAGroupOrAll() throws Exception {
		checkedIn();
		ask(activity, "First");
		ask(activity, "Second");
		TabContentFragmentMyQuestions myTab = activity.tabContentFragmentMyQuestions;
		long group0 = ExpandableListView.getPackedPositionForGroup(0);
		// My lists newest first, so group 0 is "Second"; id 0 deletes that group and id 1 clears
		// all.
		myTab.onContextItemSelected(menuItem(0, new ExpandableListView.ExpandableListContextMenuInfo(null, group0, 0)));
		assertEquals(1, my().getGroupCount());
		assertEquals("First", text(group(0), R.id.textViewQuestion));
		myTab.onContextItemSelected(menuItem(1, new ExpandableListView.ExpandableListContextMenuInfo(null, group0, 0)));
		assertEquals(0, my().getGroupCount());
	}
}
