/*
 * Shows the user's own questions in an expandable list and asks a server for their answers and for
 * thanks status. A refresh walks every group in the adapter: entries marked as answers send a
 * thanks retrieval, and other entries, except those marked as received input, send a question
 * query. Both request builders check connectivity and a selected context, gather telephony and
 * device identifiers plus CurrentContext location, and start a DownloadWebPageTask with a GET URL.
 * The AsyncTaskInterface callbacks parse JSON array replies, add answers through MainActivity or
 * mark thanks through the adapter, then invalidate the list. A context menu on group rows deletes
 * one entry or all of them.
 */
package rentator.noblegesture;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabContentFragmentMyQuestions extends SherlockFragment implements FragmentTabInterfaceToGetText,
		View.OnClickListener,AsyncTaskInterface {

	/**
	 * Null until onCreateView runs, so executeAllQueries does nothing before the view exists; each
	 * onCreateView replaces it with a new adapter.
	 */
	MyListAdapterMyQuestions madapter = null;
	/**
	 * Tab label returned by getText; TabListener also uses it as this fragment's tag.
	 */
	private final String mText;
	private final MainActivity mainActivity;
	
	/**
	 * Takes the activity from MainActivity.main_activity_instance and registers itself in its
	 * tabContentFragmentMyQuestions field, so that instance must be set first or the field write
	 * throws NullPointerException.
	 */
	public TabContentFragmentMyQuestions()
	{
		this.mText = "My";
		mainActivity = (MainActivity)MainActivity.main_activity_instance;
		mainActivity.tabContentFragmentMyQuestions = this;
		setRetainInstance(true);   //to avoid re-creation of the object of this class in the local instance
	}
	
	/**
	 * Unlike the no-argument constructor, this one does not register itself on the activity.
	 */
	public TabContentFragmentMyQuestions(MainActivity mainActivity,String text) {
		this.mText = text;
		this.mainActivity = mainActivity;
		setRetainInstance(true);   //to avoid re-creation of the object of this class in the local instance
	}

	/**
	 * Routes each group by its localQuestionId. For an answer entry the marker is stripped from
	 * serverAutoQuestionId, so an id of ANSWER_AS_QUESTION_STRING followed by 57 becomes 57 for
	 * the thanks retrieval. Each request starts its own task, so a list with n sendable entries
	 * starts n tasks.
	 */
	public void executeAllQueries()
	{
		if(madapter!=null)
		{
			for (int i = 0; i < madapter.getGroupCount(); i++) {
					QuestionForContext qLocal = (QuestionForContext)madapter.getItem(i); 
					
					if(qLocal.localQuestionId.compareTo(DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING)==0)
					{//remove that string append to  get the server qid
						String serverAnswerId = qLocal.serverAutoQuestionId.replace(DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING, "");
						executeTheQueryThanks(serverAnswerId, true);//retrieve thanks
					}
					else if(qLocal.localQuestionId.compareTo(DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING_RECEIVED_INP)!=0)
					{
						executeTheQuery(qLocal);
					}
			}
		}
	}
	/**
	 * Sends the question with device and context details to the server to fetch its answers.
	 */
	public void executeTheQuery(QuestionForContext q) {
		// Checks run in order: without an active connection only a toast is shown, and with a
		// connection but an empty context_name a different toast is shown and nothing is sent.
		ConnectivityManager connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); //check the pre-requisites
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	if(CurrentContext.context_name.compareTo("")==0)
	        MainActivity.ShowAsToastAlways(getActivity(),"You are not contexed. Please select your context", Toast.LENGTH_SHORT);
	        else
	        	{
	        		//execute question
	        		
	        		MainActivity.ShowAsToast(getActivity(),"Network connection is active", Toast.LENGTH_SHORT);
	        		//populate the fields
	 	        
	 	        TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
	 	        // A null result and a non-GSM location both fail instanceof, leaving loc null so
	 	        // the fixed fallback values are sent.
	 	        CellLocation cell = tm.getCellLocation();
	 	        GsmCellLocation loc = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
	 	        
	 	        String primary_information_mcc="1", primary_information_mnc="2", lac="3"; //default when no cell location
	 	        if(loc!=null)
	 	        {
		 	        String networkOperator = tm.getNetworkOperator();
		 	        // With a GSM cell, mcc and mnc start empty, so a null operator string leaves
		 	        // them empty and the check below drops the request.
		 	        primary_information_mcc="";
		 	        primary_information_mnc="";
		 	        if (networkOperator != null) {
		 	           // The operator code is split after three characters, e.g. 12345 gives mcc
		 	           // 123 and mnc 45.
		 	           primary_information_mcc = networkOperator.substring(0, 3);
		 	           primary_information_mnc = networkOperator.substring(3);
		 	        }
		 	        // Concatenation turns the int LAC into text, so lac is never empty on this
		 	        // path.
		 	        lac = ""+loc.getLac();
	 	        }
	 	        String networkOperatorName = tm.getNetworkOperatorName();
	 	        
	 	        String imei = tm.getDeviceId();
	 	        String systemsettings_android_id=Settings.Secure.getString(getActivity().getContentResolver(),
	 	        		Settings.Secure.ANDROID_ID); 
	 		
	 		   getView().findViewById(R.id.textMyAnswer);
	 		   getView().findViewById(R.id.checkBoxSpam);

		    	   // All three of mcc, mnc and lac must be non-empty; otherwise the method ends
		    	   // without sending and without any message, for example for a GSM cell whose
		    	   // operator string is null.
		    	   if((primary_information_mcc.compareTo("")!=0)  && (primary_information_mnc.compareTo("")!=0)  && (lac.compareTo("")!=0))
				   {	
		    	   
		    	   // Fields are positional: f0 to f2 carry the question ids, f3, f4 and f6 the
		    	   // user ids, f5 and f7 device identifiers, f8 to f11 cell and operator data, and
		    	   // f12 to f15 the CurrentContext latitude, longitude, context name and floor.
		    	   // Only some values pass through Uri.encode; f0 to f2 and f6 are appended as
		    	   // they are.
		    	   String query = "http://"+ MainActivity.serverIp + "/sample/hellov?f0=" + q.localQuestionId + "&f1=" + q.serverAutoQuestionId + "&f2=" + q.serverGeneratedQuestionId + "&f3=" + Uri.encode(MainActivity.localUserId) 
		    			   + "&f4=" + Uri.encode(MainActivity.generatedUserId)
		    			   + "&f5=" + Uri.encode(imei) + "&f6=" + MainActivity.autoUserId 
		    			   + "&f7=" + Uri.encode(systemsettings_android_id) 
		    			   + "&f8=" + Uri.encode(primary_information_mcc) + "&f9=" + Uri.encode(primary_information_mnc) + "&f10=" + Uri.encode(lac)
		    			   + "&f11=" + Uri.encode(networkOperatorName)
		    			   + "&f12=" + Uri.encode(CurrentContext.latitude) + "&f13=" + Uri.encode(CurrentContext.longitude)
		    			   + "&f14=" + Uri.encode(CurrentContext.context_name) + "&f15=" + Uri.encode(CurrentContext.floor);
			        
			        DownloadWebPageTask task = new DownloadWebPageTask(mainActivity,this,q); //post to query the server - trigger to get the answers
			        task.execute(new String[] { query });
				   }
	        	}
	    } else {
	    	MainActivity.ShowAsToastAlways(getActivity(),"No Network connection", Toast.LENGTH_SHORT);
	    }
	}
	/**
	 * Sends thanks for an answer to the server, or retrieves the thanks status if retrieve is true.
	 * Returns whether the request was sent.
	 */
	public boolean executeTheQueryThanks(String serverAutoAnswerId,boolean retrieve) {
		// Same checks and identifier gathering as executeTheQuery; only the endpoint and f0 to f2
		// differ. Returns false when the connection, context or cell checks stop the request, and
		// true as soon as the task has been started, not when the server has answered.
		ConnectivityManager connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); //check the pre-requisites
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	if(CurrentContext.context_name.compareTo("")==0)
	        MainActivity.ShowAsToastAlways(getActivity(),"You are not contexed. Please select your context", Toast.LENGTH_SHORT);
	        else
	        	{
	        		MainActivity.ShowAsToast(getActivity(),"Network connection is active", Toast.LENGTH_SHORT);
	        		//populate the fields
	 	        
	 	        TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
	 	        CellLocation cell = tm.getCellLocation();
	 	        GsmCellLocation loc = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
	 	        
	 	        String primary_information_mcc="1", primary_information_mnc="2", lac="3"; //default when no cell location
	 	        if(loc!=null)
	 	        {
		 	        String networkOperator = tm.getNetworkOperator();
		 	        primary_information_mcc="";
		 	        primary_information_mnc="";
		 	        if (networkOperator != null) {
		 	           primary_information_mcc = networkOperator.substring(0, 3);
		 	           primary_information_mnc = networkOperator.substring(3);
		 	        }
		 	        lac = ""+loc.getLac();
	 	        }
	 	        String networkOperatorName = tm.getNetworkOperatorName();
	 	        
	 	        String imei = tm.getDeviceId();
	 	        String systemsettings_android_id=Settings.Secure.getString(getActivity().getContentResolver(),
	 	        		Settings.Secure.ANDROID_ID); 
	 		
	 		   getView().findViewById(R.id.textMyAnswer);
	 		   getView().findViewById(R.id.checkBoxSpam);
		    	   
		    	   String field0="Thanks";
		    	   // postExecuteQuery acts only on replies whose postThanksOrRetrieveThanks field
		    	   // equals RETRIEVE.
		    	   if(retrieve)  //used to retrieve the thanks
		    	   {
		    		   field0="RETRIEVE";
		    	   }
		    	   
		    	   if((primary_information_mcc.compareTo("")!=0)  && (primary_information_mnc.compareTo("")!=0)  && (lac.compareTo("")!=0))
				   {	
		    	   
		    	   // Goes to hellow rather than hellov, with the answer id in f1 and f2 fixed to
		    	   // TBD.
		    	   String query = "http://"+ MainActivity.serverIp + "/sample/hellow?f0=" + field0 + "&f1=" + serverAutoAnswerId 
		    			   + "&f2=TBD&f3=" + Uri.encode(MainActivity.localUserId) 
		    			   + "&f4=" + Uri.encode(MainActivity.generatedUserId)
		    			   + "&f5=" + Uri.encode(imei) + "&f6=" + MainActivity.autoUserId 
		    			   + "&f7=" + Uri.encode(systemsettings_android_id) 
		    			   + "&f8=" + Uri.encode(primary_information_mcc) + "&f9=" + Uri.encode(primary_information_mnc) + "&f10=" + Uri.encode(lac)
		    			   + "&f11=" + Uri.encode(networkOperatorName)
		    			   + "&f12=" + Uri.encode(CurrentContext.latitude) + "&f13=" + Uri.encode(CurrentContext.longitude)
		    			   + "&f14=" + Uri.encode(CurrentContext.context_name) + "&f15=" + Uri.encode(CurrentContext.floor);
		    	   
			        // Unlike executeTheQuery, no question is passed to the task.
			        DownloadWebPageTask task = new DownloadWebPageTask(mainActivity,this); //post the thanks request to the server
			        task.execute(new String[] { query });
			        return true;
				   }
	        	}
	    } else {
	    	MainActivity.ShowAsToastAlways(getActivity(),"No Network connection", Toast.LENGTH_SHORT);
	    }
	    return false;
	}
	@Override
	public String getText() {
		return this.mText;
	}

	/**
	 * The thanks branch climbs four parents to the row root whose tag holds the adapter's
	 * ViewHolder; if the row layout nesting differs, the parent lookup or the cast throws and the
	 * catch shows Send Message failed.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonRefresh)
		{
			executeAllQueries();
		}
		else if (v.getId() == R.id.buttonThanks)
		{
			// send the thanks only once per answer
			try {
				View rootLinearlayout = (View) v.getParent().getParent().getParent().getParent();
				MyListAdapterMyQuestions.ViewHolder vh=(MyListAdapterMyQuestions.ViewHolder) rootLinearlayout.getTag();
				// thanksSentReceived is set from the return value, so it turns true only when a
				// request was started; if a check stopped the request, tapping again retries.
				if(vh!=null && vh.ansObject.thanksSentReceived==false)
				{
					vh.ansObject.thanksSentReceived=executeTheQueryThanks(vh.serverAnswerId,false);
				}
			}
			catch (Exception exee) {
				exee.printStackTrace();
				MainActivity.ShowAsToastAlways(getActivity(), "Send Message failed", Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.layout_fragment_myquestions_list, container, false);
		
		System.out.println(" Create View started ");
		// get ListView object from xml
		ExpandableListView listView = (ExpandableListView) fragView
				.findViewById(R.id.expandableListView);

		// A new adapter is built each time the view is created, given the activity and this
		// fragment.
		madapter = new MyListAdapterMyQuestions(mainActivity,this);
		listView.setAdapter(madapter);
		madapter.notifyDataSetInvalidated();  //invalidates all views - full load
		
		// Long presses on list rows then reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(listView);
		
		Button bRefresh = (Button) fragView
				.findViewById(R.id.buttonRefresh);
		// Only the refresh button is wired to this listener here.
		bRefresh.setOnClickListener(this);
		return fragView;
	}

	/**
	 * An empty reply only shows a toast and skips invalidation. Otherwise the reply must be a JSON
	 * array and only its first element is read: an empty array shows the posting success toast,
	 * and a first element whose postThanksOrRetrieveThanks is not RETRIEVE shows nothing. A
	 * missing key makes getString throw, which is caught and shown as a toast; the list is
	 * invalidated in every non-empty case, including after an exception.
	 */
	@Override
	public void postExecuteQuery(String responseString) {
		if(responseString.compareTo("")==0)
			MainActivity.ShowAsToast(getActivity(),"responseString is empty -- check network", Toast.LENGTH_SHORT);
		else
		{
			try
			{
				JSONArray jsonArray = new JSONArray(responseString);
				if(jsonArray.length()>0)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					if(jsonObject.getString("postThanksOrRetrieveThanks").compareTo("RETRIEVE")==0)
					{
						String thanksAlot = jsonObject.getString("ThanksALot");
						String autoServerAnswerId = jsonObject.getString("autoServerAnswerId");
						// updateThanksStatus is called only when both the answer id and the thanks
						// value are non-empty.
						if(autoServerAnswerId.compareTo("")!=0 && thanksAlot.compareTo("")!=0)
						{
							MainActivity.ShowAsToast(getActivity(), autoServerAnswerId + ":" + thanksAlot, Toast.LENGTH_SHORT);
							MyListAdapterMyQuestions.updateThanksStatus(autoServerAnswerId);
						}
					}
				}
				else
					MainActivity.ShowAsToast(getActivity(), "Answer Posting was successful " + responseString, Toast.LENGTH_SHORT);
			}
				catch (Exception e) {
					  e.printStackTrace();
					  MainActivity.ShowAsToast(getActivity(), "Exception " + e, Toast.LENGTH_SHORT);
					  
				 }
			mainActivity.invalidateMyListAdapterMyQuestionsView();  //to update the listview
			
		}
	}

	/**
	 * Each element with non-empty answerInp and autoAnswerId becomes an AnswersForContext with
	 * empty context fields, rating *** and timeout 0, passed with inpQ to the activity. For two
	 * elements where the second has an empty autoAnswerId, only the first is added. An element
	 * missing either key throws inside the loop: earlier answers stay added, later ones are
	 * dropped and the success toast is skipped.
	 */
	@Override
	public void postExecuteQueryAnswers(String responseString,
			QuestionForContext inpQ) {
		
		if(responseString.compareTo("")==0)
			MainActivity.ShowAsToast(getActivity(),"responseString is empty -- check network", Toast.LENGTH_SHORT);
		else
		{
				try {
					JSONArray jsonArray = new JSONArray(responseString);
					for (int i=0; i< jsonArray.length(); ++i) 
					{
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						 AnswersForContext a = new AnswersForContext() ;

							String autoAnswerId = jsonObject.getString("autoAnswerId");
							String answer = jsonObject.getString("answerInp");

							
							if(answer.compareTo("")!=0 && autoAnswerId.compareTo("")!=0)
							{
								MainActivity.ShowAsToast(getActivity(), answer + ":" + autoAnswerId, Toast.LENGTH_SHORT);
								a.serverAutoAnswerId=autoAnswerId;
								a.answer=answer;
								a.context="";
								a.context_floor="";  
								a.context_floor_name="";
								a.rating="***";
								a.timeout=0;
								mainActivity.updateMyListAdapterMyQuestionAnswers(inpQ, a);
							}
					
					}
					MainActivity.ShowAsToast(getActivity(), "Answer Retrieval was successful " + responseString, Toast.LENGTH_SHORT);
					
				} 
				catch (Exception e) {
					  e.printStackTrace();
					  MainActivity.ShowAsToast(getActivity(), "Exception " + e, Toast.LENGTH_SHORT);
					  
				 }
			mainActivity.invalidateMyListAdapterMyQuestionsView();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{
	
		super.onCreateContextMenu(menu,v,menuInfo);
		
		super.onCreateContextMenu(menu, v, menuInfo);
		 // The cast assumes menuInfo comes from the ExpandableListView registered in onCreateView.
		 ExpandableListView.ExpandableListContextMenuInfo info =
		 (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		
		 int type =  ExpandableListView.getPackedPositionType(info.packedPosition);
		
		 // Only group rows get items, with ids 0 and 1 matching the cases in
		 // onContextItemSelected; child rows get an empty menu.
		 if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
		 menu.setHeaderTitle("Wassup?");
		 menu.add(0, 0, 0, "Delete Group");
		 menu.add(0, 1, 0, "Delete All"); 
		 }

	}
	/**
	 * For group rows the static adapter methods are used: id 0 removes the group at the pressed
	 * index, id 1 removes all, then the list is invalidated. It returns true for every item, so
	 * the selection counts as handled even for child rows.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	 	super.onContextItemSelected(item);
		
	 	ExpandableListView.ExpandableListContextMenuInfo info =
	 		      (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	 	
	 		    int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	 		    int type =  ExpandableListView.getPackedPositionType(info.packedPosition);
	 		
	 		    if (type ==ExpandableListView.PACKED_POSITION_TYPE_GROUP){
	 		    	switch( item.getItemId() ) {
	 		    	case 0://remove  on click
	 		    		MyListAdapterMyQuestions.removeEntry(group);
	 		    	break;
	 		    	case 1://remove all on click
	 		    	MyListAdapterMyQuestions.removeAllEntries();
	 		    	break;
	 		    	default:
	 		    	}
					mainActivity.invalidateMyListAdapterMyQuestionsView();
	
	 		    }
	 		return true;
	 		
	}
}
