package com.daltevan.thinaer.sonarmobileandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts BootableService when the phone has booted and when the service asks to be started again
 * (AppConstants.ACTION_RESTART_SERVICE).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast routed here starts the service; the action is not checked, so boot and
        // restart requests are handled alike.
        context.startService(new Intent(context, BootableService.class));
    }
}
