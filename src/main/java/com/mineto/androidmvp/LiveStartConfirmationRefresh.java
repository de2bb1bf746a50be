package com.mineto.androidmvp;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * Runnable that hands the captured string array, check box, text view and button to MainActivity's
 * showLiveStartConfirmation handler.
 */
public final class LiveStartConfirmationRefresh implements Runnable {
    public final MainActivity activity;
    public final String[] mode;
    public final MaterialCheckBox checkBox;
    public final TextView summary;
    public final MaterialButton startButton;

    public LiveStartConfirmationRefresh(MainActivity activity, String[] mode, MaterialCheckBox checkBox, TextView summary, MaterialButton startButton) {
        this.activity = activity;
        this.mode = mode;
        this.checkBox = checkBox;
        this.summary = summary;
        this.startButton = startButton;
    }

    @Override
    public final void run() {
        // The array is passed by reference, so the handler sees later writes to it.
        this.activity.refreshLiveStartConfirmation(this.mode, this.checkBox, this.summary, this.startButton);
    }
}
