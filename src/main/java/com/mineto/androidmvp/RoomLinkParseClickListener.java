package com.mineto.androidmvp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Click listener for the room binding sheet that passes the field, both buttons, the layout, two
 * string arrays, two text views, the image and the view.
 */
public final class RoomLinkParseClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final Button parseButton;
    public final Button saveButton;
    public final LinearLayout preview;
    public final String[] roomNumber;
    public final String[] avatarUrl;
    public final TextView nameView;
    public final TextView detailView;
    public final ShapeableImageView avatarView;

    public RoomLinkParseClickListener(MainActivity activity, EditText input, Button parseButton, Button saveButton, LinearLayout preview, String[] roomNumber, String[] avatarUrl, TextView nameView, TextView detailView, ShapeableImageView avatarView) {
        this.activity = activity;
        this.input = input;
        this.parseButton = parseButton;
        this.saveButton = saveButton;
        this.preview = preview;
        this.roomNumber = roomNumber;
        this.avatarUrl = avatarUrl;
        this.nameView = nameView;
        this.detailView = detailView;
        this.avatarView = avatarView;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the handler's signature; the two String[] and the two TextView
        // fields are the same type, so a swap still compiles.
        this.activity.onRoomLinkParseClick(this.input, this.parseButton, this.saveButton, this.preview, this.roomNumber, this.avatarUrl, this.nameView, this.detailView, this.avatarView, view);
    }
}
