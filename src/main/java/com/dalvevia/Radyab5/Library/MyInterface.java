package com.dalvevia.Radyab5.Library;

/**
 * Work run by AlarmBroadcastReceiver each time its alarm goes off.
 */
public interface MyInterface {
    void run();
}
