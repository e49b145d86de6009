/*
 * Runs the "Live" tab: it sends a check-in request with the device's location, cell and user ids
 * to a server, then fills the shared question list from the JSON reply. Pressing refresh calls
 * executeQuery, which builds a GET URL from static fields of CurrentContext, MainActivity and
 * MyListAdapter and starts a DownloadWebPageTask with this fragment as its callback.
 * postExecuteQuery then reads the reply: the first element carries user ids and the rest are
 * questions added through mainActivity. Tapping a row opens an answer dialog, and long-pressing a
 * row offers deletion through a context menu.
 */
package rentator.noblegesture;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabContentFragment extends SherlockListFragment 
implements FragmentTabInterfaceToGetText, 
android.view.View.OnClickListener, AsyncTaskInterface {

		/**
		 * Returned by getText; the no-argument constructor fixes it to "Live".
		 */
		private final String mText;
		/**
		 * Built in each constructor, shown only when a request is actually started, and dismissed
		 * at the end of postExecuteQuery.
		 */
		ProgressDialog progressDialog = null;
		private final MainActivity mainActivity;
		/**
		 * Set in onCreateView and null until the view exists; it shows the context name and floor
		 * name as they were when the view was built.
		 */
		public  TextView contextNameInLive = null;
		
		/**
		 * Needs MainActivity.main_activity_instance to be set first; unlike the two-argument
		 * constructor, it also registers itself as mainActivity.tabContentFragment.
		 */
		public TabContentFragment() {
			mainActivity = (MainActivity) MainActivity.main_activity_instance;
			mText = "Live";

			progressDialog = new ProgressDialog(mainActivity);
			progressDialog.setTitle("In progress...");
			progressDialog.setMessage("please wait while we retrieve data from the server...");

			mainActivity.tabContentFragment = this;
			// A retained fragment keeps its fields, including the dialog and the adapter set in
			// onCreate, across configuration changes.
			this.setRetainInstance(true);
		}
		
		public TabContentFragment(MainActivity mainActivity, String text) {
			mText = text;
			this.mainActivity = mainActivity;

			progressDialog = new ProgressDialog(this.mainActivity);
			progressDialog.setTitle("In progress...");
			progressDialog.setMessage("please wait while we retrieve data from the server...");
			this.setRetainInstance(true);
		}

		/**
		 * Returns silently when latitude or longitude is empty, when no network is connected, or
		 * when mcc, mnc or lac ends up empty. Any exception is caught and reported in a long
		 * toast.
		 */
		public void executeQuery() {
			try {
				
				if (CurrentContext.latitude.compareTo("") != 0 &&
						CurrentContext.longitude.compareTo("") != 0) {
					
					//check if there is internet. no point trying if there isnt
					ConnectivityManager 
					connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();	

					if (networkInfo != null && networkInfo.isConnected()) {
						TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);	
						CellLocation cell = tm.getCellLocation();
						// Only a GSM cell location supplies a LAC; any other type leaves the
						// placeholder values in place.
						GsmCellLocation loc = cell instanceof GsmCellLocation ? (GsmCellLocation)cell : null;

						//placeholder values used when there is no cell location
						String mcc="1", mnc="2", lac="3"; 
						if(loc!=null) {
							String operatorcode = tm.getNetworkOperator();					
							// Once a GSM location is known, a null operator code leaves mcc and
							// mnc empty, so the check below skips the request.
							mcc = ""; mnc = "";
							if (operatorcode != null) {
								// The first three characters are the country code and the rest is
								// the network code, e.g. "12345" gives mcc "123" and mnc "45".
								mcc = operatorcode.substring(0,3);
								mnc = operatorcode.substring(3);
							}
							lac = "" + loc.getLac();
						}

						String networkOperatorName = tm.getNetworkOperatorName();

						String deviceId = tm.getDeviceId();
						String android_id = Settings.Secure.getString(
								mainActivity.getContentResolver(),
								Settings.Secure.ANDROID_ID);


						// nothing loaded yet, so ask for all messages for this location
						if (MyListAdapter.listIsEmpty()) {
							MyListAdapter.maxQuestionLoaded = "0";
						}

						if (mcc.compareTo("") != 0 && mnc.compareTo("") != 0 && lac.compareTo("") != 0){
							//dont cry to get data, if we dont know where we are

							String urlToInvoke = "http://" + MainActivity.serverIp + "/sample/hellon";
							// Parameters are positional, f0 to f18. Most values are Uri-encoded,
							// but the app version, generatedUserId and autoUserId are appended as
							// they are. f16 tells the server the highest question already loaded.
							urlToInvoke = urlToInvoke 
									+ "?V=" +this.getString(R.string.app_version) 
									+ "&f0=0" + "&f1=0" + "&f2=0" 
									+ "&f3=" + Uri.encode(MainActivity.localUserId)
									+ "&f4=" + MainActivity.generatedUserId 
									+ "&f5=" + Uri.encode(deviceId)
									+ "&f6=" + MainActivity.autoUserId
									+ "&f7=" + Uri.encode(android_id)
									+ "&f8=" + Uri.encode(mcc)
									+ "&f9=" + Uri.encode(mnc)
									+ "&f10=" + Uri.encode(lac)
									+ "&f11=" + Uri.encode(networkOperatorName)
									+ "&f12=" + Uri.encode(CurrentContext.latitude)
									+ "&f13=" + Uri.encode(CurrentContext.longitude) 
									+ "&f14=" + Uri.encode(CurrentContext.context_name) 
									+ "&f15=" + Uri.encode(CurrentContext.floor) 
									// floor id, not floor name
									+ "&f16=" + Uri.encode(MyListAdapter.maxQuestionLoaded)
									+ "&f17=" + Uri.encode(CommonUtilities.GCMRegistrationID) 
									+ "&f18=1" ; // this denotes a first hello request. needs response with gen_id and auto_id.
							// This fragment is passed as the task's AsyncTaskInterface, which is
							// how the reply reaches postExecuteQuery.
							DownloadWebPageTask dtask = new DownloadWebPageTask(mainActivity, this);
							dtask.execute(new String[] { urlToInvoke });
							progressDialog.show();
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				MainActivity.ShowAsToastAlways(mainActivity,                   	 
						"Exception when trying to Checkin. Try again." , Toast.LENGTH_LONG);	
			}

			return;                      
		}



		@Override
		public String getText() {
			return mText;
		}

		@Override
		public void onClick(View v) {

			// Dispatches on the view id: the interact button opens the ask dialog, and refresh
			// runs the same check-in as executeQuery. A NullPointerException while showing the
			// dialog is only printed.
			if (v.getId() == R.id.buttonInteract) {
				try {
					FragmentManager fm = mainActivity.getSupportFragmentManager(); 
					DialogAskQuestion dialogForAskQuestion = new DialogAskQuestion(mainActivity);
					dialogForAskQuestion.show(fm, "Interact with the Context"); 
				} catch (NullPointerException n) {
					n.printStackTrace();
				}
			}
			else if (v.getId() == R.id.buttonRefreshLive) {
				executeQuery();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Because the instance is retained, this adapter is created once per fragment, not on
			// every rotation.
			this.setListAdapter(new MyListAdapter(mainActivity,	this) );
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View fragView = inflater.inflate(R.layout.layout_fragment_live, container, false);

			System.out.println(" Create View started ");
			Button bInteract = (Button) fragView.findViewById(R.id.buttonInteract); 
			bInteract.setOnClickListener(this);
			
			Button bRefresh = (Button) fragView.findViewById(R.id.buttonRefreshLive);	
			bRefresh.setOnClickListener(this);

						
			contextNameInLive = (TextView) fragView.findViewById(R.id.textViewContextDetails);	
			contextNameInLive.setText(CurrentContext.context_name + ": "
					+ CurrentContext.floor_name);
			
			ListView lv = (ListView) fragView.findViewById(android.R.id.list);		
			// Makes a long press on a row call onCreateContextMenu.
			registerForContextMenu(lv);
			
			return fragView;
		}


		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			QuestionForContext qInp = 
					(QuestionForContext) l.getAdapter().getItem(position);
			if (qInp != null) {
				try {
					// The row is marked read before the dialog opens, so the redraw below shows
					// the new state.
					qInp.messageRead = true;
					FragmentManager fm = mainActivity.getSupportFragmentManager(); 
					DialogAnswerQuestion dialogForAnswerQuestion = 
							new DialogAnswerQuestion(qInp, mainActivity);
					dialogForAnswerQuestion.show(fm, "Reply to the Post"); 
					
					// need to call this to refresh listview
					mainActivity.invalidateMyListAdapterView();
					
				} catch (NullPointerException n) {
					n.printStackTrace();
				}
			}

			// This toast appears on every click, even when the row has no question.
			MainActivity.ShowAsToast(mainActivity, "You clicked on " + position, Toast.LENGTH_SHORT);
		}


		@Override
		public void postExecuteQuery(String responseString) {
			// An empty reply skips parsing, but the dialog is still dismissed below.
			if (responseString.compareTo("") != 0) {
				try {
					JSONArray jsonArray = new JSONArray(responseString);

					//extract every response object
					JSONObject jsonObject;
					// Element 0 holds ids and elements 1 onward are questions, e.g. an array of
					// three elements yields two questions.
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);

						// the first object carries the user ids, the rest are questions
						if (i == 0) {
							String response;
							//now that gen_id allotted, we are going to be saving this as well
							//so that we can start generating questions as coming from the same user
							String newGenerated = "";
							// Ids are taken only while generatedUserId is still "NEWUSER"; after
							// that, the first element is ignored.
							if (MainActivity.generatedUserId
									.compareTo("NEWUSER") == 0) {
								newGenerated = jsonObject.getString("gen_id");
								response = jsonObject.getString("auto_id");
								mainActivity.updateGeneratedUserId(newGenerated, response);
							}
						}
						else {
							QuestionForContext 
							q = new QuestionForContext();

							q.localQuestionId = "";
							q.serverAutoQuestionId = (jsonObject.get("autoQId").toString());
							q.serverGeneratedQuestionId = (jsonObject.get("genServerQId").toString());
							q.question = jsonObject.get("question").toString();
							q.context = jsonObject.get("context").toString();
							// Floor fields come from the current context, not from the reply.
							q.context_floor = CurrentContext.floor;
							q.context_floor_name = CurrentContext.floor_name;
							q.rating = jsonObject.get("rating").toString();
							// A non-numeric timeout or timestamp throws into the catch below.
							// Questions added before it stay, but the list redraw and the history
							// entry are skipped.
							q.timeout = Integer.parseInt(jsonObject.get("timeout").toString());
							SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss");
							// The timestamp is taken as seconds and converted to milliseconds,
							// e.g. "60" becomes 60000 ms, one minute after the epoch, formatted in
							// the device's time zone.
							Date date = new Date(Long.parseLong(jsonObject.getString("timestamp"))*1000);
							q.timestamp = df.format(date);
							mainActivity.updateMyListAdapter(q);							
						}
					}
					mainActivity.invalidateMyListAdapterView();
				
					// Each reply that parses fully records the current context in the history
					// list.
					HistoryContextData cInp = new HistoryContextData();
					cInp.history_floor = CurrentContext.floor;
					cInp.history_floor_name = CurrentContext.floor_name;
					cInp.history_context_name = CurrentContext.context_name;
					cInp.history_context_address = CurrentContext.context_address;
					cInp.history_latitude = CurrentContext.latitude;
					cInp.history_longitude = CurrentContext.longitude;
					MyListAdapterHistoryContexts.addItemToList(cInp);							
					mainActivity.invalidateMyListAdapterHistoryView();
	
				} catch (Exception e) {
					e.printStackTrace();
					MainActivity.ShowAsToast(mainActivity,                   	 
							"Exception " + e, Toast.LENGTH_SHORT);
				}
			}
			progressDialog.dismiss();
		}

		@Override
		public void postExecuteQueryAnswers(String responseString,
				QuestionForContext notUSed) {
			// This fragment only sends check-ins, so this answer callback does nothing except show
			// a toast.
			MainActivity.ShowAsToast(mainActivity, "Error : should never get called. iinvestigate", Toast.LENGTH_SHORT);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderTitle("Wassup?");
			// Item ids 0 and 1 match the cases handled in onContextItemSelected.
			menu.add(0, 0, 0, "Delete");
			menu.add(0, 1, 0, "Delete All");
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			
			super.onContextItemSelected(item);
	
			// info.position is the list position of the long-pressed row, and removeEntry uses it
			// directly.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			switch(item.getItemId()) {
				case 0:					
					MyListAdapter.removeEntry(info.position);
					break;
				case 1:
					MyListAdapter.removeAllEntries();
					break;
			}
			// The list is redrawn after any selection, and returning true consumes the event.
			mainActivity.invalidateMyListAdapterView();
			return true;
		
		}
	}
