package com.mineto.androidmvp;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.button.MaterialButton;

/**
 * Click listener for the live content editor that forwards both fields, the button, the flag, the
 * form, the item and the clicked view.
 */
public final class LiveContentSaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText titleInput;
    public final EditText contentInput;
    public final MaterialButton saveButton;
    public final boolean isNew;
    public final ApiClient.ScriptLibraryForm form;
    public final ApiClient.ProductIntroItem item;

    public LiveContentSaveClickListener(MainActivity activity, EditText titleInput, EditText contentInput, MaterialButton saveButton, boolean isNew, ApiClient.ScriptLibraryForm form, ApiClient.ProductIntroItem item) {
        this.activity = activity;
        this.titleInput = titleInput;
        this.contentInput = contentInput;
        this.saveButton = saveButton;
        this.isNew = isNew;
        this.form = form;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Both EditText fields share a type, so swapping them would still compile but send the
        // wrong input.
        this.activity.onLiveContentSaveClick(this.titleInput, this.contentInput, this.saveButton, this.isNew, this.form, this.item, view);
    }
}
