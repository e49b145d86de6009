/*
 * Shows a question in a dialog and sends the user's reply, or a spam report, to the server over
 * HTTP. The Send button runs executeTheQuery, which needs an active network and a non-empty
 * CurrentContext.context_name, gathers phone and cell data, and starts a DownloadWebPageTask with
 * a GET URL. postExecuteQuery reads the server's answer ids from the JSON reply and adds the reply
 * to the main activity's question list as a question entry. The question lives in the static q and
 * the sent text in the static myanswer, so every instance shares them and they carry over from the
 * send to its response.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogAnswerQuestion extends SherlockDialogFragment implements View.OnClickListener, AsyncTaskInterface {

	/**
	 * Shared by all instances; each two-argument construction replaces it, and the no-argument
	 * constructor reuses whatever was stored last.
	 */
	public static QuestionForContext q = new QuestionForContext();
	private final MainActivity mainActivity;
	/**
	 * Set just before the request is sent and read back in postExecuteQuery to record what was
	 * answered.
	 */
	public static String myanswer = "";


	
	/**
	 * Prefix marking entries in the questions list that are really replies; see
	 * updateMyAnswersIntoMyQuestionsView.
	 */
	public static String ANSWER_AS_QUESTION_STRING = "AAQ";
	public static String ANSWER_AS_QUESTION_STRING_RECEIVED_INP = "AAQ_Complete";
	
	ProgressDialog progressDialog=null;

	/**
	 * The framework recreates fragments through this constructor, so it falls back to the last
	 * static question and the activity's stored instance.
	 */
	public DialogAnswerQuestion() {
		this(q, (MainActivity)MainActivity.main_activity_instance);
	}

	public DialogAnswerQuestion(QuestionForContext qInp, MainActivity mainAct) {
		mainActivity = mainAct;
		q = qInp;
		
		progressDialog =new ProgressDialog(mainAct);
         progressDialog.setTitle("In progress...");
         progressDialog.setMessage("please wait while we update the server...");
	}

	/**
	 * Builds and sends the answer request; an exception anywhere in the try block, such as a view
	 * lookup or substring error, shows a failure toast and hides the progress dialog.
	 */
	public void executeTheQuery()
	{
			try
			{
		        ConnectivityManager connMgr = (ConnectivityManager) 
		        		mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		        if (networkInfo != null && networkInfo.isConnected())
		        {
		        	// An empty context name means no place is chosen, so nothing is sent and the
		        	// progress dialog is never shown.
		        	if(CurrentContext.context_name.compareTo("")==0)
		        	{
		        		MainActivity.ShowAsToastAlways(getActivity(),"You are not contexed. Please select your context",Toast.LENGTH_SHORT);
		        	}
		        	else 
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
		                // Without a GSM cell location, fixed non-empty codes are used, so the
		                // completeness check below still passes.
		                if(loc == null)
		                {
		                	mcc = "1";
		                	mnc = "2";
		                	lac = "3";
		                }
		                else
		                {
		                	// The operator code joins MCC and MNC: the first three characters are
		                	// the MCC and the rest the MNC, so a three-character code leaves mnc
		                	// empty and blocks the send.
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
		                
		                
		                CheckBox spamReport = (CheckBox)getView().findViewById(R.id.checkBoxSpam);
		                // A ticked spam box replaces whatever was typed with a fixed spam text.
		                if(spamReport.isChecked())
		                {
		                	myanswer = "spam message";
		                }
		                else
		                {
			                EditText textMyAnswer = (EditText)getView().findViewById(R.id.textMyAnswer);
	        				myanswer = textMyAnswer.getText().toString();
		                }
	        			
		                
		                // Sends only when all three cell codes are non-empty; otherwise the
		                // progress dialog is closed with no message.
		                if(mcc.compareTo("") != 0 && mnc.compareTo("") != 0 && lac.compareTo("") != 0)
		                {
		                	
		                	 // Free text and device values are URI-encoded; f1, f2 and f6 are
		                	 // appended unencoded.
		                	 String stringUrl = "http://"+MainActivity.serverIp+"/sample/helloq?f0="+android.net.Uri.encode(myanswer)+
		                			 											"&f1="+q.serverAutoQuestionId+
		                			 											"&f2="+q.serverGeneratedQuestionId+
		                			 											"&f3="+android.net.Uri.encode(MainActivity.localUserId)+
		                			 											"&f4="+android.net.Uri.encode(MainActivity.generatedUserId)+		                			 											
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
		                			 											"&f15="+android.net.Uri.encode(CurrentContext.floor);
		                	
		          
		                	 
		                	 // The task receives this dialog along with the activity; the reply is
		                	 // handled in postExecuteQuery.
		                	 DownloadWebPageTask task = new DownloadWebPageTask(mainActivity,this);
		                     task.execute(new String[] { stringUrl });
		                }
		                else progressDialog.dismiss();
		                
		            
		        }
		        
		        }
			  
		        else 
		        {
		        	MainActivity.ShowAsToastAlways(getActivity(), "No Network connection",Toast.LENGTH_SHORT);
		        	progressDialog.dismiss();
		        }
			}
			catch(Exception e)
			{
				MainActivity.ShowAsToastAlways(getActivity(), "Send Message failed",Toast.LENGTH_SHORT);
				progressDialog.dismiss();
			}
	}
	
	/**
	 * Handles the dialog's three buttons, finding the answer field from the clicked button's root
	 * view.
	 */
	public void onClick(View v) {
		
		EditText textAnswer = (EditText)(v.getRootView().findViewById(R.id.textMyAnswer));
		
		
		if((v.getId() == R.id.buttonSendReply))
		{	
			// Send is refused only when both the typed answer and the question's server id are
			// empty; for example, an empty answer to question id 12 still goes through.
			if(textAnswer.getText().toString().compareTo("")==0 && q.serverAutoQuestionId.compareTo("")==0)
			{	
				MainActivity.ShowAsToastAlways(getActivity(), "Text Field Empty", Toast.LENGTH_SHORT);
				return;
			}
			
			MainActivity.ShowAsToast(getActivity(), 
					"Send Ok - Interact View -- Button clicked -- tabfragment", 
					Toast.LENGTH_SHORT);
			
			executeTheQuery();
		
		}
		if((v.getId() == R.id.buttonClearReply))
		{
			MainActivity.ShowAsToast(getActivity(), 
					"Clear - Interact View -- Button clicked -- tabfragment", 
					Toast.LENGTH_SHORT);
			textAnswer.setText("");
			
		}
		if((v.getId() == R.id.buttonCancelReply))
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
		// Must run before the dialog's window is shown; it removes the title bar.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View fragView =inflater.inflate(R.layout.layout_answer_question, container, false);
		
		System.out.println(" Create View started ");
	     Button bSend = (Button) fragView.findViewById(R.id.buttonSendReply);
	     bSend.setOnClickListener(this);
	     Button bClear = (Button) fragView.findViewById(R.id.buttonClearReply);
	     bClear.setOnClickListener(this);
	     Button bCancel = (Button) fragView.findViewById(R.id.buttonCancelReply);
	     bCancel.setOnClickListener(this);
	     
	     // Fills the context and question labels from the static question when one is present.
	     if(q != null)
	     {
		     TextView txtContext=(TextView)fragView.findViewById(R.id.textViewContext);
		     TextView txtQuestion=(TextView)fragView.findViewById(R.id.textInputQuestion);
		     txtContext.setText(q.context);
		     txtQuestion.setText(q.question);
	     }

		return fragView;
	   }
	
	/**
	 * Expects a JSON array whose first object has gen_answer_id and auto_answer_id; if either key
	 * is missing or the text is not JSON, the catch shows the exception instead.
	 */
	public void postExecuteQuery(String responseString)
	{
	
		MainActivity.ShowAsToast(getActivity(), "Send Answer was good "+responseString, Toast.LENGTH_SHORT);
        JSONArray jsonArray;
        try 
        {
			jsonArray = new JSONArray(responseString);
			for (int i=0; i<jsonArray.length(); i++) 
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Only the first element is examined; later elements are skipped, and the loop
                // breaks once a reply is recorded.
                if(i==0)
                {
        			String genAns = jsonObject.getString("gen_answer_id");
        			String autoAns = jsonObject.getString("auto_answer_id");
        			
        			// Both ids must be non-empty before the reply is stored; otherwise nothing is
        			// added, but the dialog still closes.
        			if(genAns.compareTo("")!=0 && autoAns.compareTo("")!=0)
        			{
    	                MainActivity.ShowAsToast(getActivity(), genAns+"\n"+autoAns, Toast.LENGTH_SHORT);	
    	                
    	                AnswersForContext a = new AnswersForContext();
    	                a.serverAutoAnswerId = autoAns;
    	                a.answer = myanswer;
    	                a.context=q.context;
    	                a.context_floor = q.context_floor;
    	                a.context_floor_name = q.context_floor_name;
    	                a.rating = "";
    	                a.timeout = 0;
    	                updateMyAnswersIntoMyQuestionsView(a);
    	                
        				break;
        			}
                }
            }
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			MainActivity.ShowAsToast(getActivity(), "Exception "+e, Toast.LENGTH_SHORT);
		}
       
       // Runs after both success and a caught exception, so the progress dialog and this dialog
       // close after any response.
       progressDialog.dismiss();
       dismiss();
	}
	
	/**
	 * This dialog does not expect per-question answer callbacks, so this only shows an error
	 * toast.
	 */
	public void postExecuteQueryAnswers(String responseString, QuestionForContext notUsed)
	{
		MainActivity.ShowAsToast(getActivity(), "Error : should never get called. iinvestigate", Toast.LENGTH_SHORT);
	}
	

	
	/**
	 * Stores a sent reply as a question entry so it appears in the user's questions list. For
	 * answer id 57 the entry gets localQuestionId AAQ and serverAutoQuestionId AAQ57, and its text
	 * is the original question, a newline, then Reply: and the answer.
	 */
	public void updateMyAnswersIntoMyQuestionsView(AnswersForContext ansAsQ)
	{
	
		View buttonObjectView = getView().findViewById(R.id.textQuestion);
		
		
		    QuestionForContext qLocal = new QuestionForContext();
			qLocal.localQuestionId = ANSWER_AS_QUESTION_STRING;
			qLocal.serverAutoQuestionId = ANSWER_AS_QUESTION_STRING+ansAsQ.serverAutoAnswerId;
			qLocal.question = q.question+"\nReply: "+ansAsQ.answer;
			qLocal.context = ansAsQ.context;
			qLocal.context_floor = ansAsQ.context_floor;
			qLocal.context_floor_name = ansAsQ.context_floor_name;
			qLocal.rating = "";
			qLocal.timeout = 0;
			
			// The entry is added first, then the view is invalidated so the list redraws with it.
			mainActivity.updateMyListAdapterMyQuestion(qLocal);
			mainActivity.invalidateMyListAdapterMyQuestionsView();
	}
}
