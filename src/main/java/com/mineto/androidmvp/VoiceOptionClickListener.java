package com.mineto.androidmvp;

import android.view.View;

/**
 * Click listener that forwards the captured values, in constructor order, plus the clicked view to
 * MainActivity's voiceOptionCard handler.
 */
public final class VoiceOptionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean selected;
    public final ApiClient.AccessPoint accessPoint;
    public final String voiceKey;
    public final ApiClient.VoiceOption option;

    public VoiceOptionClickListener(MainActivity activity, boolean selected, ApiClient.AccessPoint accessPoint, String voiceKey, ApiClient.VoiceOption option) {
        this.activity = activity;
        this.selected = selected;
        this.accessPoint = accessPoint;
        this.voiceKey = voiceKey;
        this.option = option;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the handler's parameter list exactly.
        this.activity.onVoiceOptionClick(this.selected, this.accessPoint, this.voiceKey, this.option, view);
    }
}
