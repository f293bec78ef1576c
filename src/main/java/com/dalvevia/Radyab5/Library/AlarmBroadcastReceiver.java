package com.dalvevia.Radyab5.Library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes the app through AlarmManager, repeating or once, and runs the MyInterface set by
 * setInterface on each alarm. The manifest declares it.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    // Time to the first alarm and between two repeating alarms
    private static final long INTERVAL_MS = 60 * 1000;

    // Request codes keep the one-time alarm from replacing the repeating one
    private static final int REQUEST_REPEATING = 0;
    private static final int REQUEST_ONE_TIME = 1;

    /**
     * Static, because the system makes a new receiver for each broadcast.
     */
    private static MyInterface myInterface;

    public void setInterface(MyInterface myInterface) {
        AlarmBroadcastReceiver.myInterface = myInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MyInterface work = myInterface;
        if (work != null) {
            work.run();
        }
    }

    public void SetAlarm(Context context) {
        getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MS, INTERVAL_MS,
                getPendingIntent(context, REQUEST_REPEATING));
    }

    public void CancelAlarm(Context context) {
        getAlarmManager(context).cancel(getPendingIntent(context, REQUEST_REPEATING));
    }

    public void setOnetimeTimer(Context context) {
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MS,
                getPendingIntent(context, REQUEST_ONE_TIME));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Flags 0: the app targets SDK 30, before FLAG_IMMUTABLE was required.
     */
    private static PendingIntent getPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, requestCode, intent, 0);
    }
}
