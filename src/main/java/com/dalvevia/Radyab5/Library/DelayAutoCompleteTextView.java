/*
 * Each performFiltering call drops the message still waiting on the main-thread Handler and queues
 * a new one. Only the last call made within the delay survives to run the base class's filtering,
 * using the newest text and key code.
 */
package com.dalvevia.Radyab5.Library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that filters only once typing has paused for AUTOCOMPLETE_DELAY_MS, so
 * a look-up is not started for every key.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int AUTOCOMPLETE_DELAY_MS = 750;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Calls the base class's performFiltering, because calling this class's override would
            // only queue the message again.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context) {
        super(context);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Removing the pending message restarts the delay. For example, with keys typed 300 ms
        // apart no filter runs until 750 ms after the last key.
        handler.removeMessages(MESSAGE_TEXT_CHANGED);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text),
                AUTOCOMPLETE_DELAY_MS);
    }
}
