/*
 * Backs the About tab: it inflates the settings layout and answers send, clear and cancel clicks
 * with toasts, where send first requires non-empty text in textQuestion.
 */
package rentator.noblegesture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

public class TabContentFragmentSettings extends SherlockFragment implements
		View.OnClickListener,FragmentTabInterfaceToGetText  {
	private final String mText;

	/**
	 * Registers itself as the activity's tabSettings; the constructor taking a label does not.
	 */
	public TabContentFragmentSettings()
	{
		this.mText = "About";
		MainActivity mainActivity = (MainActivity)MainActivity.main_activity_instance;
		mainActivity.tabSettings = this;
	}
	
	public TabContentFragmentSettings(String text) {
		mText= text;
	}

	@Override
	public String getText() {
		return mText;
	}

	@Override
	public void onClick(View v) {

		// The field is found through the clicked view's root view and read only by the send
		// branch.
		EditText textAskQuestion = (EditText) v.getRootView().findViewById(R.id.textQuestion);
		if (v.getId() == R.id.buttonSend)
		{
			// check edit text
			if(textAskQuestion.getText().toString().compareTo("")==0)
			{
				MainActivity.ShowAsToastAlways(getActivity(),"Text Not Entered", Toast.LENGTH_SHORT);
				// Returning here skips the send toast when the text is empty.
				return;
			}
			MainActivity.ShowAsToast(getActivity(),"Send Ok - Interact View -- Button clicked -- tabfragment", Toast.LENGTH_SHORT);
		}
		if (v.getId() == R.id.buttonClear)
		{
			MainActivity.ShowAsToast(getActivity(),"Clear - Interact View -- Button clicked -- tabfragment", Toast.LENGTH_SHORT);
		}
		if (v.getId() == R.id.buttonCancel)
		{
			MainActivity.ShowAsToast(getActivity(),"Cancel - Interact View -- Button clicked -- tabfragment", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_fragment_settings_drawable, container, false);
	}
	
	
}
