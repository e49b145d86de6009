/*
 * Shows a paged help dialog: Previous and Next step a ViewFlipper through its pages, one button
 * opens the map picker for choosing a place, one shares the current place as plain text, and one
 * closes the dialog. The picker and share actions both need a connected network and otherwise show
 * a toast. While started, the dialog stores itself in the static MainActivity.pDialogHelp, so
 * outside code can call updateContext to refresh the status text once a place has been chosen.
 */
package rentator.noblegesture;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DialogHelp extends SherlockDialogFragment implements OnClickListener{
	ViewFlipper viewFlipper=null;
	TextView textViewCurrentContext=null;
	
	/**
	 * Used for system services and toasts. The no-argument constructor takes the static activity
	 * instance because the framework recreates fragments through that constructor.
	 */
	private MainActivity mainActivity;
	
	public DialogHelp(){
		mainActivity=(MainActivity) MainActivity.main_activity_instance; 
	}
	public DialogHelp(MainActivity mainAct) {
		mainActivity=mainAct; 
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This must run before the dialog is shown. Removing the title bar lets the inflated
		// layout fill the window.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View fragView = inflater.inflate(R.layout.layout_help_view, container, false);
		viewFlipper = (ViewFlipper) fragView.findViewById(R.id.viewFlipper1);
		viewFlipper.setOnClickListener(this);

		Button bNext = (Button) fragView.findViewById(R.id.nextButton);
		bNext.setOnClickListener(this);
		Button bPrev = (Button) fragView.findViewById(R.id.prevButton);
		bPrev.setOnClickListener(this);
		Button bPickNewContext = (Button) fragView.findViewById(R.id.buttonPickNewContext);
		bPickNewContext.setOnClickListener(this);
		Button bShare = (Button) fragView.findViewById(R.id.buttonShare);
		bShare.setOnClickListener(this);
		Button bGetStarted = (Button) fragView.findViewById(R.id.buttonGetStarted);
		bGetStarted.setOnClickListener(this);
		textViewCurrentContext = (TextView) fragView.findViewById(R.id.textViewCurrentContext);
		return fragView;
	}

	@Override
	public void onClick(View v) {
		// Dispatch is on the clicked view's id. Clicks on the flipper itself match no branch and
		// do nothing.
		if (v.getId() == R.id.prevButton) {
			viewFlipper.showPrevious();
	
		} else if (v.getId()== R.id.nextButton) {
			viewFlipper.showNext();
		}else  if(v.getId()==R.id.buttonPickNewContext){
			try{
				ConnectivityManager connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when no network is active, so both checks are
				// needed.
				if (networkInfo != null && networkInfo.isConnected()) {
					FragmentManager fm = getActivity().getSupportFragmentManager();
					
					// The picker gets the static activity instance, not this dialog's mainActivity
					// field.
					new DialogMapsContext((MainActivity) MainActivity.main_activity_instance).show(fm,      "Select the sub Context");


				}
				else{

					MainActivity.ShowAsToastAlways(mainActivity, "No Data Connection or Wifi", Toast.LENGTH_LONG);
				}
			}
			catch(OutOfMemoryError e){
				
				// Building the map dialog may run out of memory, so the error is caught and
				// reported instead of ending the app.
				MainActivity.ShowAsToastAlways(mainActivity, "Please try again after 2 seconds. Not much memory available!", Toast.LENGTH_LONG);

			}  
		}  else  if(v.getId()==R.id.buttonShare){

			ConnectivityManager connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {


				// The place's name, floor name and address are read from the static CurrentContext
				// at click time.
				final String shareBody="I recommend this app nobleGESTURE, download from your android device at goo.gl/o20aV\n\nI am contexted at \n"+CurrentContext.context_name+"\n"+CurrentContext.floor_name+"\n"+ CurrentContext.context_address;
				final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Try this cool new app nobleGESTURE");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));


			}
			else{

				MainActivity.ShowAsToastAlways(mainActivity, "No Data Connection or Wifi", Toast.LENGTH_LONG);

			}
		} else  if(v.getId()==R.id.buttonGetStarted){
			dismiss();
		}
	}
	/**
	 * Refreshes the status text from CurrentContext, and leaves it unchanged while no place name
	 * is set. It must only run after onCreateView, because textViewCurrentContext is assigned
	 * there.
	 */
	public void updateContext() {
		if(CurrentContext.context_name.equals("")){

		}
		else{

			// Html.fromHtml turns the br and b tags into line breaks and bold text.
			this.textViewCurrentContext.setText(Html.fromHtml("Congratulations! You are succesfully contexted at <br><br><br><b>"+CurrentContext.context_name+":"+CurrentContext.floor_name+"</b><br>"+CurrentContext.context_address+"<br><br><br>Now go ahead and share your location and Invite friends and contacts"));		
		}
	}
	@Override
	public void onStop(){
		// Clearing the static reference on stop stops outside callers from updating a dialog that
		// is no longer visible.
		MainActivity.pDialogHelp=null;
		super.onStop();
	}
	@Override
	public void onStart(){
		super.onStart();
		MainActivity.pDialogHelp=this;
	}
	
}
