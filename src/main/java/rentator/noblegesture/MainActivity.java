/*
 * Shows the app's tabbed screen and routes GCM push messages into the question and answer list
 * adapters. onCreate loads or creates the user ids, builds the four action-bar tabs, registers
 * with GCM and restores the lists. onStart restores the saved location context, registers the
 * message receiver and replays messages stored while the activity was stopped. onStop sets a
 * stored-messages flag, unregisters the receiver and saves the context and lists. Each message is
 * a JSON array whose first object's QuestionOrAnswer field selects the question, answer or
 * answer.thanks path. Static fields hold shared state, and the static helpers depend on
 * main_activity_instance, which onCreate sets.
 */
package rentator.noblegesture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SherlockFragmentActivity {
	
	/**
	 * These keys name the preferences file that holds GCM messages received while the activity is
	 * stopped. onStop writes APPLICATION_STOPPED_GCM_TO_BE_STORED under the DESTROYED key, and
	 * readGCMSavedMessages clears it again.
	 */
	public static String SHARED_PREFS_FILE_GCM_MESSAGES = "SHARED_PREF_FILE_GCM_MESSAGES";
	public static String SHARED_PREFS_STRING_GCM_MESSAGES = "SHARED_PREF_GCM_MESSAGES";
	public static String SHARED_PREFS_STRING_GCM_MESSAGES_DESTROYED = "SHARED_PREF_GCM_DESTROYED";
	public static final String APPLICATION_STOPPED_GCM_TO_BE_STORED = "APP_STOPPED_GCM_START_STORING";
	
	/**
	 * The first back press sets this to true and onResume resets it to false, so only two presses
	 * in a row within one resumed session send the task to the back.
	 */
	public boolean doubleclickedbackbutton = false;
	
	/**
	 * While false, ShowAsToast shows nothing and only ShowAsToastAlways reaches the screen.
	 */
	public static boolean DEBUG_TOASTS = false;
	/**
	 * Restored in onCreate from the default preferences, with 1 when absent, and written back by
	 * updateLocalQuestionId.
	 */
	public static int localQuestionId = 1;
	public static String serverIp = "question-relay.example";
	/**
	 * "NEWUSER" in the preferences marks a first run, and onCreate then replaces it with a random
	 * UUID.
	 */
	public static String localUserId = "";
	/**
	 * Loaded in onCreate with default "NEWUSER", and autoUserId with default "0". Both are
	 * replaced together by updateGeneratedUserId.
	 */
	public static String generatedUserId = "";
	public static String autoUserId = "";
	public static String backGrndColor = "";
	public static DialogHelp pDialogHelp = null;
	
	/**
	 * Assigned at the start of onCreate. updateLocalQuestionId, serializeContext and
	 * deserializeContext read preferences through it, so calling them before onCreate dereferences
	 * null.
	 */
	public static Activity main_activity_instance = null;
	/**
	 * The preferences file and key that hold CurrentContext as a one-element JSON array.
	 */
	private static String SHARED_PREFS_FILE = "MAIN_CONTEXTS_FILE";
	private static String SHARED_PREFS_STRING = "CURRENT_CONTEXT";
	
	/**
	 * The toast is shown only when DEBUG_TOASTS is true, so in normal builds this call is a no-op.
	 */
	public static void ShowAsToast(Activity activity, String s, int length)
	{
		if ( DEBUG_TOASTS )
			Toast.makeText(activity, s, length).show();
	}
	
	/**
	 * Shows the toast regardless of DEBUG_TOASTS.
	 */
	public static void ShowAsToastAlways(Activity activity, String s, int length)
	{
		Toast.makeText(activity, s, length).show();
	}
	
    /**
     * Replays a batch of stored GCM messages. newMessage is a JSON array whose elements are each
     * the string form of a single-message array, the same shape onReceive gets. An empty string
     * fails to parse and is dropped silently. A JSONException on one element drops that element
     * only, and is logged.
     */
    public void replayStoredMessages(String newMessage){
    	
    	// This outer catch covers only parsing of the whole batch. The inner try around each
    	// element lets the loop continue past a bad element.
    	try
    	{
			JSONArray jArrayQuestions = new JSONArray(newMessage);
			for (int indexQuestion = 0 ; indexQuestion < jArrayQuestions.length() ; indexQuestion++)
			{
    			try {
    			// Each element is itself a JSON array held as a string. Only its first object is
    			// read.
    			JSONArray jArray = new JSONArray(jArrayQuestions.getString(indexQuestion));
    			JSONObject json_data = jArray.getJSONObject(0);
    			String questionOrAnswer = json_data.getString("QuestionOrAnswer");
    			// compareTo equal to zero is an exact, case-sensitive match. A type other than the
    			// three handled here is skipped without a log entry.
    			if ( questionOrAnswer.compareTo("question") == 0 )
    			{

    				QuestionForContext q = new QuestionForContext();
    				// Left empty because the question came from the server rather than from a
    				// local counter.
    				q.localQuestionId = "";
    				q.serverAutoQuestionId = json_data.getString("autoQId");
    				q.serverGeneratedQuestionId = json_data.getString("genServerQId");
    				q.question = json_data.getString("question");
    				q.context = json_data.getString("context");
    				q.context_floor = json_data.getString("context_floor");
    				q.context_floor_name = json_data.getString("context_floor_name");
    				q.rating = json_data.getString("rating");
    				q.timeout = Integer.parseInt(json_data.getString("timeout"));
    				SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss");
    				// The timestamp is in seconds and is multiplied to milliseconds. For example,
    				// "1000" becomes 1,000,000 ms, which formats as "01 Jan 00:16:40" in UTC. The
    				// device's default time zone and locale are used.
    				Date date = new Date(Long.parseLong(json_data.getString("timestamp"))*1000);
    				q.timestamp = df.format(date);
    				updateMyListAdapter(q);
    				invalidateMyListAdapterView();
    			}
    			else if ( questionOrAnswer.compareTo("answer") == 0)
    			{
    				AnswersForContext a = new AnswersForContext();
    				// Only serverAutoQuestionId is set, so this object just tells
    				// addItemToChildList which question the answer belongs to.
    				QuestionForContext inpQ = new QuestionForContext();
    				inpQ.serverAutoQuestionId = json_data.getString("serverAutoQuestionId");
    				String autoAnswerId = json_data.getString("autoAnswerId");
    				String answer = json_data.getString("answerInp");
    				SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss");
    				Date date = new Date(Long.parseLong(json_data.getString("timestamp"))*1000);
    				String timestamp = df.format(date);
    				
    				if ( answer.compareTo("") == 0 || autoAnswerId.compareTo("") == 0 )
    				{
    					// ignore this answer : its not valid
    				}
    				else
    				{
    					a.serverAutoAnswerId = autoAnswerId;
    					a.answer = answer;
    					a.context = "";
    					a.context_floor = "";
    					a.context_floor_name = "";
    					// Answers carry no context and no timeout of their own, and they always
    					// get the fixed rating "***".
    					a.rating = "***";
    					a.timeout = 0;
    					a.timestamp = timestamp;
    					updateMyListAdapterMyQuestionAnswers(inpQ, a);
    					invalidateMyListAdapterMyQuestionsView();
    				}
    			}
    			else if ( questionOrAnswer.compareTo("answer.thanks") == 0)
    			{
    				// The element is serialized again into the same one-message array form that
    				// onReceive passes on.
    				tabContentFragmentMyQuestions.postExecuteQuery(jArray.toString());
    			}
    			} catch (JSONException je) {
    				// The failing element is logged under tag "nG", and the remaining elements are
    				// still processed.
    				Log.d("nG","" + je.getMessage());
    			}
			}
    	}
		catch (JSONException e)
		{
			
		}  
    }

	/**
	 * Live GCM messages. It is registered only between onStart and onStop, and while it is
	 * registered the stored-message flag is cleared. The parsing matches replayStoredMessages, but a
	 * single message is handled per broadcast and parse errors are logged.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
 
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The "message" extra holds the JSON array as a string, with the same shape as one
			// element of a stored batch.
			String newMessage = intent.getExtras().getString("message");
	
			try {
				// A parse failure of any field drops the whole message and logs it.
				JSONArray jArray = new JSONArray(newMessage);
				JSONObject json_data = jArray.getJSONObject(0);
				String questionOrAnswer = json_data.getString("QuestionOrAnswer");
				if ( questionOrAnswer.compareTo("question") == 0 )
				{
	
					QuestionForContext q = new QuestionForContext();
					q.localQuestionId = "";
					q.serverAutoQuestionId = json_data.getString("autoQId");
					q.serverGeneratedQuestionId = json_data.getString("genServerQId");
					q.question = json_data.getString("question");
					q.context = json_data.getString("context");
					q.context_floor = json_data.getString("context_floor");
					q.context_floor_name = json_data.getString("context_floor_name");
					q.rating = json_data.getString("rating");
					q.timeout = Integer.parseInt(json_data.getString("timeout"));
					SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss");
					Date date = new Date(Long.parseLong(json_data.getString("timestamp"))*1000);
					q.timestamp = df.format(date);
					updateMyListAdapter(q);
					invalidateMyListAdapterView();
				}
				else if ( questionOrAnswer.compareTo("answer") == 0)
				{
					AnswersForContext a = new AnswersForContext();
					QuestionForContext inpQ = new QuestionForContext();
					inpQ.serverAutoQuestionId = json_data.getString("serverAutoQuestionId");
					String autoAnswerId = json_data.getString("autoAnswerId");
					String answer = json_data.getString("answerInp");
					SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss");
					Date date = new Date(Long.parseLong(json_data.getString("timestamp"))*1000);
					String timestamp = df.format(date);
					
					if ( answer.compareTo("") == 0 || autoAnswerId.compareTo("") == 0 )
					{
						// ignore this answer : its not valid
					}
					else
					{
						a.serverAutoAnswerId = autoAnswerId;
						a.answer = answer;
						a.context = "";
						a.context_floor = "";
						a.context_floor_name = "";
						a.rating = "***";
						a.timeout = 0;
						a.timestamp = timestamp;
						updateMyListAdapterMyQuestionAnswers(inpQ, a);
						invalidateMyListAdapterMyQuestionsView();
					}
				}
				else if ( questionOrAnswer.compareTo("answer.thanks") == 0)
				{
					// The raw broadcast string is passed on unchanged.
					tabContentFragmentMyQuestions.postExecuteQuery(newMessage);
				}
			} catch (JSONException je) {
				Log.d("nG","" + je.getMessage());
			}
		}
	};

	/**
	 * Writes the current static counter to the default preferences with a synchronous commit, so
	 * the next onCreate starts from it.
	 */
	public static void updateLocalQuestionId(){
		
		SharedPreferences sharedPreferencesMainContext = PreferenceManager.getDefaultSharedPreferences(main_activity_instance);
		SharedPreferences.Editor edit = sharedPreferencesMainContext.edit();
		edit.putInt("localQuestionId", localQuestionId);
		edit.commit();
	}
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// A window feature must be requested before content is set, so this call comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);    

		// initialise this activity - for storing the context and displaying toasts etc
		main_activity_instance = this;
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPreferencesMainContext = PreferenceManager.getDefaultSharedPreferences(this);
		// The same default-preferences file is used by updateLocalQuestionId and
		// updateGeneratedUserId.
		localQuestionId = sharedPreferencesMainContext.getInt("localQuestionId", 1);
		localUserId = sharedPreferencesMainContext.getString("localUserId", "NEWUSER");
		generatedUserId = sharedPreferencesMainContext.getString("generatedUserId", "NEWUSER");
		autoUserId = sharedPreferencesMainContext.getString("autoUserId", "0");
		
		// Only the local id is generated here. generatedUserId stays "NEWUSER" until
		// updateGeneratedUserId is called.
		if (localUserId.compareTo("NEWUSER") == 0)
		{
			// Generate a unique user id
			localUserId = UUID.randomUUID().toString();

			SharedPreferences.Editor edit = sharedPreferencesMainContext.edit();
			edit.putString("localUserId", localUserId);
			edit.commit();
		}

		setContentView(R.layout.layout_main_activity);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// The tabs are added in the order Context, Live, My, About, giving indices 0 to 3. onStart
		// selects tabs by these indices, so reordering the calls changes which tab it opens.
		onAddTabContexted(null);
		onAddTabLive(null);
		onAddTabMyQuestions(null);
		onAddTabSettings(null);
		gcmRegistration();
		// The saved lists are restored after the tab fragments exist.
		MyListAdapter.deserializeArray();
		MyListAdapterMyQuestions.deserializeLists();
	}

	/**
	 * Hands messages stored while the activity was stopped to replayStoredMessages, then empties the
	 * store. The flag is cleared first, so new messages go to the now-registered receiver and are
	 * not added to the batch being replayed.
	 */
	public void readGCMSavedMessages()
	{
		// The messages are read before the flag is cleared, so this batch covers everything stored
		// up to that point.
		SharedPreferences prefs = main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE_GCM_MESSAGES, Context.MODE_PRIVATE);
		String storedMessages = prefs.getString(SHARED_PREFS_STRING_GCM_MESSAGES, "");
		
		// clear the flag so that incoming gcm messages are no longer stored
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SHARED_PREFS_STRING_GCM_MESSAGES_DESTROYED, "");
		editor.commit();

		// The replay runs after the receiver was registered in onStart. This lets the adapter
		// refresh calls reach the current fragments.
		replayStoredMessages(storedMessages);
		
		// remove old messages
		editor.putString(SHARED_PREFS_STRING_GCM_MESSAGES, "");
		// Reuses the same editor, so this commit writes an empty store and the cleared flag again.
		editor.commit();
	}
	
	/**
	 * Registers with GCM only when no registration id is stored. Otherwise it caches the existing
	 * id in CommonUtilities.GCMRegistrationID.
	 */
	private void gcmRegistration(){
		GCMRegistrar.checkDevice(main_activity_instance);
		GCMRegistrar.checkManifest(main_activity_instance);
		String regId = "";
		if (GCMRegistrar.isRegistered(main_activity_instance)) {
			regId = GCMRegistrar.getRegistrationId(main_activity_instance);
		}
		if (regId.equals("")) {
			GCMRegistrar.register(main_activity_instance, CommonUtilities.SENDER_ID);
		} else {
			CommonUtilities.GCMRegistrationID = regId;
		}
	}
	
	public void initMyListAdapter(){
		MyListAdapter.initList();
	}
	
	public void invalidateMyListAdapterHistoryView(){

		// Both the fragment and its adapter may still be null, for example before the tab's list
		// is created. In that case nothing is refreshed.
		if ( tabContext != null )
		{
			BaseAdapter baseAdapterOnline = (BaseAdapter)tabContext.getListAdapter();
			if ( baseAdapterOnline != null )
				baseAdapterOnline.notifyDataSetInvalidated();
		}
	}
	
	public void invalidateMyListAdapterMyQuestionsView(){
		if ( tabContentFragmentMyQuestions != null )
		{
			// The My tab uses an expandable adapter that is held directly in its madapter field,
			// not one fetched through getListAdapter.
			BaseExpandableListAdapter baseAdapterOnline = tabContentFragmentMyQuestions.madapter;
			if ( baseAdapterOnline != null )
				baseAdapterOnline.notifyDataSetInvalidated();
		}
	}

	public void invalidateMyListAdapterView(){
		if ( tabContentFragment != null )
		{
			BaseAdapter baseAdapterOnline = (BaseAdapter)tabContentFragment.getListAdapter();
			if ( baseAdapterOnline != null )
			{
				baseAdapterOnline.notifyDataSetInvalidated();
				// Marking the data invalid and then changed makes the Live list redraw from the
				// updated MyListAdapter contents.
				baseAdapterOnline.notifyDataSetChanged();
			}
		}
	}
	/**
	 * These fragment and listener references are replaced every time the matching onAddTab method
	 * runs.
	 */
	public TabContentFragment tabContentFragment = null;
	public TabContentFragmentMyQuestions tabContentFragmentMyQuestions = null;
	public TabContentFragmentContexted tabContext = null;
	public TabContentFragmentSettings tabSettings = null;
	
	public TabListener tabContentFragmentListener = null;
	public TabListener tabContentFragmentMyQuestionsListener = null;
	public TabListener tabContextListener = null;
	public TabListener tabSettingsListener = null;

	public void onAddTabMyQuestions(View view) {
		final ActionBar actionBar = getSupportActionBar();

		// Called with the same label that becomes the tab text, before a new fragment is made for
		// that tab.
		TabListener.clearOldFragment("My");

		tabContentFragmentMyQuestions = new TabContentFragmentMyQuestions(this, "My");
		tabContentFragmentMyQuestionsListener = new TabListener(tabContentFragmentMyQuestions);

		// create new tab
		ActionBar.Tab newtab = actionBar.newTab().setText("My").setTabListener(tabContentFragmentMyQuestionsListener);

		// add tab to the tab layout
		actionBar.addTab(newtab);
	}

	public void onAddTabContexted(View view) {
		final ActionBar actionBar = getSupportActionBar();

		TabListener.clearOldFragment("Context");

		tabContext = new TabContentFragmentContexted(this, "Context");
		tabContextListener = new TabListener(tabContext);

		// create new tab
		ActionBar.Tab newtab = actionBar.newTab().setText("Context").setTabListener(tabContextListener);

		// add tab to the tab layout
		actionBar.addTab(newtab);
	}
	
	public void onAddTabLive(View view) {
		final ActionBar actionBar = getSupportActionBar();

		TabListener.clearOldFragment("Live");

		tabContentFragment = new TabContentFragment(this, "Live");
		tabContentFragmentListener = new TabListener(tabContentFragment);

		// create new tab
		ActionBar.Tab newtab = actionBar.newTab().setText("Live").setTabListener(tabContentFragmentListener).setIcon(R.drawable.social_group);

		// add tab to the tab layout
		actionBar.addTab(newtab);

	}

	public void onAddTabSettings(View view) {
		final ActionBar actionBar = getSupportActionBar();

		TabListener.clearOldFragment("About");

		tabSettings = new TabContentFragmentSettings("About");
		tabSettingsListener = new TabListener(tabSettings);

		// create new tab
		ActionBar.Tab newtab = actionBar.newTab().setText("About").setTabListener(tabSettingsListener);

		// add tab to the tab layout
		actionBar.addTab(newtab);
	}

	public void onRemoveTab(View view) {
		final ActionBar actionBar = getSupportActionBar();
		// Removes the last tab, which with the onCreate order is About.
		actionBar.removeTabAt(actionBar.getTabCount() - 1);
	}

	public void onRemoveAllTabs(View view) {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.removeAllTabs();
	}

	public void onToggleTabs(View view) {
		final ActionBar actionBar = getSupportActionBar();
		// Switching to standard navigation turns the title on. Switching back to tabs turns it
		// off, matching onCreate.
		if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE,
					ActionBar.DISPLAY_SHOW_TITLE);
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// first press only arms the flag, the second one moves the app to the background
		if (doubleclickedbackbutton) {
			moveTaskToBack(true);
		} else {
			doubleclickedbackbutton = true;
		}
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item ids 0 and 2 are the ones matched in onOptionsItemSelected.
	    menu.add(0, 0, 0, R.string.str_exit);
	    menu.add(0, 2, 0, "Close");
	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only a positive button is offered. Dismissing the dialog leaves the app running, and only
	 * the button runs onExitStart.
	 */
	private void exitOptionsDialog() {
	    new AlertDialog.Builder(MainActivity.this)
	            .setTitle(R.string.str_exit)
	            .setMessage(R.string.str_app_exit_message)
	            .setPositiveButton(R.string.str_app_exit_button_no_thanks_exit, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    onExitStart();
	                }
	            })
	            .show();
	}

	private void exitOptionsDialogPartial() {
		// The task goes to the background without calling onExitStart.
		moveTaskToBack(true);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
	    switch (item.getItemId()) {
	    case 0:// exit
	    	exitOptionsDialog();
	    	break;
	    case 1:// reset application
			showAboutDialog();
	        break;
	    case 2:
	    	exitOptionsDialogPartial();
	    	break;
	    }
		// Returns true for every item, including unmatched ids.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Any exception from the GCM cleanup is swallowed, so super.onDestroy always runs.
		try {
			if (GCMRegistrar.isRegistered(main_activity_instance))
				GCMRegistrar.onDestroy(main_activity_instance);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void OnExitComplete(){
		moveTaskToBack(true);
	}

	/**
	 * Each timer is cancelled and set to null so that a later start can create a fresh one.
	 */
	public void stopAllTimers(){
		if (autoUpdate != null)
		{	
			autoUpdate.cancel();
			autoUpdate = null;
		}
		if (MyListAdapter.autoUpdate != null)
		{
			MyListAdapter.autoUpdate.cancel();
			MyListAdapter.autoUpdate = null;
		}
		if (pauseTimer != null) {
			pauseTimer.cancel();
			pauseTimer = null;
		}

	}
	
	public void restartAllTimers(){
		startTimer();
		MyListAdapter.startTimer();
	}
	
	Timer autoUpdate = null;
	TimerTask autoUpdateTask = null;
	
	public void startTimer()
	{
	}

	/**
	 * Selects the first tab whose text starts with tabName. For example, "Li" selects Live at
	 * index 1. If no tab matches, the selection does not change.
	 */
	public void setActiveTab(String tabName)
	{
		final ActionBar actionBar = getSupportActionBar();
		for (int k = 0 ; k < actionBar.getTabCount(); k++)
		{
			ActionBar.Tab t =  actionBar.getTabAt(k);
			if ( t.getText().toString().startsWith( tabName ) )
			{
				actionBar.setSelectedNavigationItem(k);
				break;
			}
		}
	}
	
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onStart()
	{	
		super.onStart();

		deserializeContext();

		// Registering with this broadcast permission limits deliveries to senders that hold
		// C2D_MESSAGE. This must happen before readGCMSavedMessages clears the storing flag.
		registerReceiver(mHandleMessageReceiver,
				new IntentFilter(
						CommonUtilities.DISPLAY_MESSAGE_ACTION),
				Manifest.permission.C2D_MESSAGE, null);

		readGCMSavedMessages();

		final ActionBar actionBar = getSupportActionBar();
		// An empty context name selects tab 0 (Context); any other name selects tab 1 (Live).
		if ( CurrentContext.context_name.compareTo("") == 0 )
		{
			// default
			actionBar.setSelectedNavigationItem(0);
		}
		else
		{
			actionBar.setSelectedNavigationItem(1);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.doubleclickedbackbutton = false;
	} 
	
	@Override
	protected void onStop(){
		super.onStop();

		SharedPreferences prefs = main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE_GCM_MESSAGES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The flag is set before the receiver is unregistered, so the store starts at the moment
		// live delivery stops.
		editor.putString(SHARED_PREFS_STRING_GCM_MESSAGES_DESTROYED, APPLICATION_STOPPED_GCM_TO_BE_STORED);
		editor.commit();

		unregisterReceiver(mHandleMessageReceiver);

		// The context and both list adapters are saved here and reloaded by deserializeContext in
		// onStart and the deserialize calls in onCreate.
		serializeContext();
		MyListAdapter.serializeArray();
		MyListAdapterMyQuestions.serializeArrayQ();
		MyListAdapterMyQuestions.serializeArrayA();

		
	}
	
	/**
	 * Offers a GCM reset. Confirming unregisters the device and immediately registers it again
	 * with the same sender id.
	 */
	private void showAboutDialog() {
		new AlertDialog.Builder(MainActivity.this)
        .setTitle("RESET OPTIONS")
        .setMessage("Please use this only if you are facing issues in message reception. Are you sure you want to reset ?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	GCMRegistrar.unregister(main_activity_instance);
				GCMRegistrar.register(main_activity_instance, CommonUtilities.SENDER_ID);
            }
        })
        .show();
		
	}
	
	public void onExitStart(){

		// Each step has its own try, so a failure in cancelling the task still lets the context
		// query run. A null tabContext is also swallowed here.
		try
		{
			
			if (mRegisterTask!=null) {
				mRegisterTask.cancel(true);
			}
		}
		catch (Exception e)
		{
			
		}
				
		try
		{
			tabContext.executeQueryToContextOut();
		}
		catch (Exception e)
		{
			
		}
	}
	
	Timer pauseTimer  = null;
	
	/**
	 * Starts a one-shot timer only when none is running. After milliSecondsPause, for example 500
	 * ms, it cancels and clears itself on the UI thread, so a non-null pauseTimer means a pause is
	 * in progress.
	 */
	public void startPauseTimer(int milliSecondsPause){
		if ( pauseTimer == null )
		{
			pauseTimer = new Timer();
			pauseTimer.schedule(new TimerTask(){
				public void run(){
					runOnUiThread(new Runnable() {
						public void run(){
							try
							{
								pauseTimer.cancel();
								pauseTimer = null;
							}
							catch (Exception e)
							{
								
							}
						}
					});
				}
			},milliSecondsPause);
		}
	}

	public void updateMyListAdapter(QuestionForContext q)
	{
		// The add helpers delegate straight to the static list adapters. Callers refresh the views
		// afterwards through the invalidate methods.
		MyListAdapter.addItemToList(q);
	}
	
	public void updateMyListAdapterMyQuestion(QuestionForContext q)
	{
		MyListAdapterMyQuestions.addItemToList(q);
	}
	
	public void updateMyListAdapterMyQuestionAnswers(QuestionForContext q, AnswersForContext a)
	{
		MyListAdapterMyQuestions.addItemToChildList(q, a);
	}

	public void updateGeneratedUserId(String gen_id, String auto_id)
	{

		SharedPreferences sharedPreferencesMainContext = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sharedPreferencesMainContext.edit();
		edit.putString("generatedUserId", gen_id);
		edit.putString("autoUserId", auto_id);
		// The static fields are updated before the commit, so they hold the new ids even if the
		// write fails.
		generatedUserId = gen_id;
		autoUserId = auto_id;
		edit.commit();

	}
	
	public static void serializeContext()
	{
		SharedPreferences prefs = main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		try {
			JSONArray jsonList = new JSONArray();
			// Keys are short codes: ca address, cn name, lat and lon coordinates, cf floor, cfn
			// floor name.
			JSONObject j = new JSONObject();
			j.put("ca", CurrentContext.context_address);
			j.put("cn", CurrentContext.context_name);
			j.put("lat", CurrentContext.latitude);
			j.put("lon", CurrentContext.longitude);
			j.put("cf", CurrentContext.floor);
			j.put("cfn", CurrentContext.floor_name);
			jsonList.put(j);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(SHARED_PREFS_STRING, jsonList.toString());
			edit.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void deserializeContext()
	{
		SharedPreferences prefs = main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		String stored_json_list = prefs.getString(SHARED_PREFS_STRING, "");

		// With nothing saved, CurrentContext keeps its current values.
		if (stored_json_list.compareTo("") == 0 )
		{
			// context is not set - assume it is outside
		}
		else
		{
			try
			{
				JSONArray jArray = new JSONArray(stored_json_list);

				JSONObject j = jArray.getJSONObject(0);
				CurrentContext.context_name = j.getString("cn");
				CurrentContext.context_address = j.getString("ca");
				CurrentContext.latitude = j.getString("lat");
				CurrentContext.longitude = j.getString("lon");
				CurrentContext.floor = j.getString("cf");
				CurrentContext.floor_name = j.getString("cfn");
			} catch (JSONException e) {
				e.printStackTrace();
				// initialise it somehow
				CurrentContext.init();
			}
		}
	}
}
