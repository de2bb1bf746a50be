package com.mineto.androidmvp;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * Runnable that hands the captured string array, check box, text view and button to MainActivity's
 * showLiveStartConfirmation handler.
 */
public final class MainActivity$$ExternalSyntheticLambda115 implements Runnable {
    public final MainActivity f$0;
    public final String[] f$1;
    public final MaterialCheckBox f$2;
    public final TextView f$3;
    public final MaterialButton f$4;

    public MainActivity$$ExternalSyntheticLambda115(MainActivity mainActivity, String[] strArr, MaterialCheckBox materialCheckBox, TextView textView, MaterialButton materialButton) {
        this.f$0 = mainActivity;
        this.f$1 = strArr;
        this.f$2 = materialCheckBox;
        this.f$3 = textView;
        this.f$4 = materialButton;
    }

    @Override
    public final void run() {
        // The array is passed by reference, so the handler sees later writes to it.
        this.f$0._lambda$showLiveStartConfirmation$52$com_mineto_androidmvp_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
