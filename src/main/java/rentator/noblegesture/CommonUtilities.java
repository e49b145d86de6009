package rentator.noblegesture;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {
    
	// GCM sender id (Google project number)
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

    /**
     * Tag used on log messages.
     */
    static final String TAG = 
    		"GCMDemo";

    /**
     * Holds "0" until something assigns a registration id.
     */
    public static String GCMRegistrationID = "0";
    
    
    
    
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers must register for DISPLAY_MESSAGE_ACTION and read the text from EXTRA_MESSAGE;
        // the broadcast goes out through whatever context is passed in.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "rentator.noblegesture.DISPLAY_NOBLE_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

}
