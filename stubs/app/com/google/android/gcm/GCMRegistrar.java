/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves. There is no
 * push service behind it: register makes a registration id on the device, keeps it, and hands
 * it to the app's GCMIntentService as the push service would. Messages reach that service as
 * com.google.android.c2dm.intent.RECEIVE intents, delivered by whoever plays the host.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String PREFS = "com.google.android.gcm";
    private static final String PREF_REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device counts as able to receive: there is no push service to look for. */
    public static void checkDevice(Context context) {
    }

    /** Fails when the app does not declare its own C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.permissions != null)
                for (PermissionInfo declared : info.permissions)
                    if (permission.equals(declared.name))
                        return;
        } catch (PackageManager.NameNotFoundException e) {
            // falls through to the failure below
        }
        throw new IllegalStateException("Application does not define permission " + permission);
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PREF_REGISTRATION_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        prefs(context).edit().putString(PREF_REGISTRATION_ID, registrationId).commit();
        context.startService(serviceIntent(context).putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        prefs(context).edit().remove(PREF_REGISTRATION_ID).commit();
        context.startService(serviceIntent(context).putExtra(EXTRA_UNREGISTERED, registrationId));
    }

    /** Nothing is held for the activity, so nothing is released. */
    public static void onDestroy(Context context) {
    }

    private static Intent serviceIntent(Context context) {
        return new Intent(ACTION_REGISTRATION)
                .setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
