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
public final class MainActivity$$ExternalSyntheticLambda189 implements View.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final Button f$2;
    public final Button f$3;
    public final LinearLayout f$4;
    public final String[] f$5;
    public final String[] f$6;
    public final TextView f$7;
    public final TextView f$8;
    public final ShapeableImageView f$9;

    public MainActivity$$ExternalSyntheticLambda189(MainActivity mainActivity, EditText editText, Button button, Button button2, LinearLayout linearLayout, String[] strArr, String[] strArr2, TextView textView, TextView textView2, ShapeableImageView shapeableImageView) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = button;
        this.f$3 = button2;
        this.f$4 = linearLayout;
        this.f$5 = strArr;
        this.f$6 = strArr2;
        this.f$7 = textView;
        this.f$8 = textView2;
        this.f$9 = shapeableImageView;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the handler's signature; the two String[] and the two TextView
        // fields are the same type, so a swap still compiles.
        this.f$0._lambda$showRoomBindingSheet$29$com_mineto_androidmvp_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}
