/*
 * Lets the user type a question for the current place context, pick how many replies they want and
 * send it to the server over HTTP. onClick checks that the field is non-empty, then
 * executeTheQuery verifies the network and CurrentContext.context_name, collects phone and cell
 * data and starts a DownloadWebPageTask. postExecuteQuery parses the server's question ids, adds
 * the question to the main activity's list with a formatted timestamp, and advances
 * MainActivity.localQuestionId so the next question gets a new local id. The progress dialog is
 * shown just before the request and closed when the reply is handled or sending fails.
 */
package rentator.noblegesture;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogAskQuestion extends SherlockDialogFragment implements View.OnClickListener, AsyncTaskInterface {

	ProgressDialog progressDialog=null;
	private final MainActivity mainActivity ;

	/**
	 * Used when the framework recreates the fragment; it takes the activity from
	 * MainActivity.main_activity_instance.
	 */
	public DialogAskQuestion() {
		mainActivity = (MainActivity)MainActivity.main_activity_instance;
		progressDialog =new ProgressDialog(mainActivity);
        progressDialog.setTitle("In progress...");
        progressDialog.setMessage("please wait while we update the server...");
	}
	
	public DialogAskQuestion(MainActivity mainAct) {
		mainActivity = mainAct;
		progressDialog =new ProgressDialog(mainAct);
         progressDialog.setTitle("In progress...");
         progressDialog.setMessage("please wait while we update the server...");
	}
	
	/**
	 * Builds and sends the question request; an exception anywhere inside, such as a cell-code
	 * substring or view lookup, ends in a failure toast with the progress dialog closed.
	 */
	public void executeTheQuery()
	{
			try
			{
				// first check that a network connection is available
		        ConnectivityManager connMgr = (ConnectivityManager) 
		        		mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		        if (networkInfo != null && networkInfo.isConnected())
		        {
		        	// With no context name chosen, nothing is sent and the progress dialog is not
		        	// shown.
		        	if(CurrentContext.context_name.compareTo("")==0)
		        	{
		        		MainActivity.ShowAsToastAlways(getActivity(),"You are not contexed. Please select your context",Toast.LENGTH_SHORT);
		        	}else
		        	{
		        		progressDialog.show();
		                MainActivity.ShowAsToast(getActivity(),"Network connection is active",Toast.LENGTH_SHORT);
		                TelephonyManager tm = (TelephonyManager) 
		                		mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		                CellLocation cell = tm.getCellLocation();
		                GsmCellLocation loc = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
		                String mcc = "";
		                String mnc = "";
		                String lac = "";
		                // Without a GSM cell location, fixed non-empty codes are used so the
		                // completeness check below passes.
		                if(loc == null)
		                {
		                	mcc = "1";
		                	mnc = "2";
		                	lac = "3";
		                }
		                else
		                {
		                	// The first three characters of the operator code are the MCC and the
		                	// rest the MNC; a three-character code leaves mnc empty and so blocks
		                	// the send below.
		                	String operatorcode = tm.getNetworkOperator();
		                	if(operatorcode != null)
		                	{
			                	 mcc = operatorcode.substring(0, 3);
			                	 mnc = operatorcode.substring(3);
		                	 }
		                	lac = loc.getLac()+"";
		                }
		                String networkOperatorName = tm.getNetworkOperatorName();
		               
		                String deviceId = tm.getDeviceId();
		                
		                String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
		                
		                
	        			EditText textAskQueston = (EditText)getView().findViewById(R.id.textQuestion);
	        			
	        			// The checked radio button's label is the requested reply count, sent as
	        			// f2; with none checked the lookup finds no button and the send ends in
	        			// the catch block.
	        			RadioGroup radioGroupNumberReplies  = (RadioGroup)getView().findViewById(R.id.radioGroup1);
	        			// find the radiobutton by returned id
	        			RadioButton radioNumberReplies = (RadioButton)getView().findViewById(radioGroupNumberReplies.getCheckedRadioButtonId());
	        			
		                // Sends only when all three cell codes are non-empty; otherwise the
		                // progress dialog closes silently.
		                if(mcc.compareTo("") != 0 && mnc.compareTo("") != 0 && lac.compareTo("") != 0)
		                {
		                	
		                	 // V carries the app version resource and f0 the next local question
		                	 // id; free text and device values are URI-encoded, while f0, f2, f4
		                	 // and f6 are appended unencoded.
		                	 String stringUrl = "http://"+MainActivity.serverIp+"/sample/hellop?V="+getString( R.string.app_version )+"&f0="+MainActivity.localQuestionId+
		                			 											"&f1="+android.net.Uri.encode(textAskQueston.getText().toString())+
		                			 											"&f2="+radioNumberReplies.getText()+
		                			 											"&f3="+android.net.Uri.encode(MainActivity.localUserId)+
		                			 											"&f4="+MainActivity.generatedUserId+
		                			 											"&f5="+android.net.Uri.encode(deviceId)+
		                			 											"&f6="+MainActivity.autoUserId+
		                			 											"&f7="+android.net.Uri.encode(android_id)+
		                			 											"&f8="+android.net.Uri.encode(mcc)+
		                			 											"&f9="+android.net.Uri.encode(mnc)+
		                			 											"&f10="+android.net.Uri.encode(lac)+
		                			 											"&f11="+android.net.Uri.encode(networkOperatorName)+
		                			 											"&f12="+android.net.Uri.encode(CurrentContext.latitude)+
		                			 											"&f13="+android.net.Uri.encode(CurrentContext.longitude)+
		                			 											"&f14="+android.net.Uri.encode(CurrentContext.context_name)+
		                			 											"&f15="+android.net.Uri.encode(CurrentContext.floor)+
		                			 											"&f16="+android.net.Uri.encode(CurrentContext.floor_name);
		                			 										
		          
		                	 
		                	 // The task receives this dialog with the activity; postExecuteQuery
		                	 // handles the reply.
		                	 DownloadWebPageTask task = new DownloadWebPageTask(mainActivity,this);
		                     task.execute(new String[] { stringUrl });
		                }
		                else progressDialog.dismiss();
		            
		        }
		        
		        }
			  
		        else 
		        {
		        	// Unlike the other exits, this branch only shows a toast, because the progress
		        	// dialog was never shown here.
		        	MainActivity.ShowAsToastAlways(getActivity(), "No Network connection",Toast.LENGTH_SHORT);
		        }
			}
			catch(Exception e)
			{
				
				progressDialog.dismiss();
				MainActivity.ShowAsToastAlways(getActivity(), "Send Message failed",Toast.LENGTH_SHORT);
			}
	}

	/**
	 * Send refuses an empty question field before calling executeTheQuery; Clear empties the field
	 * and Cancel closes the dialog.
	 */
	public void onClick(View v) {
		
		EditText textAskQueston = (EditText)(v.getRootView().findViewById(R.id.textQuestion));
		
		if((v.getId() == R.id.buttonSend))
		{	
			// When the dialog opened with no context the field holds Not contexed, so this check
			// passes and executeTheQuery then reports the missing context.
			if(textAskQueston.getText().toString().compareTo("")==0)
			{	
				MainActivity.ShowAsToastAlways(getActivity(), "Text Field Empty", Toast.LENGTH_SHORT);
				return;
			}
			
			MainActivity.ShowAsToast(getActivity(), 
					"Send Ok - Interact View -- Button clicked -- tabfragment", 
					Toast.LENGTH_SHORT);
			
			executeTheQuery();
		}
		if((v.getId() == R.id.buttonClear))
		{
			MainActivity.ShowAsToast(getActivity(), 
					"Clear - Interact View -- Button clicked -- tabfragment", 
					Toast.LENGTH_SHORT);
			textAskQueston.setText("");
			
		}
		if((v.getId() == R.id.buttonCancel))
		{
			MainActivity.ShowAsToast(getActivity(), 
					"Cancel - Interact View -- Button clicked -- tabfragment", 
					Toast.LENGTH_SHORT);
			dismiss();
		}
				
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must run before the dialog window is shown; it removes the title bar.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View fragView =inflater.inflate(R.layout.layout_ask_question, container, false);
		
		System.out.println(" Create View started ");
	     Button bSend = (Button) fragView.findViewById(R.id.buttonSend);
	     bSend.setOnClickListener(this);
	     Button bClear = (Button) fragView.findViewById(R.id.buttonClear);
	     bClear.setOnClickListener(this);
	     Button bCancel = (Button) fragView.findViewById(R.id.buttonCancel);
	     bCancel.setOnClickListener(this);
	     
	     TextView txtContext=(TextView)fragView.findViewById(R.id.textViewContext);
	     txtContext.setText(""+CurrentContext.context_name);
	     
	     EditText textAskQueston = (EditText)(fragView.findViewById(R.id.textQuestion));
	     // With no context the field is disabled and filled with a notice, so no question can be
	     // typed.
	     if(CurrentContext.context_name.compareTo("")==0)
	     {
	    	 
	    	 textAskQueston.setEnabled(false);
	    	 textAskQueston.setText("Not contexed");
	     }
	     
		return fragView;
	   }

	public void postExecuteQuery(String responseString)
	{
		// An empty response keeps the dialog open so the user can send again; only the progress
		// dialog closes.
		if(responseString.compareTo("")==0)
		{
			MainActivity.ShowAsToast(getActivity(), "responseString is empty -- check network", Toast.LENGTH_SHORT);
			
			progressDialog.dismiss();
		}
		else {
        JSONArray jsonArray;
        try 
        {
			jsonArray = new JSONArray(responseString);
			// Only the first object is read; getString throws if any of the four keys is missing,
			// which lands in the catch.
			if (jsonArray.length() > 0) {
				
                JSONObject jsonObject = jsonArray.getJSONObject(0);
		                QuestionForContext q = new QuestionForContext();
		                String autoQId = jsonObject.getString("auto_question_id");
		                String genQ = jsonObject.getString("gen_question_id");
		                String timeout = jsonObject.getString("timeout");
		                String timestamp = jsonObject.getString("timestamp");
		                
		                // The question is listed only when both server ids are non-empty.
		                if(genQ.compareTo("")!=0 && autoQId.compareTo("")!=0)
					       {
		                	MainActivity.ShowAsToast(getActivity(), genQ+":"+autoQId, Toast.LENGTH_SHORT);	
		                	// The typed text is read from this still-open dialog, so this must run
		                	// before dismiss at the end.
		                	EditText textAskQueston = (EditText)getView().findViewById(R.id.textQuestion);
		                	q.localQuestionId = MainActivity.localQuestionId+"";
		                	q.serverAutoQuestionId = autoQId;
		                	q.serverGeneratedQuestionId = genQ;
		                	q.question = textAskQueston.getText().toString();
		                	q.context = CurrentContext.context_name;
		                	q.context_floor = CurrentContext.floor;
		                	q.context_floor_name = CurrentContext.floor_name ;
		                	q.rating = "";
		                	// parseInt throws on non-numeric timeout text, sending control to the
		                	// catch before anything is listed.
		                	q.timeout = Integer.parseInt(timeout);
		                	// server timestamp is in seconds; format it in a short form for display
		                	SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss");		                	
		                	// Seconds times 1000 gives milliseconds; for example, 90 seconds
		                	// becomes 90000 ms.
		                	Date date = new Date(Long.parseLong(timestamp) * 1000);
		                	q.timestamp = df.format(date);
		                	
		                	mainActivity.updateMyListAdapterMyQuestion(q);
		                	mainActivity.invalidateMyListAdapterMyQuestionsView();
					    }
		    }
			MainActivity.ShowAsToast(getActivity(), "Sent Question was good "+responseString, Toast.LENGTH_SHORT);
			// The local id advances after any reply that parses, even an empty array or empty ids;
			// an exception above skips the increment.
			MainActivity.localQuestionId++;
			MainActivity.updateLocalQuestionId();
		} catch (Exception e) 
		{
			e.printStackTrace();
			MainActivity.ShowAsToast(getActivity(), "Exception "+e, Toast.LENGTH_SHORT);
		}
       
       // Both the progress dialog and this dialog close after any non-empty response, parsed or
       // not.
       progressDialog.dismiss();
       dismiss();
       }
	}
	/**
	 * Not expected for this dialog; it only shows an error toast.
	 */
	public void postExecuteQueryAnswers(String responseString, QuestionForContext notUSed)
	{
		MainActivity.ShowAsToast(getActivity(), "Error : should never get called. iinvestigate", Toast.LENGTH_SHORT);
	}
}
