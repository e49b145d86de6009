/*
 * Keeps a static, most-recent-first list of visited contexts, holds at most MAX_HISTORY_CONTEXTS
 * of them, and shows each as a row with its name, floor name and address. addItemToList moves a
 * context to the front, trims the oldest entry when the list is over the cap and saves at once.
 * The list is stored as JSON in its own SharedPreferences file and reloaded by the constructor
 * when memory holds none. The front entry also supplies the last-visited latitude and longitude,
 * with fixed fallback strings when the list is empty, and all persistence relies on
 * MainActivity.main_activity_instance.
 */
package rentator.noblegesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MyListAdapterHistoryContexts extends BaseAdapter
{

    /**
     * Shared by every instance through static methods; index 0 is the most recently visited
     * context.
     */
    private static ArrayList<HistoryContextData> historyContextList = new ArrayList<HistoryContextData>();
    private static String SHARED_PREFS_FILE = "HISTORY_CONTEXTS_FILE";
    private static String SHARED_PREFS_STRING = "HISTORY_CONTEXTS";
    /**
     * Example: with 20 entries, adding a new context makes 21, so the one at index 20 is dropped.
     * Re-adding a context already in the list keeps the size at 20, because the older copy is
     * removed first.
     */
    private static int MAX_HISTORY_CONTEXTS = 20;
    static class ViewHolder {
        TextView contextNameTextView;
        TextView contextAddressView;
    }


    public static boolean adapterIsEmpty()
    {
        if(historyContextList == null || historyContextList.isEmpty())
            return true;
        else
            return false;
    }

    public static void addItemToList(HistoryContextData context) // sort by last visited order.
    {
        // Removal uses HistoryContextData.equals, so an equal older entry leaves the list before
        // the context goes back in at the front.
        historyContextList.remove(context);
        historyContextList.add(0, context);

        if(historyContextList.size() > MAX_HISTORY_CONTEXTS)
        {
            historyContextList.remove(historyContextList.size()-1);
        }
        serializeArray(); // the visited contexts list is saved to the shared preferences here
    }

    /**
     * Loads only when the list is empty and appends entries in stored order, so the most recent
     * stays at index 0. A JSONException ends the loop and leaves the entries parsed so far in the
     * list.
     */
    public static void deserializeArray(){
        if(historyContextList.size() <= 0){
            SharedPreferences sharedPreferences = MainActivity.main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE,Context.MODE_PRIVATE);
            String arrayListString = sharedPreferences.getString(SHARED_PREFS_STRING,"");
            if(arrayListString.compareTo("")!=0){
                try{
                    JSONArray jsonList = new JSONArray(arrayListString);
                    for(int l=0;l<jsonList.length();++l){
                        JSONObject j = jsonList.getJSONObject(l);
                        HistoryContextData h = new HistoryContextData();
                        h.history_context_address = j.getString("ca");
                        h.history_context_name = j.getString("cn");
                        h.history_latitude = j.getString("lat");
                        h.history_longitude = j.getString("lon");
                        h.history_floor = j.getString("cf");
                        h.history_floor_name = j.getString("cfn");
                        historyContextList.add(h);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Overwrites the stored array with the full current list, skipping null entries; commit writes
     * synchronously.
     */
    public static void serializeArray(){
        SharedPreferences sharedPreferences = MainActivity.main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE,Context.MODE_PRIVATE);
        try{
            JSONArray jsonList = new JSONArray();
            for(int i=0;i<historyContextList.size();++i){
                HistoryContextData h = historyContextList.get(i);
                if(h!=null){
                    JSONObject j = new JSONObject();
                    j.put("ca",h.history_context_address);
                    j.put("cn",h.history_context_name);
                    j.put("lat",h.history_latitude);
                    j.put("lon",h.history_longitude);
                    j.put("cf",h.history_floor);
                    j.put("cfn",h.history_floor_name);
                    jsonList.put(j);
                }
            }
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString(SHARED_PREFS_STRING,jsonList.toString());
            sharedPreferencesEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    LayoutInflater minflater = null;
    public MyListAdapterHistoryContexts(Context c)
    {

        // Loading here fills the list from storage before the first getView, unless entries
        // already exist in memory.
        deserializeArray();
        minflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return historyContextList.size() ;
    }

    @Override
    public Object getItem(int position) {
        return historyContextList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder holder;
        if(convertView == null)
        {
            view = minflater.inflate(R.layout.layout_fragment_historyofcontext_list_item, parent, false);


            holder = new ViewHolder();

            holder.contextNameTextView = (TextView) view.findViewById(R.id.textViewContextHistory);
            holder.contextAddressView = (TextView) view.findViewById(R.id.textViewContextHistoryAddress);


            view.setTag(holder);

        }
        else
        {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        HistoryContextData c = historyContextList.get(position);

        if(c!=null)
        {
            // Shows the context name and floor name joined by a colon, with the address in the
            // second view.
            holder.contextNameTextView.setText("" + c.history_context_name + ": " + c.history_floor_name);
            holder.contextAddressView.setText(c.history_context_address);
        }

        return view;

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return (getCount() == 0);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Removes the entry only from memory; the stored copy changes the next time serializeArray
     * runs, as it does on each addItemToList.
     */
    public void removeItemFromList(HistoryContextData context)
    {
        historyContextList.remove(context);

    }

    /**
     * Returns the front entry's latitude exactly as stored, as a string.
     */
    public static String getLatitudeOfLastVisitedLocation()
    {
        String val = "12.9795"; // default when no context has been visited
        if(historyContextList!=null && historyContextList.size() > 0)
        {
            HistoryContextData h = historyContextList.get(0);
            val = h.history_latitude;
        }
        return val;

    }
    public static String getLongitudeOfLastVisitedLocation()
    {
        String val = "77.5908"; // default when no context has been visited
        if(historyContextList!=null && historyContextList.size() > 0)
        {
            HistoryContextData h = historyContextList.get(0);
            val = h.history_longitude;
        }
        return val;
    }

}
