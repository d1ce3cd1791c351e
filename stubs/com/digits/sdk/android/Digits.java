// Stand-in for Digits phone sign-in (com.digits.sdk.android, not served). Instead of an SMS check
// by the vendor's service it asks for the phone number in an AlertDialog: the positive button
// answers success(session, number), or failure(DigitsException) when the number is empty.
package com.digits.sdk.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Digits extends Kit {
    private static final SessionManager sessionManager = new SessionManager();

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Shows the dialog over the resumed activity, which Fabric.with(context, new Digits()) tracks.
     */
    public static void authenticate(DigitsAuthConfig config) {
        Activity activity = Fabric.getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("Digits needs Fabric.with(context, new Digits()) and a resumed activity");
        }
        askPhoneNumber(activity, config.themeResId, config.callback);
    }

    static void askPhoneNumber(Context context, int themeResId, final AuthCallback callback) {
        final EditText input = new EditText(context);
        input.setId(android.R.id.edit);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint("Phone number with country code");
        AlertDialog.Builder builder = themeResId == 0
                ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeResId);
        builder.setTitle("Your phone number")
                .setView(input)
                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString().trim();
                        if (number.isEmpty()) {
                            callback.failure(new DigitsException("No phone number entered"));
                        } else {
                            DigitsSession session = new DigitsSession(number);
                            sessionManager.activeSession = session;
                            callback.success(session, number);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static class SessionManager {
        private DigitsSession activeSession;

        public void clearActiveSession() {
            activeSession = null;
        }
    }
}
