/*
 * Gson parses the broadcast's "message" extra into a Message, and the database helper stores that
 * object together with the raw string it came from.
 */
package in.alnoro.alnoro.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Message;

/**
 * Receives the push broadcast and stores its message JSON, unread, for NotificationsActivity.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String raw = intent.getStringExtra("message");
        // A missing extra gives a null string, and Gson returns null for null input.
        Message message = new Gson().fromJson(raw, Message.class);
        DatabaseHelper.getInstance(context).addIncomingMessage(message, raw, false);
    }
}
