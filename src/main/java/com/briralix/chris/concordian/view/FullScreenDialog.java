/*
 * Makes a DialogFragment fill the screen by setting a title-less, full-screen Material light theme
 * before its dialog is built.
 */
package com.briralix.chris.concordian.view;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment that covers the whole screen.
 */
public class FullScreenDialog extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }
}
