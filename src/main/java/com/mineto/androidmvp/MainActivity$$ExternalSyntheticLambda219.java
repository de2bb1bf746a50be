package com.mineto.androidmvp;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.button.MaterialButton;

/**
 * Click listener for the live content editor that forwards both fields, the button, the flag, the
 * form, the item and the clicked view.
 */
public final class MainActivity$$ExternalSyntheticLambda219 implements View.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final EditText f$2;
    public final MaterialButton f$3;
    public final boolean f$4;
    public final ApiClient.ScriptLibraryForm f$5;
    public final ApiClient.ProductIntroItem f$6;

    public MainActivity$$ExternalSyntheticLambda219(MainActivity mainActivity, EditText editText, EditText editText2, MaterialButton materialButton, boolean z, ApiClient.ScriptLibraryForm scriptLibraryForm, ApiClient.ProductIntroItem productIntroItem) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = materialButton;
        this.f$4 = z;
        this.f$5 = scriptLibraryForm;
        this.f$6 = productIntroItem;
    }

    @Override
    public final void onClick(View view) {
        // Both EditText fields share a type, so swapping them would still compile but send the
        // wrong input.
        this.f$0._lambda$buildLiveContentEditor$142$com_mineto_androidmvp_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
