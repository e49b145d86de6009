/*
 * Bridge object handed to the WebView inside the map dialog, so page scripts can read coordinates
 * and sizes and report back the place the user picked. The selected place is written into static
 * CurrentContextSelected fields, and the sub-context dialog then opens. Both size methods need the
 * dialog's view to exist, because they read it through getView().
 */
package rentator.noblegesture;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    Context mContext;
    DialogMapsContext dialogMapsLayout;
    DialogSubContext dialogSubContext = null;

    /** Instantiate the interface and set the context */
    JavaScriptInterface(Context c, DialogMapsContext t) {
        mContext = c;
        dialogMapsLayout = t;
    }

    @JavascriptInterface
    public String getLat() {
        return MyListAdapterHistoryContexts.getLatitudeOfLastVisitedLocation();
    }

    @JavascriptInterface
    public String getLong() {
        return MyListAdapterHistoryContexts.getLongitudeOfLastVisitedLocation();
    }

    @JavascriptInterface
    public String getHeight() {
        // Returns 65% of the view height as an integer string, for example a height of 1000
        // becomes "650".
        return "" + (int)(dialogMapsLayout.getView().getHeight()*0.65);
    }

    @JavascriptInterface
    public String getWidth() {
        // Same as getHeight but uses 87% of the width, for example a width of 800 becomes "696".
        return "" + (int)(dialogMapsLayout.getView().getWidth()*0.87);
    }

    public void showToast(String toast) {

    }

    @JavascriptInterface
    public void updateContext(String context_name, String latlong, String fulladdress, String contextId, String placeReference, String placeType){
        CurrentContextSelected.context_id = contextId;
        CurrentContextSelected.context_name = context_name;
        CurrentContextSelected.context_address = fulladdress;
        CurrentContextSelected.context_reference = placeReference;
        // latlong has the form "(lat,long)"; both parts are cut to 6 decimals
        String tempLat = latlong.substring(1, latlong.indexOf(","));
        if(tempLat.length() - tempLat.indexOf(".") > 7)
        {
            tempLat = tempLat.substring(0,tempLat.indexOf(".")+7);
        }
        CurrentContextSelected.latitude = tempLat;

        String tempLong = latlong.substring(latlong.indexOf(",")+1);
        tempLong = tempLong.substring(0,tempLong.length()-1);
        if(tempLong.length() - tempLong.indexOf(".") > 7)
        {
            tempLong = tempLong.substring(0,tempLong.indexOf(".")+7);
        }
        CurrentContextSelected.longitude = tempLong;

        // Shows the sub context selection dialog
        FragmentManager fm = dialogMapsLayout.getActivity().getSupportFragmentManager();

        // The activity comes from a static reference cast to MainActivity, and placeType is passed
        // on so that the dialog can offer matching sub contexts.
        new DialogSubContext((MainActivity)MainActivity.main_activity_instance,placeType,dialogMapsLayout).show(fm,"Select the sub Context");
    }

    public void updateContextFloor(String inpFloor){

    }
}
