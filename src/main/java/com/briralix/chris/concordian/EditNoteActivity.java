/*
 * Edits one note, keyed by the "targetId" extra, through the shared Concordian instance. The text
 * field and the color field hold the working state: loadNote fills both from the server reply,
 * each swatch tap overwrites color, and saveNote sends both back. updateColor redraws the swatches
 * so that only the one whose hex string equals color carries a black outline. A single progress
 * dialog covers both requests.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class EditNoteActivity extends AppCompatActivity {

    /**
     * Holds the note text; loadNote fills it and saveNote reads it.
     */
    EditText editText;
    ProgressDialog mProgressDialog;
    /**
     * Key passed to both getNote and updateNote, read once in onCreate.
     */
    String userID;
    // A new note starts with the first swatch's colour.
    String color = "#FFFFFF";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);

        editText = findViewById(R.id.editTextTextMultiLine);

        mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Set progressdialog message
        mProgressDialog.setMessage("Loading..");
        mProgressDialog.setIndeterminate(true);
        // Tapping outside the dialog does not close it, so it stays up until a request callback
        // hides or dismisses it.
        mProgressDialog.setCanceledOnTouchOutside(false);

        userID = getIntent().getStringExtra("targetId");

        // Cancel leaves without sending anything, so edits and swatch choices are dropped.
        findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.saveTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNote();
            }
        });

        // The note is loaded before the swatch listeners are attached; a reply arriving first
        // outlines its colour before any swatch can be tapped.
        loadNote();

        // Each swatch stores its hex string in color and redraws. These strings must match the
        // ones in updateColor, in both its fill list and its switch cases, or the tapped swatch
        // gets no outline.
        findViewById(R.id.view3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#FFFFFF";
                updateColor();
            }
        });
        findViewById(R.id.view4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#0533FF";
                updateColor();
            }
        });
        findViewById(R.id.view5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#AA7A42";
                updateColor();
            }
        });
        findViewById(R.id.view6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#01FDFF";
                updateColor();
            }
        });
        findViewById(R.id.view7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#00F900";
                updateColor();
            }
        });
        findViewById(R.id.view8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#FF40FF";
                updateColor();
            }
        });
        findViewById(R.id.view9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#FF9300";
                updateColor();
            }
        });
        findViewById(R.id.view10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#942192";
                updateColor();
            }
        });
        findViewById(R.id.view11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#FF2600";
                updateColor();
            }
        });
        findViewById(R.id.view12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#FFFB00";
                updateColor();
            }
        });
        findViewById(R.id.view13).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "#000000";
                updateColor();
            }
        });
    }

    /**
     * The dialog is shown before the request and hidden in both callbacks. A null result leaves
     * the text and color as they were. Otherwise the reply's "note" and "color" values replace
     * them and the swatches are redrawn, so a stored "#0533FF" outlines view4.
     */
    void loadNote(){
        mProgressDialog.show();
        Concordian.getInstance().getNote(userID, new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject result) {
                mProgressDialog.hide();
                if(result == null){
                    return;
                }
                editText.setText(result.optString("note"));
                color = result.optString("color");
                updateColor();
            }
            @Override
            public void error(String error) {
                mProgressDialog.hide();
                // On failure the message goes to Concordian.showToastRed and the current text and
                // colour stay, so the user can retry or cancel.
                Concordian.showToastRed(EditNoteActivity.this, error, null);
            }
        });
    }

    /**
     * On a non-null reply the returned note and colour are copied back before finish() closes the
     * activity. With a null reply the dialog is dismissed but the screen stays open with the edits
     * intact. On error the dialog is hidden and a toast is shown, leaving the screen open for
     * another save.
     */
    void saveNote(){
        mProgressDialog.show();
        // The current color and text are sent together; with no note loaded and no swatch tapped
        // it is the first swatch's.
        Concordian.getInstance().updateNote(userID, color, editText.getText().toString(), new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject result) {
                mProgressDialog.dismiss();
                if(result == null){
                    return;
                }
                editText.setText(result.optString("note"));
                color = result.optString("color");
                finish();
            }
            @Override
            public void error(String error) {
                mProgressDialog.hide();
                Concordian.showToastRed(EditNoteActivity.this, error, null);
            }
        });
    }

    /**
     * Replaces v's background with a new shape filled with fillColor and given a black stroke of
     * strokeWidth pixels; a width of 0 draws no outline. fillColor must be in a form
     * Color.parseColor accepts, such as "#RRGGBB".
     */
    void setBorder(View v, String fillColor, int strokeWidth) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(fillColor));
        shape.setStroke(strokeWidth, Color.BLACK);
        // setBackground exists only from API 16, so older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            v.setBackgroundDrawable(shape);
        } else {
            v.setBackground(shape);
        }
    }

    /**
     * Works in two passes: every swatch is first redrawn in its own colour with no stroke,
     * clearing any earlier outline, then the swatch matching color is redrawn with a 3-pixel
     * stroke. Tapping view4 after view11, for example, clears view11's outline and outlines view4,
     * so after each call at most one swatch is outlined.
     */
    void updateColor(){
        setBorder(findViewById(R.id.view13), "#000000", 0);
        setBorder(findViewById(R.id.view12), "#FFFB00", 0);
        setBorder(findViewById(R.id.view11), "#FF2600", 0);
        setBorder(findViewById(R.id.view10), "#942192", 0);
        setBorder(findViewById(R.id.view9), "#FF9300", 0);
        setBorder(findViewById(R.id.view8), "#FF40FF", 0);
        setBorder(findViewById(R.id.view7), "#00F900", 0);
        setBorder(findViewById(R.id.view6), "#01FDFF", 0);
        setBorder(findViewById(R.id.view5), "#AA7A42", 0);
        setBorder(findViewById(R.id.view4), "#0533FF", 0);
        setBorder(findViewById(R.id.view3), "#FFFFFF", 0);

        // Matching is case-sensitive on the exact uppercase hex string, for example "#ff2600"
        // outlines nothing.
        switch (color){
            case "#FFFFFF": {
                setBorder(findViewById(R.id.view3), "#FFFFFF", 3);
                break;
            }
            case "#0533FF": {
                setBorder(findViewById(R.id.view4), "#0533FF", 3);
                break;
            }
            case "#AA7A42": {
                setBorder(findViewById(R.id.view5), "#AA7A42", 3);
                break;
            }
            case "#01FDFF": {
                setBorder(findViewById(R.id.view6), "#01FDFF", 3);
                break;
            }
            case "#00F900": {
                setBorder(findViewById(R.id.view7), "#00F900", 3);
                break;
            }
            case "#FF40FF": {
                setBorder(findViewById(R.id.view8), "#FF40FF", 3);
                break;
            }
            case "#FF9300": {
                setBorder(findViewById(R.id.view9), "#FF9300", 3);
                break;
            }
            case "#942192": {
                setBorder(findViewById(R.id.view10), "#942192", 3);
                break;
            }
            case "#FF2600": {
                setBorder(findViewById(R.id.view11), "#FF2600", 3);
                break;
            }
            case "#FFFB00": {
                setBorder(findViewById(R.id.view12), "#FFFB00", 3);
                break;
            }
            case "#000000": {
                setBorder(findViewById(R.id.view13), "#000000", 3);
                break;
            }
        }

    }
}
