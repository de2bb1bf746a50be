package com.mineto.androidmvp;

import android.view.View;

/**
 * Click listener that forwards the captured values, in constructor order, plus the clicked view to
 * MainActivity's voiceOptionCard handler.
 */
public final class MainActivity$$ExternalSyntheticLambda100 implements View.OnClickListener {
    public final MainActivity f$0;
    public final boolean f$1;
    public final ApiClient.AccessPoint f$2;
    public final String f$3;
    public final ApiClient.VoiceOption f$4;

    public MainActivity$$ExternalSyntheticLambda100(MainActivity mainActivity, boolean z, ApiClient.AccessPoint accessPoint, String str, ApiClient.VoiceOption voiceOption) {
        this.f$0 = mainActivity;
        this.f$1 = z;
        this.f$2 = accessPoint;
        this.f$3 = str;
        this.f$4 = voiceOption;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the handler's parameter list exactly.
        this.f$0._lambda$voiceOptionCard$71$com_mineto_androidmvp_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
