package com.jalbenia.im.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.Gson;

/**
 * Sends and receives the app's broadcasts through the context it was got with. Receivers added
 * here are registered on that context, so an activity that unregisters its receiver in onDestroy
 * drops these registrations too.
 */
public class BroadcastManager {

    private final Context context;

    private BroadcastManager(Context context) {
        this.context = context;
    }

    /**
     * A manager bound to the given context.
     */
    public static BroadcastManager getInstance(Context context) {
        return new BroadcastManager(context);
    }

    /**
     * Registers the receiver for one action.
     */
    public void addAction(String action, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(action));
    }

    public void sendBroadcast(String action) {
        context.sendBroadcast(new Intent(action));
    }

    /**
     * A String payload travels as the extra "String"; any other payload as its Gson JSON text in
     * the extra "result".
     */
    public void sendBroadcast(String action, Object payload) {
        Intent intent = new Intent(action);
        if (payload instanceof String) {
            intent.putExtra("String", (String) payload);
        } else {
            intent.putExtra("result", new Gson().toJson(payload));
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
