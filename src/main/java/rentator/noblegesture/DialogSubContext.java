/*
 * Lets the user pick a sub-area of a chosen place, such as a screen, floor or block, and then
 * checks in there with the server. onCreateView builds one button per sub-area of the place type
 * plus a Default button. A click stores the button's id and label in CurrentContextSelected and
 * calls executeQuery, which gathers network, cell and device identifiers into a query URL and runs
 * it on a DownloadWebPageTask with this dialog as its AsyncTaskInterface. postExecuteQuery parses
 * the JSON reply into questions and copies the selection into CurrentContext and the history. It
 * then updates the open views and dismisses the map dialog and itself.
 */
package rentator.noblegesture;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.GridLayout;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogSubContext extends SherlockDialogFragment implements OnClickListener, AsyncTaskInterface  {

	/**
	 * Maps a place type to a comma-separated list of sub-area labels. An empty value, as for
	 * restaurant, yields only the Default button, and onCreateView skips a type missing from the
	 * map.
	 */
	static Map<String,String> subContexts = new HashMap<String,String>() {{
		put("movie_theater","BoxOffice,Screen-1,Screen-2,Screen-3,Screen-4,Screen-5,Screen-6,Screen-7,Screen-8,Screen-9"); 
		put("restaurant","");
		put("university","Canteen,Library,Mech-1,Mech-2,Mech-3,Mech-4,CS-1,CS-2,CS-3,CS-4,IS-1,IS-2,IS-3,IS-4,EC-1,EC-2,EC-3,EC-4,Department");
		put("school","Canteen,Library,Class-1,Class-2,Class-3,Class-4,Class-5,Class-6,Class-7,Class-8,Class-9,Class-10,Class-11,Class-12,Class-13,Class-14,Class-15,Class-16"); 
		put("stadium","Canteen,VIP,Commentary,Block-A,Block-B,Block-C,Block-D,Block-E,Block-F,Block-G,Block-H"); 
		put("parking","Floor-Basement,Floor-G,Floor-1,Floor-2,Floor-3,Floor-4,Floor-5,Floor-6,Floor-7,Floor-8,Floor-9"); 
		put("establishment","Canteen,Block-A,B-B,B-C,B-D,B-E,B-F,B-G,B-H,Floor-0,F-1,F-2,F-3,F-4,F-5,F-6,F-7,F-8,F-9,F-10,F-11,F-12");
	}};

	/**
	 * Holds comma-separated place types, matched in order against subContexts.
	 */
	private String typeOfPlace="";
	ProgressDialog progressDialog=null;
	/**
	 * The map dialog this one was opened from, closed after a successful check-in. It is null when
	 * the no-argument constructor is used, and then its dismiss call fails inside its own try.
	 */
	DialogMapsContext dialogMapsLayout=null; 
	private final MainActivity mainActivity;

	/**
	 * Used when the framework recreates the fragment. An empty type splits to one empty string,
	 * which matches no key, so only the Default button appears.
	 */
	public DialogSubContext(){
		this((MainActivity) MainActivity.main_activity_instance, "", null);
	}

	public DialogSubContext(MainActivity mainAct, String typeOfPlace, DialogMapsContext dialogMapsLayout){

		this.mainActivity = mainAct; 
		this.typeOfPlace=typeOfPlace;
		this.dialogMapsLayout=dialogMapsLayout;
		progressDialog=new ProgressDialog(mainAct);
		progressDialog.setTitle("In progress...");
		progressDialog.setMessage("please wait while we try to context you into the location...\nHints: " +
				"Did you know that this layout can be customized? If you want a specific layout for your location please send a mail to layouts@mail.example\n" +
				"Please do not send any confidential or private information in broadcast messages\n" +
				"In case of 1 to 1 replies use your discretion when disclosing names or any other private details");
	}

	/**
	 * Checks in to the selected place, and sends nothing unless both latitude and longitude are
	 * non-empty. The progress dialog is shown before the network check and dismissed on every path
	 * that sends no request, including any exception.
	 */
	public void executeQuery(){
		try{
			if(CurrentContextSelected.latitude.compareTo("")!=0 && CurrentContextSelected.longitude.compareTo("")!=0){
				progressDialog.show();
				String operatorcode;
				ConnectivityManager connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					//Sim information
					TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
					CellLocation cell = tm.getCellLocation();
					// Only a GSM cell carries a location area code. Any other cell type, or none,
					// gives null.
					GsmCellLocation loc = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
					String mcc,mnc,lac;


					// Without a GSM cell, mcc, mnc and lac get fixed non-empty values, so the
					// query below is still sent.
					if(loc == null)
					{
						mcc = "1";
						mnc = "2";
						lac = "3";
					}
					else
					{
						operatorcode = tm.getNetworkOperator();
						mcc = "";
						mnc = "";
						if (operatorcode != null) {
							// The operator code is the 3-digit country code followed by the
							// network code, so "40445" splits into mcc "404" and mnc "45". If it
							// is null, both stay empty and no query is sent.
							mcc = operatorcode.substring(0, 3);
							mnc = operatorcode.substring(3);
						}
						lac = ""+loc.getLac();
					}

					//Sim information, continued
					String networkOperatorName= tm.getNetworkOperatorName();
					String deviceId= tm.getDeviceId();
					String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

					// With an empty question list, the highest loaded question id, sent as f16, is
					// reset to 0.
					if(MyListAdapter.listIsEmpty()){
						MyListAdapter.maxQuestionLoaded="0";
					}

					// If any identifier is empty, the check-in stops and only the progress dialog
					// is closed.
					if(mcc.compareTo("")!=0 && mnc.compareTo("")!=0 && lac.compareTo("")!=0){

						// Free-text values go through Uri.encode so spaces, commas or ampersands
						// cannot break the query string. f4 and f6 are appended as they are.
						String query="http://"+MainActivity.serverIp+"/sample/hellon?"+
								"V="+getString(R.string.app_version)+"&"+
								"f0="+"0"														+"&"+
								"f1="+"0"														+"&"+
								"f2="+"0"														+"&"+
								"f3="+Uri.encode(MainActivity.localUserId)						+"&"+
								"f4="+MainActivity.generatedUserId								+"&"+
								"f5="+Uri.encode(deviceId)										+"&"+
								"f6="+MainActivity.autoUserId									+"&"+
								"f7="+Uri.encode(android_id)									+"&"+
								"f8="+Uri.encode(mcc)											+"&"+
								"f9="+Uri.encode(mnc)											+"&"+
								"f10="+Uri.encode(lac)											+"&"+
								"f11="+Uri.encode(networkOperatorName)							+"&"+
								"f12="+Uri.encode(CurrentContextSelected.latitude)				+"&"+
								"f13="+Uri.encode(CurrentContextSelected.longitude)				+"&"+
								"f14="+Uri.encode(CurrentContextSelected.context_name)			+"&"+
								"f15="+Uri.encode(CurrentContextSelected.floor)					+"&"+
								"f16="+Uri.encode(MyListAdapter.maxQuestionLoaded)				+"&"+
								"f17="+Uri.encode(CommonUtilities.GCMRegistrationID)+"&"+
								"f18="+Uri.encode(CurrentContextSelected.context_reference)
								;

						// CurrentContext is reset before the request and refilled only after a
						// non-empty reply in postExecuteQuery.
						CurrentContext.init();
						DownloadWebPageTask task = new DownloadWebPageTask(mainActivity, this);
						task.execute(new String[] { query });

					}
					else progressDialog.dismiss();


				}
				else{

					MainActivity.ShowAsToastAlways(mainActivity, "No Data Connection or Wifi", Toast.LENGTH_LONG);
					progressDialog.dismiss();
				}
			}else{
				MainActivity.ShowAsToastAlways(getActivity(), "Please select Context", Toast.LENGTH_SHORT);
			}

		}catch(Exception e){
			e.printStackTrace();
			MainActivity.ShowAsToastAlways(mainActivity, "Exception when trying to Checkin. Try again.", Toast.LENGTH_LONG);
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Every listener this dialog registers sits on a Button, so the cast holds for clicks
		// routed here.
		Button b=(Button) v;
		// The button id becomes the floor id: 1 upward for listed sub-areas and 0 for Default.
		CurrentContextSelected.floor=""+b.getId();
		CurrentContextSelected.floor_name=""+b.getText();
		try{
			executeQuery();
		}catch(NullPointerException e){}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View fragView = inflater.inflate(R.layout.layout_select_context, container, false);
		GridLayout rel=(GridLayout) fragView.findViewById(R.id.layoutSubContext);
		// Only the first type found in subContexts is used. The loop breaks after it, even when
		// its list is empty.
		String[] typesOfPlaces = typeOfPlace.split(",");
		int i=0;
		for(int indexTypes=0;indexTypes<typesOfPlaces.length;indexTypes++){
			if(!subContexts.containsKey(typesOfPlaces[indexTypes])){
				continue;
			}
			String subContextString=subContexts.get(typesOfPlaces[indexTypes]);
			if(subContextString.compareTo("")!=0){
				String[] subContextList=subContextString.split(",");
				for(i=0;i<subContextList.length;i++){
					Button btn=new Button(fragView.getContext());
					// Ids start at 1 because 0 is kept for the Default button.
					btn.setId(i+1);
					btn.setText(subContextList[i]);
					rel.addView(btn,i);
					btn.setOnClickListener(this);
				}	
			}
			break;
		}
		Button btn=new Button(fragView.getContext());
		btn.setText("Default");
		btn.setId(0); //floor id 0 denotes the default sub-context
		// i is left at the list length, so Default lands after the listed buttons. For example,
		// movie_theater gives ids 1 to 10 at positions 0 to 9 and Default at position 10. With no
		// matching type or an empty list, i is 0 and Default is the only button.
		rel.addView(btn,i);
		btn.setOnClickListener(this);

		return fragView;
	}

	@Override
	public void postExecuteQuery(String responseString){

		// An empty reply is reported and nothing else changes, so CurrentContext stays as
		// executeQuery reset it.
		if (responseString.compareTo("") == 0)
		{
			MainActivity.ShowAsToast(getActivity(), "responseString is empty -- check network", Toast.LENGTH_SHORT);
			progressDialog.dismiss();
		}
		else {
			try {
				// The question list is rebuilt from scratch from this reply.
				mainActivity.initMyListAdapter();
				JSONArray jsonArray=new JSONArray(responseString);
				for(int i=0;i< jsonArray.length();i++){
					JSONObject jsonObject=jsonArray.getJSONObject(i);
					// Element 0 carries the user ids, used only while this device still holds the
					// NEWUSER marker. Every later element is a question.
					if(i==0){
						if(MainActivity.generatedUserId.compareTo("NEWUSER") == 0){ //If its a new user
							mainActivity.updateGeneratedUserId(jsonObject.getString("gen_id"), jsonObject.getString("auto_id"));
						}
					}else{
						QuestionForContext q=new QuestionForContext();
						q.localQuestionId="";
						q.serverAutoQuestionId=jsonObject.get("autoQId").toString();
						q.serverGeneratedQuestionId=jsonObject.get("genServerQId").toString();
						q.question=jsonObject.get("question").toString();
						q.context=jsonObject.get("context").toString();
						q.context_floor=CurrentContextSelected.floor;
						q.context_floor_name=CurrentContextSelected.floor_name;
						q.rating=jsonObject.get("rating").toString();
						q.timeout = Integer.parseInt(jsonObject.get("timeout").toString());
						SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss");
						// The server timestamp is in seconds and Date takes milliseconds, so 90
						// becomes 90000 before formatting as day, month and time.
						Date date=new Date(Long.parseLong(jsonObject.getString("timestamp"))*1000);
						q.timestamp=df.format(date);
						mainActivity.updateMyListAdapter(q);
					}
				}
				mainActivity.invalidateMyListAdapterView();
				mainActivity.startTimer();

				// The selection becomes the current place only after the questions parsed without
				// an exception.
				CurrentContext.context_name=""+CurrentContextSelected.context_name;
				CurrentContext.context_address=""+CurrentContextSelected.context_address;
				CurrentContext.latitude=""+CurrentContextSelected.latitude;
				CurrentContext.longitude=""+CurrentContextSelected.longitude;
				CurrentContext.floor=""+CurrentContextSelected.floor;
				CurrentContext.floor_name=""+CurrentContextSelected.floor_name;
				HistoryContextData cInp= new HistoryContextData();

				cInp.history_context_name=CurrentContext.context_name;
				cInp.history_context_address=CurrentContext.context_address;
				cInp.history_latitude=CurrentContext.latitude;
				cInp.history_longitude=CurrentContext.longitude;
				cInp.history_floor=CurrentContext.floor;
				cInp.history_floor_name=CurrentContext.floor_name;

				// The same place is appended to the history list, and then its view is refreshed.
				MyListAdapterHistoryContexts.addItemToList(cInp);
				mainActivity.invalidateMyListAdapterHistoryView();
			}
			catch (Exception e) {
				e.printStackTrace();
				MainActivity.ShowAsToast(getActivity(), "Exception "+e, Toast.LENGTH_SHORT);
			}
			// The steps from here run whether parsing succeeded or not, so a failed parse still
			// closes the progress dialog and both dialogs.
			progressDialog.dismiss();
			if(mainActivity.tabContentFragment!=null){
				if(mainActivity.tabContentFragment.contextNameInLive!=null){
					mainActivity.tabContentFragment.contextNameInLive.setText(CurrentContext.context_name+": "+CurrentContext.floor_name);
				}
			}
			// The help dialog is registered only while started, so this updates it only when it is
			// on screen.
			if(MainActivity.pDialogHelp!=null){
				MainActivity.pDialogHelp.updateContext();
			}
			// Each UI step sits in its own try, so a failure in one, such as a null
			// dialogMapsLayout, does not skip the later dismissals.
			try{
				mainActivity.getSupportActionBar().show();
			}catch(Exception e){
				
			}
			try{
				mainActivity.setActiveTab("Live");
			}catch(Exception e){
				
			}
			try{
				dialogMapsLayout.dismiss();
			}
			catch(Exception e){

			}
			try{
				this.dismiss();
			}
			
			catch(Exception e){
				
			}
		}
	}
	@Override
	public void postExecuteQueryAnswers(String responseString, QuestionForContext notUSed){
		MainActivity.ShowAsToast(getActivity(), "Error : should never get called. iinvestigate", Toast.LENGTH_SHORT);
	}

}
