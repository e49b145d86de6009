/*
 * Presents a dialog whose WebView loads maps1.html from MainActivity.serverIp, with JavaScript on
 * and a JavaScriptInterface exposed to the page as Android. A separate ProgressDialog, built in
 * the constructors, tracks loading. onPageStarted shows it, the chrome client copies load progress
 * into it, and onPageFinished relabels its button and title once a direct load ends. Navigation is
 * confined to pages under the same server root. The progress dialog is dismissed when the
 * fragment's view is destroyed.
 */
package rentator.noblegesture;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DialogMapsContext extends SherlockDialogFragment {

	private WebView webView = null;
	ProgressDialog progressDialog=null;
	/**
	 * The hint text is kept in this field and used as the progress dialog's message.
	 */
	String messageString="";
	private MainActivity mainActivity;

	/**
	 * The framework recreates fragments through this no-argument constructor, so it takes the
	 * static activity instance. Both constructors set up the progress dialog the same way.
	 */
	public DialogMapsContext(){
		
		this.mainActivity = (MainActivity) MainActivity.main_activity_instance;
		progressDialog=new ProgressDialog(mainActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// This button only closes the progress window, and the map dialog underneath stays open.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Got it!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});


		progressDialog.setTitle("Please wait while we load the google maps...");
		messageString="Note that first loading of maps is delayed. Second time onwards its much quicker.\n"+
				"In the maps window, enter the first few characters of the Location and wait for a drop-down list. Select one of the locations in drop-down to proceed";
		progressDialog.setMessage(messageString);
	}
	public DialogMapsContext(MainActivity mainAct){
		this.mainActivity = mainAct;
		progressDialog=new ProgressDialog(mainActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Got it!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});


		progressDialog.setTitle("Please wait while we load the google maps...");
		messageString="Note that first loading of maps is delayed. Second time onwards its much quicker.\n"+
				"In the maps window, enter the first few characters of the Location and wait for a drop-down list. Select one of the locations in drop-down to proceed";
		progressDialog.setMessage(messageString);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View fragView = inflater.inflate(R.layout.layout_select_context_maps, container, false);
		webView = (WebView) fragView.findViewById(R.id.webView1);
		// From API 16 on, the WebView is drawn with a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		setupWebView();
		return fragView;
	}

	/**
	 * Configures the WebView and starts the load. It runs from onCreateView after webView is
	 * assigned. Any exception is shown as a short toast instead of being thrown.
	 */
	public void setupWebView() {
		try {

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.requestFocus(View.FOCUS_DOWN);
			// Let the WebView take focus on touch so its input fields can receive the keyboard
			webView.setOnTouchListener (new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					// Returning false leaves the event unconsumed, so the WebView still scrolls
					// and handles taps itself.
					return false;
				}
			});
			WebViewClient webClient = new WebViewClient() {
				private final int PAGE_STARTED = 1;
				private final int PAGE_REDIRECTED = 2;        
				// Records whether the last event was a page start or a redirect. onPageFinished
				// acts only after a start.
				private int webViewPreviousState;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlNewString){
					webViewPreviousState = PAGE_REDIRECTED;
					// only the app's own page may reach the Android interface
					if (urlNewString.startsWith("http://"+MainActivity.serverIp+"/"))
						webView.loadUrl(urlNewString);
					return true;
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					webViewPreviousState = PAGE_STARTED;
					if(progressDialog==null || !progressDialog.isShowing())
						progressDialog.show();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// A finish that follows a redirect is skipped. Loading Complete is set only
					// when the load came straight from onPageStarted.
					if(webViewPreviousState == PAGE_STARTED){
						Button b=progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						if(b!=null)
							b.setText("Close and Proceed");
						progressDialog.setTitle("Loading Complete...");
						if(progressDialog!=null){
							progressDialog.setProgress(100);
						}

					}
				}
			};
			
			// The bridge gets both the activity and this dialog, and the page's JavaScript reaches
			// it under the name Android.
			webView.addJavascriptInterface(new JavaScriptInterface(mainActivity, this), "Android");
			webView.setWebViewClient(webClient);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					if(progressDialog!=null){
						// progress runs from 0 to 100, which matches the ProgressDialog's default
						// maximum of 100.
						progressDialog.setProgress(progress);
					}
				}
			});
			webView.loadUrl("http://"+MainActivity.serverIp+"/maps1.html");
			
		}catch(Exception e) {

			MainActivity.ShowAsToast(getActivity(), "Error null"+e.getMessage(), Toast.LENGTH_SHORT);
		}

	} 

	@Override
	public void onDestroyView() {
		// Dismissing here keeps the progress window from staying on screen after the map dialog's
		// view is gone.
		progressDialog.dismiss();
		super.onDestroyView();
	}

}
