package tech.evralia.timekeeping.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcasts that AlarmStore's pending intents name: a reminder that is due goes to
 * AlarmStore.receive, and its Snooze and Dismiss actions go to AlarmStore.handleAction.
 */
public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AlarmStore.ACTION_FIRE.equals(intent.getAction())) AlarmStore.receive(context, intent);
        else AlarmStore.handleAction(context, intent);
    }
}
