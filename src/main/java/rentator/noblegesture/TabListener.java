/*
 * Drives one fragment per action bar tab. The first selection adds the fragment to
 * fragment_content, tagged with its getText label; later selections show it and unselection hides
 * it, so it is added only once. For the tab labelled Live, each selection invalidates its
 * MyListAdapter so the list is redrawn. clearOldFragment separately removes a tagged fragment that
 * is found and not detached.
 */
package rentator.noblegesture;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

public class TabListener implements ActionBar.TabListener {
	private Fragment mFragment=null;
	/**
	 * False until the first onTabSelected adds the fragment; afterwards only show is used.
	 */
	boolean initIsDone=false;
    
    public TabListener(Fragment fragment) {
        mFragment=fragment;
        initIsDone=false;
    }
	/**
	 * Works through the support fragment manager of MainActivity.main_activity_instance and
	 * commits its own transaction, apart from the tab callbacks.
	 */
	static public void clearOldFragment(String tag)
	{
		Fragment oldFrag = ((MainActivity)MainActivity.main_activity_instance).getSupportFragmentManager()
	        		.findFragmentByTag(tag);
	        if (oldFrag != null && !oldFrag.isDetached()) {       
	            FragmentTransaction ft = ((MainActivity)MainActivity.main_activity_instance).getSupportFragmentManager().beginTransaction();
	            ft.remove(oldFrag);
	            ft.commit();
	        }
	}
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction unused) {
    	//nothing to do on reselect
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    	if(initIsDone == false)
    	{
    		initIsDone=true;
			// The fragment must implement FragmentTabInterfaceToGetText, and the Live one must be
			// a TabContentFragment whose adapter is a MyListAdapter, or the casts throw.
			ft.add(R.id.fragment_content,mFragment,((FragmentTabInterfaceToGetText)mFragment).getText());
			//hack to make live tab's list updated at start.
			if(((FragmentTabInterfaceToGetText)mFragment).getText().compareTo("Live")==0)
			{
				{	TabContentFragment tabC =	(TabContentFragment) mFragment;
					MyListAdapter list = (MyListAdapter)tabC.getListAdapter();
					if(list!=null)
						list.notifyDataSetInvalidated();
				}
			}
    	}
    	else
		{
    		if(((FragmentTabInterfaceToGetText)mFragment).getText().compareTo("Live")==0)
    		{
				MyListAdapter list = (MyListAdapter) ((TabContentFragment) mFragment).getListAdapter();
				if(list!=null)
					list.notifyDataSetInvalidated();
    		}
	            ft.show(mFragment);
		}   
	}
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mFragment != null) {
        	// Hiding keeps the fragment attached, so the next selection can show it again without
        	// re-adding it.
        	ft.hide(mFragment);//hide the previous one to avoid creating it again
            }
    }   
}
