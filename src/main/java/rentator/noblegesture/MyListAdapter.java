/*
 * Keeps one static list of QuestionForContext items that every adapter instance shares, and shows
 * each item as a list row with its question, context and floor name, rating and timestamp. The
 * static helpers add, remove and clear entries. addItemToList puts new items at the front and
 * records the greatest serverAutoQuestionId seen in maxQuestionLoaded. serializeArray saves the
 * list as a JSON array of short-keyed objects in a private SharedPreferences file.
 * deserializeArray rebuilds the list from that file only when it is empty, and both persistence
 * methods need MainActivity.main_activity_instance to be set.
 */
package rentator.noblegesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MyListAdapter extends BaseAdapter
{

    /**
     * Caches a row's text views so a recycled row can skip findViewById; getView stores it as the
     * row's tag.
     */
    static class ViewHolder {
        TextView qTextView;
        TextView contextTextView;
        TextView ratingTextView;
        TextView timerTextView;
    }


    /**
     * Holds the greatest server id added so far, compared as strings (lexicographically), and
     * starts at "0".
     */
    public static String maxQuestionLoaded = "0";

    /**
     * Static, so every adapter instance and every static helper reads and writes this same list;
     * index 0 holds the most recently added item.
     */
    private static ArrayList<QuestionForContext> questionsList = new ArrayList<QuestionForContext>();

    private static String SHARED_PREFS_FILE = "LIVE_CONTEXTS_FILE";
    private static String SHARED_PREFS_STRING = "LIVE_CONTEXTS";

    public MyListAdapter(Context c, TabContentFragment t)
    {
            // The fragment goes into a static field, so each new adapter replaces the one held for
            // all instances.
            tabContentFragment = t;
        minflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Duplicates are found with contains, which uses QuestionForContext.equals; a duplicate is
     * ignored and maxQuestionLoaded stays as it was. Example: with the max at "3", adding an item
     * with id "5" sets the max to "5" and puts the item at index 0.
     */
    public static void addItemToList(QuestionForContext q)
    {
        startTimer();
        if(!questionsList.contains(q))
        {
            if(maxQuestionLoaded.compareTo(q.serverAutoQuestionId) < 0)
                maxQuestionLoaded = q.serverAutoQuestionId;

            questionsList.add(0,q);
        }
    }


    public static void initList()
    {
    }


    public static void removeEntry(int position) {
        // Positions at or beyond the list size are ignored; a negative position is not checked
        // here.
        if(questionsList.size() > position)
            questionsList.remove(position);
    }

    public static void removeAllEntries()
    {
        if(questionsList != null)
        {
            questionsList.clear();
        }
    }

    public static boolean listIsEmpty()
    {
        if(questionsList != null && questionsList.size() == 0)
            return true;
        else
            return false;
    }

    LayoutInflater minflater = null;

    public static TabContentFragment tabContentFragment = null;

    public static Timer autoUpdate = null;


    public static void startTimer()
    {
    }




    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return questionsList.size() ;
    }

    @Override
    public Object getItem(int position) {
        return questionsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's current position, so it shifts whenever an item is inserted at the
        // front.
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
        // A row is inflated and its holder built only when the list view offers no recycled view
        // to reuse.
        if(convertView == null)
        {
            view = minflater.inflate(R.layout.layout_fragment_live_list_item, parent, false);


            holder = new ViewHolder();

            holder.qTextView = (TextView) view.findViewById(R.id.textViewQuestion);
            holder.contextTextView = (TextView) view.findViewById(R.id.textViewContext);
            holder.ratingTextView = (TextView) view.findViewById(R.id.textViewRating);
            holder.timerTextView = (TextView) view.findViewById(R.id.textViewTimer);

            view.setTag(holder);

        }
        else
        {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        QuestionForContext q = questionsList.get(position);

        if(q != null) {
            holder.qTextView.setText(q.question);
            holder.contextTextView.setText(q.context + ": "+q.context_floor_name);
            holder.ratingTextView.setText(q.rating);
            // A timeout of zero gives the timer cell a gray background.
            if (q.timeout == 0)
            {
                holder.timerTextView.setBackgroundColor(Color.GRAY);
            }
            // Concatenating with an empty string turns the timestamp into text for setText.
            holder.timerTextView.setText("" + q.timestamp);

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

    public void removeItemFromList(QuestionForContext q)
    {
        questionsList.remove(q);
    }

    /**
     * Runs only when the in-memory list is empty and appends items in stored order, which matches
     * the list order serializeArray wrote. A missing key or malformed JSON throws JSONException,
     * which ends the loop, keeps the items parsed so far and skips the toast.
     */
    public static void deserializeArray() {
        if(questionsList.size() <= 0) {
            SharedPreferences sharedPreferences = MainActivity.main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE,Context.MODE_PRIVATE);
            String arrayListString = sharedPreferences.getString(SHARED_PREFS_STRING, "");
            if (arrayListString.compareTo("") != 0)
            {
                try {
                    JSONArray jsonList = new JSONArray(arrayListString);
                    for (int l = 0; l < jsonList.length(); l++)
                    {
                        JSONObject j = jsonList.getJSONObject(l);
                        QuestionForContext q = new QuestionForContext();
                        q.localQuestionId = j.getString("lq");
                        q.serverAutoQuestionId = j.getString("sa");
                        q.serverGeneratedQuestionId = j.getString("sg");
                        q.question = j.getString("qq");
                        q.context = j.getString("c");
                        q.context_floor = j.getString("cf");
                        q.context_floor_name = j.getString("cfn");
                        q.rating = j.getString("ra");
                        // getString returns the stored number as text, which is parsed back to an
                        // int here; "mr" is handled the same way with parseBoolean.
                        q.timeout = Integer.parseInt(j.getString("to"));
                        q.timestamp = j.getString("ts");
                        q.messageRead = Boolean.parseBoolean(j.getString("mr"));

                        questionsList.add(q);
                    }
                    MainActivity.ShowAsToast(MainActivity.main_activity_instance,"De Serializing live view",Toast.LENGTH_SHORT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Replaces the stored array with the whole current list, skipping null entries; commit writes
     * synchronously.
     */
    public static void serializeArray() {

        SharedPreferences sharedPreferences = MainActivity.main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE,Context.MODE_PRIVATE);
        try {
            JSONArray jsonList = new JSONArray();
            for (int i = 0; i < questionsList.size(); ++i) {
                QuestionForContext q = questionsList.get(i);
                if(q!= null)
                {
                    JSONObject j = new JSONObject();
                    j.put("lq", q.localQuestionId);
                    j.put("sa", q.serverAutoQuestionId);
                    j.put("sg", q.serverGeneratedQuestionId);
                    j.put("qq", q.question);
                    j.put("c", q.context);
                    j.put("cf", q.context_floor);
                    j.put("cfn", q.context_floor_name);
                    j.put("ra", q.rating);
                    // timeout and messageRead are stored as a JSON number and a JSON boolean,
                    // which deserializeArray reads back through getString and parses.
                    j.put("to", q.timeout);
                    j.put("ts", q.timestamp);
                    j.put("mr", q.messageRead);
                    jsonList.put(j);
                }
            }
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString(SHARED_PREFS_STRING, jsonList.toString());
            sharedPreferencesEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
