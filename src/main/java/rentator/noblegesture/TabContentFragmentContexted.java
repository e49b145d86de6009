/*
 * A list fragment that keeps a history of past contexts (places with a name, address, coordinates
 * and floor) and lets the user check into one or leave the current one. Checking in reads the
 * selection from the static CurrentContextSelected fields, adds user, device and cell identifiers,
 * builds a GET URL for the hellon endpoint and passes it to a DownloadWebPageTask. The response
 * string handled by postExecuteQuery is a JSON array: metadata first, then questions. These fill
 * the question list, get copied from the selection into CurrentContext, are recorded in the
 * history list, and the Live tab is opened. Leaving sends the same endpoint fixed values and ends
 * in postExecuteQueryAnswers, which closes the context in the activity.
 */
package rentator.noblegesture;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v4.app.FragmentManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabContentFragmentContexted extends SherlockListFragment 
	implements View.OnClickListener, AsyncTaskInterface, FragmentTabInterfaceToGetText {

	/**
	 * Returned by getText as the tab label; the no-argument constructor always sets it to
	 * "Context".
	 */
	private final String mText;
	public static String location_url = "";
	Button bContext = null;
	MyListAdapterHistoryContexts listAdapterHistory = null;
	/**
	 * Each query method replaces this, so it only holds the most recent dialog; every ending path
	 * of those methods and of both post callbacks dismisses it.
	 */
	ProgressDialog progressDialog = null;
	Button bSlidingDrawer = null; 
	Button bMapsDialog = null;
	private final MainActivity mainActivity;
	
	/**
	 * Takes the activity from the static MainActivity.main_activity_instance and registers itself
	 * as mainActivity.tabContext, the callback target later handed to DownloadWebPageTask. Both
	 * context holders are reset, so a new fragment starts with nothing selected.
	 */
	public TabContentFragmentContexted()
	{
		mainActivity = (MainActivity) MainActivity.main_activity_instance; 
		mText = "Context";
		CurrentContext.init();
		CurrentContextSelected.init();
		mainActivity.tabContext = this;
	}
	
	/**
	 * Unlike the no-argument constructor, this one does not set mainActivity.tabContext.
	 */
	public TabContentFragmentContexted(MainActivity mainActivity, String text)
	{
		this.mainActivity = mainActivity; 
		mText = text;
		CurrentContext.init();
		CurrentContextSelected.init();
	}

    public void executeQuery()
    {
    	if(CommonUtilities.GCMRegistrationID.compareTo("0") == 0) {//GCM registration is failed
    		MainActivity.ShowAsToastAlways(getActivity(), "GCM registration failed. Try restarting" + 
			" the APP after enabling data network connection", 
				Toast.LENGTH_SHORT);
    	} else {
	    // The dialog is built before the selection check but shown only once a context is
	    // selected, so a missing selection just gives a toast.
	    progressDialog = new ProgressDialog(getActivity());
    	progressDialog.setTitle("In progress...");
    	progressDialog.setMessage("Please wait while we try to context you into the location...\n\n" +
    			"Ability to connect to people at a specific location and context is a " +
    			"powerful tool and over time you will find more and more " +
    			"ways of using this connection. It just grows");
    	try {
    		// An empty latitude or longitude means no context has been picked, either from the
    		// maps dialog or from the history list.
    		if(CurrentContextSelected.latitude.compareTo("") == 0 || 
    				CurrentContextSelected.longitude.compareTo("") == 0) {
    			MainActivity.ShowAsToastAlways(getActivity(), 
        				"Please select Context", Toast.LENGTH_SHORT);
    		} else {
	    		progressDialog.show();
		    	ConnectivityManager connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				
				if (networkInfo != null && networkInfo.isConnected()) {
					String mcc = "";
					String mnc = "";
					String lac = "";
					TelephonyManager tm = (TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
					CellLocation cell = tm.getCellLocation();
					// Only a GSM cell location gives a location area code; for any other type or
					// no cell, the fixed codes "1", "2" and "3" are sent.
					GsmCellLocation loc = cell instanceof GsmCellLocation ? (GsmCellLocation)cell : null;
				    
					if(loc == null) {
						mcc = "1";
						mnc = "2";
						lac = "3";
					} else {
						String operatorcode = tm.getNetworkOperator();
						
						if(operatorcode != null){
							// The network operator string is MCC followed by MNC, so "310260"
							// gives mcc "310" and mnc "260".
							mcc = operatorcode.substring(0, 3);
							mnc = operatorcode.substring(3);
						}
						lac = ""+loc.getLac();
					}
					String simOperatorName   = tm.getNetworkOperatorName();
		            String deviceId          = tm.getDeviceId();
					String android_id = Secure.getString(getActivity().getContentResolver(),
                            Secure.ANDROID_ID);
					// With no questions loaded, the highest loaded question id is reset to "0" and
					// sent as f16.
					if(MyListAdapter.listIsEmpty()){
						MyListAdapter.maxQuestionLoaded = "0";  
					}
				// Building URL for hellon
				if(mcc.compareTo("") != 0 && mnc.compareTo("") != 0 && lac.compareTo("") != 0) {
						// Values that can hold arbitrary text are passed through Uri.encode;
						// generatedUserId and autoUserId are appended as they are. If the operator
						// code is null, mcc and mnc stay empty, the check above fails and the
						// dialog is dismissed without a request.
						String query = "http://"+MainActivity.serverIp+"/sample/hellon?" +
						"V="+getString(R.string.app_version)+"&" +
						"f0=0&" +
						"f1=0&" +
						"f2=0&" +
						"f3="+Uri.encode(MainActivity.localUserId)+"&" +
						"f4="+MainActivity.generatedUserId+"&" +
						"f5="+Uri.encode(deviceId)+"&"+
						"f6="+MainActivity.autoUserId+"&"+
						"f7="+Uri.encode(android_id)+"&"+
						"f8="+Uri.encode(mcc)+"&" +
						"f9="+Uri.encode(mnc)+"&" +
						"f10="+Uri.encode(lac)+"&" +
	    				"f11="+Uri.encode(simOperatorName)+"&" +
						"f12="+Uri.encode(CurrentContextSelected.latitude)+"&" +
						"f13="+Uri.encode(CurrentContextSelected.longitude)+"&" +
						"f14="+Uri.encode(CurrentContextSelected.context_name)+"&" +
						"f15="+Uri.encode(CurrentContextSelected.floor)+"&" +
						"f16="+Uri.encode(MyListAdapter.maxQuestionLoaded)+"&" + 
						"f17="+Uri.encode(CommonUtilities.GCMRegistrationID)+"&" +
						"f18="+0;
						// CurrentContext is cleared before the request and refilled only by a
						// successful postExecuteQuery, so a failed check-in leaves no current
						// context.
						CurrentContext.init();
						DownloadWebPageTask task = new DownloadWebPageTask(mainActivity, mainActivity.tabContext);
						task.execute(new String[] {query});
				} else
					progressDialog.dismiss();
				
				} else {
					MainActivity.ShowAsToastAlways(mainActivity, "No Data Connection or "+ 
						"Wifi", Toast.LENGTH_LONG);
					progressDialog.dismiss();
				}
    		}
    	} catch (Exception e) {
			// Any exception while reading telephony data or building the URL ends here: the user
			// is told to retry and the dialog is closed.
			e.printStackTrace();
			MainActivity.ShowAsToastAlways(mainActivity, "Exception when trying to Checkin." +
				" Try again.", Toast.LENGTH_LONG);
			progressDialog.dismiss();
		}
    	}
    }
    
    /**
     * Requests leaving the current context. It uses the same endpoint and field layout as
     * executeQuery, but with fixed device and location values, f11 "O", f14 "none" and the
     * selected context_reference in f18. The task is constructed with an extra true argument.
     */
    public void executeQueryToContextOut()
    {
    	progressDialog = new ProgressDialog(getActivity());
    	progressDialog.setTitle("Please wait while exiting..");
    	progressDialog.setMessage("please wait while we try to context OUT!!!!");
    	try {
    		progressDialog.show();
	    	ConnectivityManager connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			
			if (networkInfo != null && networkInfo.isConnected()) {
				String mcc,mnc,lac;
				mcc = "1";
				mnc = "2";
				lac = "3";
				String android_id = Secure.getString(getActivity().getContentResolver(),
                        Secure.ANDROID_ID);
			// Building URL for hellon
			if(mcc != "" && mnc != "" && lac != "") {
					String query = "http://"+MainActivity.serverIp+"/sample/hellon?" +
					"V="+getString(R.string.app_version)+"&" +
					"f0=0&" +
					"f1=0&" +
					"f2=0&" +
					"f3="+Uri.encode(MainActivity.localUserId)+"&" +
					"f4="+MainActivity.generatedUserId+"&" +
					"f5="+Uri.encode("0")+"&"+
					"f6="+MainActivity.autoUserId+"&"+
					"f7="+Uri.encode(android_id)+"&"+
					"f8="+Uri.encode(mcc)+"&" +
					"f9="+Uri.encode(mnc)+"&" +
					"f10="+Uri.encode(lac)+"&" +
    				"f11="+Uri.encode("O")+"&" +
					"f12="+Uri.encode("0")+"&" +
					"f13="+Uri.encode("0")+"&" +
					"f14="+Uri.encode("none")+"&" +
					"f15="+Uri.encode("0")+"&" +
					"f16="+Uri.encode("0")+"&" + 
					"f17="+Uri.encode(CommonUtilities.GCMRegistrationID)+ "&" +
					"f18="+Uri.encode(CurrentContextSelected.context_reference);
					// The current context is cleared as soon as the exit request is sent, before
					// any reply.
					CurrentContext.init();
					DownloadWebPageTask task = new DownloadWebPageTask(mainActivity, mainActivity.tabContext, true);
					task.execute(new String[] {query});
			}
			} else {
				MainActivity.ShowAsToastAlways(mainActivity, "No Data Connection or "+ 
					"Wifi", Toast.LENGTH_LONG);
				progressDialog.dismiss();
				// Without a network, or after an exception, the exit still finishes locally by
				// calling the answers callback directly with an empty response.
				postExecuteQueryAnswers("", null);
			}
		} catch (Exception e) {
			e.printStackTrace();			
			progressDialog.dismiss();
			postExecuteQueryAnswers("", null);
		}
    }
	
	@Override
	public String getText() {
		return mText;
	}

	@Override
	public void onClick(View v) {
		if(v == null) {
			// Check-in: a null view runs the query for the selected context
			executeQuery();
		} 
		else if(v.getId() == R.id.buttonMapsDialog) {
			// The maps dialog is opened only with an active connection, since picking a
			// sub-context is done from it.
			ConnectivityManager connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			
			if (networkInfo != null && networkInfo.isConnected()) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				new DialogMapsContext((MainActivity) MainActivity.main_activity_instance).
					show(fm, "Select the sub Context");
			} else {
				MainActivity.ShowAsToastAlways(mainActivity, "No Data Connection or "+ 
					"Wifi", Toast.LENGTH_LONG);
			}
		}
		else if(v.getId() == R.id.buttonHelp) {
			launchHelpDialog(); 
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // These branches only show toasts for keyboard and orientation changes; no layout or state
	    // is changed.
	    if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
	    	   MainActivity.ShowAsToast(MainActivity.main_activity_instance,
	    			   "Key Board Hidden no", Toast.LENGTH_SHORT);
	    }
	    else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
	    	   MainActivity.ShowAsToast(MainActivity.main_activity_instance,
	    			   "Key Board Hidden Yes", Toast.LENGTH_SHORT);
	    }
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	   MainActivity.ShowAsToast(MainActivity.main_activity_instance,
	    			   "Landscape", Toast.LENGTH_SHORT);
	    }
	    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	    {
	    	   MainActivity.ShowAsToast(MainActivity.main_activity_instance,
	    			   "Portrait", Toast.LENGTH_SHORT);
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The history adapter is created here so it already exists when onCreateView refreshes the
		// history view.
		listAdapterHistory = new MyListAdapterHistoryContexts(getActivity());
		setListAdapter(listAdapterHistory);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceBundle)
	{
		View fragView = inflater.inflate(R.layout.layout_fragment_historyofcontext_list,
				container, false);
		System.out.println(" Create View started ");
		
		bMapsDialog = (Button) fragView.findViewById(R.id.buttonMapsDialog);
		bMapsDialog.setOnClickListener(this);
		
		Button bHelpDialog = (Button) fragView.findViewById(R.id.buttonHelp);
		bHelpDialog.setOnClickListener(this);

		// Refresh the contexts history; show help when it is empty
		mainActivity.invalidateMyListAdapterHistoryView();
		if(MyListAdapterHistoryContexts.adapterIsEmpty()) {
			launchHelpDialog();
		}
		
		return fragView;
	}
		
	public void launchHelpDialog() {
		try {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		new DialogHelp((MainActivity) MainActivity.main_activity_instance).show(fm, "Illustration");
		} catch(OutOfMemoryError e) {
			MainActivity.ShowAsToastAlways(mainActivity, "Please try again in 2 seconds. Not much memory available.", Toast.LENGTH_LONG);
		} 
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
    	// Tapping a history entry copies it into the selection and checks in again through
    	// onClick(null), which runs executeQuery. A null field in the entry is caught and only
    	// printed. The position toast appears whether or not the check-in started.
    	HistoryContextData qInp = (HistoryContextData)l.getAdapter().getItem(position);
    	if(qInp != null) {
    		try {
    			CurrentContextSelected.context_name = qInp.history_context_name;
    			CurrentContextSelected.context_address = qInp.history_context_address;
    	    	CurrentContextSelected.latitude = qInp.history_latitude;
    	    	CurrentContextSelected.longitude = qInp.history_longitude;
    	    	CurrentContextSelected.floor = qInp.history_floor;
    	    	CurrentContextSelected.floor_name = qInp.history_floor_name;
    	    		onClick(null);      
    			}catch(NullPointerException n) {
    				n.printStackTrace();
    			}
    	}
    	MainActivity.ShowAsToast(getActivity(), "You clicked on " + position, Toast.LENGTH_SHORT);
    }
    
	@Override
	public void postExecuteQuery(String responseString) {
		// An empty response is treated as a network failure: the dialog closes, no list or context
		// changes, and the tab stays as it is.
		if(responseString.compareTo("") == 0) {
			MainActivity.ShowAsToast(getActivity(),
					"responseString is empty -- check network",
					Toast.LENGTH_SHORT);
			progressDialog.dismiss();
		} else {
		try {
			// Called before any question from this response is added to the list.
			mainActivity.initMyListAdapter();
			
			JSONArray jsonArray = new JSONArray(responseString);
			for(int i = 0; i < jsonArray.length(); i++)	{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Only element 0 carries metadata. Its gen_id and auto_id are stored only while
				// the user is still "NEWUSER"; every later element is one question.
				if(i == 0) { // VERY FIRST JSON OBJECT -- meta-data 
					if(MainActivity.generatedUserId.compareTo("NEWUSER") == 0) {
						mainActivity.updateGeneratedUserId(jsonObject.getString("gen_id"), jsonObject.getString("auto_id"));
					}
				} else {
					QuestionForContext q = new QuestionForContext();
					q.localQuestionId = "";
					q.serverAutoQuestionId = jsonObject.get("autoQId").toString();
					q.serverGeneratedQuestionId = jsonObject.get("genServerQId").toString() ;
					q.question = jsonObject.get("question").toString();
					q.context = jsonObject.get("context").toString();
	    	    	// The floor comes from the current selection, not from the response, so all
	    	    	// questions in one reply share the checked-in floor.
	    	    	q.context_floor = CurrentContextSelected.floor;
	    	    	q.context_floor_name = CurrentContextSelected.floor_name;
					q.rating = jsonObject.get("rating").toString();
					// A non-numeric timeout or timestamp throws here. The catch below then skips
					// the remaining questions, the context copy and the history entry, but the
					// dialog still closes and the Live tab still opens.
					q.timeout = Integer.parseInt(jsonObject.get("timeout").toString());
					SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss");
					// The server time is in seconds and Date needs milliseconds. For example,
					// "1000" becomes 1,000,000 ms, 16 min 40 s after the epoch, shown as day,
					// month and time in the device time zone.
					Date date = new Date(Long.parseLong(jsonObject.getString("timestamp"))*1000);
					q.timestamp = df.format(date);
					
					mainActivity.updateMyListAdapter(q);
				}
			}
			
			mainActivity.invalidateMyListAdapterView();
			// Start timer task
			mainActivity.startTimer();
			// Concatenating with "" always gives a non-null string; a null field becomes the text
			// "null".
			CurrentContext.context_name = "" + CurrentContextSelected.context_name;
    		CurrentContext.context_address = "" + CurrentContextSelected.context_address;
			CurrentContext.latitude = "" + CurrentContextSelected.latitude;
			CurrentContext.longitude = "" + CurrentContextSelected.longitude;
			CurrentContext.floor = "" + CurrentContextSelected.floor;
			CurrentContext.floor_name = "" + CurrentContextSelected.floor_name;
    		HistoryContextData cInp = new HistoryContextData();
    		
    		cInp.history_context_name = CurrentContext.context_name;
    		cInp.history_context_address = CurrentContext.context_address;
	    	cInp.history_latitude = CurrentContext.latitude;
	    	cInp.history_longitude = CurrentContext.longitude;
	    	cInp.history_floor = CurrentContext.floor;
	    	cInp.history_floor_name = CurrentContext.floor_name;
	    	// A history entry is added after every successful check-in, and the history view is
	    	// refreshed so it shows at once.
	    	MyListAdapterHistoryContexts.addItemToList(cInp);
	    	mainActivity.invalidateMyListAdapterHistoryView();
		} catch(Exception e) {
			e.printStackTrace();
			MainActivity.ShowAsToast(getActivity(), "Exception "+ e, Toast.LENGTH_SHORT);
		}
		progressDialog.dismiss();
		// The Live tab header shows "name: floor name", updated only when that fragment and its
		// label view exist.
		if((mainActivity.tabContentFragment != null) && (mainActivity.tabContentFragment.contextNameInLive != null))
			mainActivity.tabContentFragment.contextNameInLive.setText(CurrentContext.context_name +": "+ CurrentContext.floor_name);
		mainActivity.setActiveTab("Live");
		}
	}

	/**
	 * Marks the end of the context in the activity and clears the Live header to ": ". It is
	 * reached after an exit reply, and also directly from executeQueryToContextOut when there is
	 * no network or an exception occurs.
	 */
	@Override
	public void postExecuteQueryAnswers(String responseString, QuestionForContext notUSed) {
		// Done with this context
		mainActivity.OnExitComplete();
		if((mainActivity.tabContentFragment != null) && (mainActivity.tabContentFragment.contextNameInLive != null))
			mainActivity.tabContentFragment.contextNameInLive.setText(": ");
		progressDialog.dismiss();
	}

	public void updateButtonState(boolean state) {
	}
}
