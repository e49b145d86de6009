/*
 * Receives push messages from the cloud messaging service, passes each one to
 * CommonUtilities.displayMessage, and turns it into a status-bar notification. The payload is a
 * JSON array, and the "QuestionOrAnswer" field of its first object chooses the notification text.
 * When a shared-preferences flag holds MainActivity.APPLICATION_STOPPED_GCM_TO_BE_STORED, the
 * parsed array is also appended to a JSON list of messages saved in the same preferences. On
 * registration, the ID is kept in a static field of CommonUtilities.
 */
package rentator.noblegesture;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "ZZZZZZ";

    private static void generateNotification(Context context, String message) {
        long when = System.currentTimeMillis();
        String temp_message_content = "";
        SharedPreferences pref_gcmMessagesDestroyed = context.getSharedPreferences(MainActivity.SHARED_PREFS_FILE_GCM_MESSAGES, Context.MODE_PRIVATE);
        String isMessageCheckRequired = pref_gcmMessagesDestroyed.getString(MainActivity.SHARED_PREFS_STRING_GCM_MESSAGES_DESTROYED, "");
        String m_previousMessages = pref_gcmMessagesDestroyed.getString(MainActivity.SHARED_PREFS_STRING_GCM_MESSAGES,"");
        JSONArray messagesArray = null;
        // Incoming messages are stored only while this flag holds
        // APPLICATION_STOPPED_GCM_TO_BE_STORED; otherwise messagesArray stays null and nothing is
        // saved.
        if(isMessageCheckRequired.compareTo(MainActivity.APPLICATION_STOPPED_GCM_TO_BE_STORED) == 0){
            try {
                // A stored value that fails to parse is replaced by a fresh empty array, so
                // earlier saved content is dropped rather than aborting the message.
                messagesArray = new JSONArray(m_previousMessages);
            } catch (JSONException e1) {
                messagesArray = new JSONArray();
            }
        }
        try {
            JSONArray jArray = new JSONArray(message);
            // Only the first object is read. An empty array or a missing key throws JSONException,
            // which skips both storing and the notification.
            JSONObject jsonObject = jArray.getJSONObject(0);
            String questionOrAnswer = jsonObject.getString("QuestionOrAnswer");
            if(questionOrAnswer.compareTo("question") == 0){
                // A new question has been broadcast
                String tempQuestion = jsonObject.getString("question");
                String tempContext = jsonObject.getString("context");
                temp_message_content = "Broadcast(" + tempContext + ") : " + tempQuestion;
            }
            else if(questionOrAnswer.compareTo("answer") == 0)
            {
                // Incoming answer
                String tempAnswer = jsonObject.getString("answerInp");
                // If "QuestionOrAnswer" matches none of the three values, temp_message_content
                // stays empty and a notification with blank text is still shown.
                temp_message_content = "Reply : " + tempAnswer;
            }
            else if(questionOrAnswer.compareTo("answer.thanks") == 0)
            {
                // Answer has been selected as like
                temp_message_content = "Reply : Your response has been Liked";
            }

            // Each message is nested as a whole array inside the stored list, for example
            // [[{...}],[{...}]]. Storing runs only after the text was built, so a failed key
            // lookup above saves nothing.
            if(messagesArray != null){
                messagesArray.put(jArray);
                SharedPreferences.Editor prefs_Editor = pref_gcmMessagesDestroyed.edit();
                prefs_Editor.putString(MainActivity.SHARED_PREFS_STRING_GCM_MESSAGES, messagesArray.toString());
                // commit writes synchronously, so the list is on disk before the notification is
                // posted.
                prefs_Editor.commit();
            }
        } catch (JSONException e) {
            // Malformed message: no notification is shown
            return;
        }

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance is brought forward and
        // the activities above it are closed, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and no flags mean every notification gets an equivalent PendingIntent.
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);

        String title = context.getString(R.string.app_name);

        Notification notification;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title).setContentText(temp_message_content).setSmallIcon(R.drawable.ic_launcher).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setContentIntent(intent);

        notification = builder.build();

        // Remove the notification on click
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification);
    }

    // GCM sender id
    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {

    }

    @Override
    public void onError(Context context, String errorId) {

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String recvStr = intent.getStringExtra("message");

        // The trailing newline reaches both the display helper and the JSON parser, which ignores
        // whitespace after the array.
        String message = recvStr+"\n";
        CommonUtilities.displayMessage(context, message);

        // notifies user
        generateNotification(context, message);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {

        // The ID lives only in this static field, so it lasts only as long as the process does.
        CommonUtilities.GCMRegistrationID = registrationId;
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {

    }

}
