/*
 * Keeps one shared, app-wide list of questions and a parallel list holding each question's
 * answers, and shows them as an expandable list with questions as groups and answers as children.
 * The static add and remove methods keep the two lists index-aligned: a question and its answer
 * list always sit at the same position. Saved state lives in SharedPreferences as two JSON
 * strings. deserializeLists restores the questions and then the answers, and serializeArrayQ and
 * serializeArrayA write them back, with answers tied to questions purely by position. Row views
 * are reused through a ViewHolder kept in each view's tag.
 */
package rentator.noblegesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data is static, so every adapter instance and the static helpers share the same lists; an
 * instance adds only the inflater and the click target.
 */
class MyListAdapterMyQuestions extends BaseExpandableListAdapter implements View.OnClickListener {


	/**
	 * Group order of the list; entry i owns the answers at answersList index i.
	 */
	private static ArrayList<QuestionForContext> questionsList = new ArrayList<QuestionForContext>();
    /**
     * One inner list per question, at the same index as that question, with the newest answer
     * first when added through addItemToChildList.
     */
    private static ArrayList<ArrayList<AnswersForContext>> answersList = new ArrayList<ArrayList<AnswersForContext>>();
    /**
     * The Q key holds a JSON array of question objects; the A key holds a JSON array of arrays,
     * one inner array of answer objects per question position.
     */
    private static String SHARED_PREFS_FILE = "MY_CONTEXTS_FILE";
    private static String SHARED_PREFS_STRING_Q = "MY_CONTEXTS_Q";
    private static String SHARED_PREFS_STRING_A = "MY_CONTEXTS_A";
	LayoutInflater minflater = null;
	
	/**
	 * Each constructor call replaces this, and child rows attach it as the click listener of their
	 * thanks buttons.
	 */
	public static TabContentFragmentMyQuestions tabContentFragmentMyQuestions = null;
	
    public Timer autoUpdate = null;

    /**
     * Finds the question by equals, which compares serverAutoQuestionId, and puts the answer at
     * the front of its list. It returns after the first insert; if that list already contains the
     * answer, the search goes on to later entries, and if no question matches, nothing changes.
     */
    public static void addItemToChildList(QuestionForContext qInp, AnswersForContext a){
    	
    	for(int i=0; i<questionsList.size(); i++){
    		if(questionsList.get(i).equals(qInp))
    		{
    			ArrayList<AnswersForContext> ansList = answersList.get(i);
    			if (ansList != null && !ansList.contains(a)){
    				try{
    					ansList.add(0, a);
    				}
    				catch (Exception e){
    					e.printStackTrace();
    				}
    				return;
    			}
    		}
    	}    	
    }
    
    /**
     * New questions go to index 0 with a fresh empty answer list, so both lists shift together and
     * stay aligned. A question whose server id is already listed is ignored.
     */
    public static void addItemToList(QuestionForContext q){    	
    	
    	if (questionsList != null && !questionsList.contains(q)){
    		questionsList.add(0, q);
            ArrayList<AnswersForContext> ansList = new ArrayList<AnswersForContext>();
            answersList.add(0, ansList);
    	}
    }
    
    /**
     * Appends rather than prepends, so restoring from storage keeps the saved order, which
     * deserializeArrayA needs to pair answer arrays by index.
     */
    public static void addItemToListSerialzing(QuestionForContext q){    	
    	
    	if (questionsList != null && !questionsList.contains(q)){
    		questionsList.add(q);
            ArrayList<AnswersForContext> ansList = new ArrayList<AnswersForContext>();
            answersList.add(ansList);
    	}
    }
    
    public static void initList(){
    }

    /**
     * Positions at or beyond the list size are ignored; both lists lose the same index.
     */
    public static void removeEntry(int position){
    	if(questionsList.size() > position){
    		questionsList.remove(position);
    		answersList.remove(position);
    	}
    }
    
    public static void removeAllEntries(){
    	if(questionsList != null){
    		questionsList.clear();
    		answersList.clear();
    	}
    }
    
    public MyListAdapterMyQuestions(Context context, TabContentFragmentMyQuestions parent) {
    	tabContentFragmentMyQuestions = parent;
    	minflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	/**
	 * Runs only while no questions are held, so a second call does not duplicate entries.
	 * Questions must load first because deserializeArrayA pairs its arrays with existing question
	 * positions.
	 */
	public static void deserializeLists() {
		if (questionsList.size() == 0){
			deserializeArrayQ();
			deserializeArrayA();
		}
		
	}    
    
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		int size = 0;
		if(groupPosition < answersList.size()){
			ArrayList<AnswersForContext> a = answersList.get(groupPosition);
			if (a != null){
				size = a.size();
			}
		}
		return size;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
        if (convertView == null) {
			convertView = minflater.inflate(R.layout.layout_fragment_myquestions_list_item_child, parent, false);

			holder = new ViewHolder();
			holder.qTextView = (TextView) convertView.findViewById(R.id.textViewAnswers);
			holder.timerTextView = (TextView) convertView.findViewById(R.id.textViewTimerMy);
			holder.ratingTextView = (TextView) convertView.findViewById(R.id.textViewRating);
			holder.buttonThanks = (ImageButton) convertView.findViewById(R.id.buttonThanks);
			// Thanks clicks go to the fragment, not to this adapter's own empty onClick.
			holder.buttonThanks.setOnClickListener(tabContentFragmentMyQuestions);		

			convertView.setTag(holder);

        } else {
			holder = (ViewHolder) convertView.getTag();
		}


        ArrayList<AnswersForContext> a = answersList.get(groupPosition);
		if (a != null && childPosition < a.size()){
			AnswersForContext ans = a.get(childPosition);
			if(ans != null){
				holder.qTextView.setText(ans.answer + "");
				holder.ratingTextView.setText(ans.rating);
				// The server answer id and the answer object stay on the holder, so the row's
				// click handler can tell which answer was tapped.
				holder.serverAnswerId = ans.serverAutoAnswerId;
				holder.timerTextView.setText(ans.timestamp);
				
				holder.ansObject = ans;
			}
		}
		// The blue icon marks an answer whose thanks were sent or received; otherwise the plain
		// icon resets a recycled row.
		if(holder.ansObject.thanksSentReceived) holder.buttonThanks.setImageResource(R.drawable.rating_good_blue);
		else holder.buttonThanks.setImageResource(R.drawable.rating_good);
		return convertView;
	}

	public int getCount(){
		return questionsList.size();
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}
	@Override
	public int getGroupCount() {
		return questionsList.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are simply positions, so prepending a question changes the id of every existing
		// group.
		return groupPosition;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        if (convertView == null) {
			convertView = minflater.inflate(R.layout.layout_fragment_myquestions_list_item_parent, parent, false);

			holder = new ViewHolder();
			holder.qTextView = (TextView) convertView.findViewById(R.id.textViewQuestion);
			holder.contextTextView = (TextView) convertView.findViewById(R.id.textViewContext);
			holder.nbOfResponsesTextView = (TextView) convertView.findViewById(R.id.textViewNumberOfResponses);
			holder.ratingTextView = (TextView) convertView.findViewById(R.id.textViewRating);
			holder.timerTextView = (TextView) convertView.findViewById(R.id.textViewTimerMy);
			holder.buttonThanksReceived = (ImageView) convertView.findViewById(R.id.buttonThanksReceived);

			// Set once when the row is first inflated, so reused rows keep the transparent
			// background.
			holder.buttonThanksReceived.setBackgroundColor(Color.TRANSPARENT);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		QuestionForContext q = questionsList.get(groupPosition);
		if (q != null) {

			holder.qTextView.setText(q.question);
			holder.contextTextView.setText(q.context + ": " + q.context_floor_name);
			holder.ratingTextView.setText(q.rating);
			
			// Overwrites the rating just set, so group rows always show an empty rating.
			holder.ratingTextView.setText("");

			holder.timerTextView.setText(q.timestamp);

			// Two localQuestionId markers flag an answer posted as a question: the first shows the
			// plain thanks icon while waiting, the second, set by updateThanksStatus, shows the
			// blue icon. Both hide the response count.
			if(q.localQuestionId.compareTo(DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING) == 0){
				holder.ratingTextView.setText("");

				holder.buttonThanksReceived.setVisibility(View.VISIBLE);
				holder.buttonThanksReceived.setImageResource(R.drawable.rating_good);
				holder.nbOfResponsesTextView.setText("");
			}
			else if(q.localQuestionId.compareTo(DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING_RECEIVED_INP) == 0){
				holder.buttonThanksReceived.setVisibility(View.VISIBLE);
				holder.buttonThanksReceived.setImageResource(R.drawable.rating_good_blue);
				holder.nbOfResponsesTextView.setText("");
			}

			else
			{
				// A zero timeout greys the timer; other rows clear the grey a recycled row may keep.
				if(q.timeout == 0)
					holder.timerTextView.setBackgroundColor(Color.GRAY);
				else
					holder.timerTextView.setBackgroundColor(Color.TRANSPARENT);

				holder.buttonThanksReceived.setVisibility(View.INVISIBLE);

				if (answersList != null && answersList.get(groupPosition) != null){
					// A question with three answers shows "[3]".
					holder.nbOfResponsesTextView.setText("[" + answersList.get(groupPosition).size() + "]");
				}
				else{
					holder.nbOfResponsesTextView.setText("[0]");
				}
			}

			holder.timerTextView.setText(q.timestamp + "");
		}
		return convertView;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	@Override
	public boolean isEmpty() {
		return (getCount()==0);
	}

	public Object getItem(int position){
		return questionsList.get(position);
	}

	public long getItemId(int position){
		return position;
	}

	public int getViewTypeCount(){
        return 1;
	}

	public boolean isEnabled(int position){
        return true;
	}

    public void onClick(View v){

    }

    static class ViewHolder {
		TextView qTextView;
		TextView contextTextView;
		TextView nbOfResponsesTextView;
		TextView ratingTextView;
		TextView timerTextView;
		ImageButton buttonThanks;

        ImageView buttonThanksReceived;

		String serverAnswerId = "";
		AnswersForContext ansObject = null;
	}

	/**
	 * Does nothing if questions are already held. An empty stored string means nothing has been
	 * saved yet. Numbers and booleans were written as JSON values; getString returns their text,
	 * which is then parsed. A missing key raises JSONException, which stops the loop but keeps the
	 * entries added before it.
	 */
	public static void deserializeArrayQ()
	{
		if(questionsList.size() > 0)
			return;

		SharedPreferences prefs = MainActivity.main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

		String stored = prefs.getString(SHARED_PREFS_STRING_Q, "");
		
		if(stored.compareTo("") != 0)
		{
			try {
				JSONArray jsonList = new JSONArray(stored);
				
				for(int i=0; i < jsonList.length(); i++)
				{
					JSONObject j = jsonList.getJSONObject(i);
					
					QuestionForContext q = new QuestionForContext();
					
		    		q.localQuestionId = j.getString("lq");
		    		q.serverAutoQuestionId = j.getString("sa");
		    		q.serverGeneratedQuestionId = j.getString("sg");

		    		q.question = j.getString("qq");
		    		q.context = j.getString("c");
		    		q.context_floor = j.getString("cf");
		    		q.context_floor_name = j.getString("cfn");
		    		q.rating = j.getString("ra");
		    		q.timeout = Integer.parseInt(j.getString("to"));
		    		q.timestamp = j.getString("ts");
		    		q.messageRead = Boolean.parseBoolean(j.getString("mr"));
                    		    		
		    		addItemToListSerialzing(q);
					
				}

				// The toast appears only when the whole stored array was read without an
				// exception.
				MainActivity.ShowAsToast(MainActivity.main_activity_instance, 
						"De Serializing my view Q", Toast.LENGTH_SHORT);


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rewrites the whole Q key from the current list, skipping null entries; commit writes
	 * synchronously, and its boolean result is ignored.
	 */
	public static void serializeArrayQ()
	{
		SharedPreferences prefs = MainActivity.main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		
		try{
			
			JSONArray jsonList = new JSONArray();
			
			for (int i=0; i < questionsList.size(); i++){
				QuestionForContext q = questionsList.get(i);
				
				if(q != null){
					JSONObject j = new JSONObject();
					
					j.put("lq",  q.localQuestionId);
					j.put("sa",  q.serverAutoQuestionId);
					j.put("sg", q.serverGeneratedQuestionId);
					
					j.put("qq",  q.question);
					j.put("c", q.context);
					j.put("cf", q.context_floor);
					j.put("cfn", q.context_floor_name);
					j.put("ra", q.rating);
					j.put("to",  q.timeout);
					j.put("ts",  q.timestamp);
					j.put("mr",  q.messageRead);
					
					jsonList.put(j);
				}
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString(SHARED_PREFS_STRING_Q, jsonList.toString());
			
			editor.commit();
		}

		catch (JSONException e) {
			e.printStackTrace();
		}

	}

    /**
     * Needs the questions restored first: with none, it returns, because answer arrays attach to
     * questions by index.
     */
    public static void deserializeArrayA()
	{
		if(questionsList.size() == 0)
			return;
		
		SharedPreferences prefs = MainActivity.main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

		String stored = prefs.getString(SHARED_PREFS_STRING_A, "");
		
		if(stored.compareTo("") != 0)
		{
			try {
				JSONArray jsonArrayParent = new JSONArray(stored);
				
				// Answer arrays beyond the restored questions are left out.
				for (int parentIndex = 0; parentIndex < jsonArrayParent.length() && parentIndex < answersList.size(); parentIndex++)
				{
					final JSONArray jsonArrayChild = jsonArrayParent.getJSONArray(parentIndex);
					final ArrayList<AnswersForContext> ansList = answersList.get(parentIndex);
					
					if (ansList != null)
					{
						for (int childIndex = 0; childIndex < jsonArrayChild.length(); childIndex++)
						{							
							final JSONObject j = jsonArrayChild.getJSONObject(childIndex);
							
							// Empty objects are skipped; the rest are appended in saved order, so
							// the newest-first order is kept.
							if(j.length() > 0)
							{
					    		final AnswersForContext a = new AnswersForContext();

					    		a.serverAutoAnswerId = j.getString("sa");
					    		a.serverAutoQuestionId = j.getString("saq");

					    		a.answer = j.getString("aa");
					    		a.context = j.getString("c");
					    		a.context_floor = j.getString("cf");
					    		a.context_floor_name = j.getString("cfn");
					    		a.rating = j.getString("ra");
					    		a.timeout = Integer.parseInt(j.getString("to"));
					    		a.timestamp = j.getString("ts");
					    		a.thanksSentReceived = Boolean.parseBoolean(j.getString("tsr"));
					    			
					    		ansList.add(a);
							}
						}
					}
				}
				MainActivity.ShowAsToast(MainActivity.main_activity_instance, 
						"De Serializing my view", Toast.LENGTH_SHORT);


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Writes one inner array per non-null answer list, in question order, so outer index i matches
	 * question i in the Q key.
	 */
	public static void serializeArrayA()
	{
		SharedPreferences prefs = MainActivity.main_activity_instance.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		
		try{
			
			JSONArray jsonArrayParent = new JSONArray();
			
			for (int parentIndex=0; parentIndex < answersList.size(); parentIndex++){
				ArrayList<AnswersForContext> ansList = answersList.get(parentIndex);
				
				if(ansList!= null)
				{
					JSONArray jsonArrayChild = new JSONArray();

					for(int childIndex = 0; childIndex < ansList.size(); childIndex++)
					{
						final AnswersForContext a = ansList.get(childIndex);
						if (a != null){				    		
				    		JSONObject j = new JSONObject();
				    			
				    		j.put("sa", a.serverAutoAnswerId);
				    		j.put("saq", a.serverAutoQuestionId);

				    		j.put("aa", a.answer);
				    		j.put("c", a.context);
				    		j.put("cf", a.context_floor);
				    		j.put("cfn", a.context_floor_name);
				    		j.put("ra", a.rating);
				    		j.put("to", a.timeout);
				    		j.put("ts", a.timestamp);
				    		j.put("tsr", a.thanksSentReceived);
				    			
				    		jsonArrayChild.put(j);
						}
					}
					
					jsonArrayParent.put(jsonArrayChild);
				}
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString(SHARED_PREFS_STRING_A, jsonArrayParent.toString());
			
			editor.commit();
		}

		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Marks an answer-as-question entry as thanked once the matching server answer id arrives
	public static void updateThanksStatus(String autoServerAnswerId)
	{
		for(int i=0; i<questionsList.size(); i++)
		{
			QuestionForContext qLocal = questionsList.get(i);

			if(qLocal.localQuestionId.compareTo(DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING) == 0)
			{
				// Such an entry's serverAutoQuestionId is the marker followed by the answer id. If
				// the marker is M and the stored id is "M42", removing M leaves "42", which
				// matches an incoming "42".
				String serverAnswerId = qLocal.serverAutoQuestionId.replace(DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING, "");
				
				if(autoServerAnswerId.compareTo(serverAnswerId) == 0)
				{
					// Switching the marker makes getGroupView show the blue icon. The loop has no
					// break, so every matching entry is updated.
					qLocal.localQuestionId = DialogAnswerQuestion.ANSWER_AS_QUESTION_STRING_RECEIVED_INP;
				}
			}
		}
	}

}
