/*
 * Scans a QR code through the scanner activity and acts on the decoded text, opening a profile
 * screen, offering to open the text as a link, rejecting an expired ticket, or fetching a ticket
 * record from the Concordian singleton. The control path runs openScanQRCode, then the scanner,
 * then onActivityResult, then a getMessage callback, then reloadUI. The fetched JSONObject is kept
 * in message, and reloadUI renders it. In reloadUI the button opens a seat picker that posts
 * checkInMessage and re-renders with the returned object. setImage loads the photo on a worker
 * thread and posts a square crop back to the main looper.
 */
package com.briralix.chris.concordian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import org.json.JSONObject;

public class QRCodeActivity extends AppCompatActivity {

    EditText editTextName;
    EditText editTextTag;
    EditText editTextSeat;
    TextView statTextView;
    Button checkinBt;
    Button scanBt;
    CircleImageView imageView;
    /**
     * One spinner is shared by both network calls. Touching outside does not close it, so it stays
     * up until a done or error callback dismisses it.
     */
    ProgressDialog mProgressDialog;
    /**
     * Holds the last record returned by getMessage or checkInMessage, which reloadUI and the
     * check-in dialog read. openScanQRCode resets it to null before every new scan.
     */
    JSONObject message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        editTextName = (EditText)findViewById(R.id. editTextName);
        editTextTag = (EditText)findViewById(R.id. editTextTag);
        editTextSeat = (EditText)findViewById(R.id. editTextSeat);
        statTextView = (TextView)findViewById(R.id. statTextView);
        checkinBt = (Button) findViewById(R.id.checkinBt);
        scanBt = (Button)findViewById(R.id.scanButton);
        imageView = (CircleImageView)findViewById(R.id.child_picture2);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scanBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanQRCode();
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        editTextName.setText("");
        editTextTag.setText("");
        editTextSeat.setText("");
        checkinBt.setText("Check Ins");
        // TYPE_NULL together with setFocusable(false) keeps the three fields display-only, so
        // tapping them opens no soft keyboard.
        editTextName.setInputType(InputType.TYPE_NULL);
        editTextTag.setInputType(InputType.TYPE_NULL);
        editTextSeat.setInputType(InputType.TYPE_NULL);
        editTextName.setFocusable(false);
        editTextTag.setFocusable(false);
        editTextSeat.setFocusable(false);
        toolbar.setTitle("Scan Result");
        setTitle("Scan Result");
        // Before any record is shown, the button only starts a scan. reloadUI later swaps this
        // listener for the check-in dialog.
        checkinBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScanQRCode();
            }
        });
    }
    /**
     * Returns the screen to its pre-scan state, drops the current record and launches the scanner
     * with request code 0, whose answer arrives in onActivityResult. The button listener is set
     * back to scanning here, replacing the check-in listener from reloadUI. A press before the
     * next result therefore scans again rather than checking in a cleared record.
     */
    void openScanQRCode(){
        editTextName.setText("");
        editTextTag.setText("");
        editTextSeat.setText("");
        checkinBt.setText("Check Ins");
        editTextName.setInputType(InputType.TYPE_NULL);
        editTextTag.setInputType(InputType.TYPE_NULL);
        editTextSeat.setInputType(InputType.TYPE_NULL);
        editTextName.setFocusable(false);
        editTextTag.setFocusable(false);
        editTextSeat.setFocusable(false);
        message = null;

        checkinBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScanQRCode();
            }
        });


        Intent intent = new Intent(QRCodeActivity.this, QrCodeActivity.class);
        startActivityForResult(intent,0);
    }
    /**
     * Requires message to be non-null, which holds because both callers store a fetched object
     * just before calling. The fields are made focusable here, and both branches below set them
     * back to non-focusable.
     */
    void reloadUI(){
        editTextName.setFocusable(true);
        editTextTag.setFocusable(true);
        editTextSeat.setFocusable(true);

        String name = message.optString("fullname");
        // Keeps the first word and the capitalised initial of the last word. For example, "anna
        // maria smith" becomes "anna S.", a single word "anna" stays "anna", and an empty name
        // gives one empty part and so an empty result.
        String[] names = name.split(" ");
        name = "";
        if(names.length>0)name += names[0];
        if(names.length>1&&names[names.length-1].length()>0) name += " " + names[names.length-1].substring(0,1).toUpperCase()+".";

        editTextName.setText(name);
        editTextSeat.setText("Checked: " + message.optInt("checkInSeat",0) + " Seat(s) / Booking: " + message.optInt("bookingNumber",0) + " Seat(s)");
        // Remaining is capacity minus check-ins counted in the stat object. For example,
        // bookingAmount 50 and totalCheckIns 12 give "Remaining: 38".
        int remaining = message.optInt("bookingAmount",0) - message.optJSONObject("stat").optInt("totalCheckIns",0);
        statTextView.setText("Remaining: " + remaining + " / Total Checked: " + message.optJSONObject("stat").optInt("totalCheckIns",0) + " / Booking: " + message.optJSONObject("stat").optInt("totalBooked",0) + " / Capacity: " + message.optInt("bookingAmount",0));
        setImage(message.optString("url"),100, imageView);

        // A nonzero checkInSeat means seats were already checked in for this ticket, so the label
        // invites adding more. The branches differ only in the label and the tag field's input
        // type, and focus stays off in both.
        if(message.optInt("checkInSeat",0)!=0) {
            checkinBt.setText("Check Ins More");
            editTextName.setInputType(InputType.TYPE_NULL);
            editTextTag.setInputType(InputType.TYPE_NULL);
            editTextSeat.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextName.setFocusable(false);
            editTextTag.setFocusable(false);
            editTextSeat.setFocusable(false);
            checkinBt.setBackgroundColor(getResources().getColor(R.color.color_green));
        }
        else {
            checkinBt.setText("Check Ins");
            editTextName.setInputType(InputType.TYPE_NULL);
            editTextTag.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextSeat.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextName.setFocusable(false);
            editTextTag.setFocusable(false);
            editTextSeat.setFocusable(false);
            checkinBt.setBackgroundColor(getResources().getColor(R.color.color_green));
        }
        // While a record is shown, the button opens a seat-count dialog instead of scanning.
        checkinBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog d = new Dialog(QRCodeActivity.this,R.style.DialogTheme);
                d.setTitle("Check-ins Seat");
                d.setContentView(R.layout.dialog);
                Button confirmButton = (Button) d.findViewById(R.id.button1);
                Button cancelButton = (Button) d.findViewById(R.id.button2);
                NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
                // The picker only offers 0 to 10. A stored count above 10 is clamped by
                // NumberPicker when it is set, as wrapping is off.
                np.setMaxValue(10);
                np.setMinValue(0);   // min value 0
                np.setWrapSelectorWheel(false);
                // Preselects the seats already checked in, or else the booked seats. If the result
                // is zero, it is raised to 1, so the picker starts on at least one seat.
                if(message.optInt("checkInSeat",0)!=0) {
                    np.setValue(message.optInt("checkInSeat"));
                }
                else {
                    np.setValue(message.optInt("bookingNumber"));
                }
                if(np.getValue() == 0) np.setValue(1);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProgressDialog.show();
                        // Sends the record id, a flag that is true for any nonzero seat count, and
                        // the count itself. Zero can still be picked, and then the flag is false.
                        // On success the returned object replaces message and the screen is
                        // redrawn. On error the message text becomes the alert title.
                        Concordian.getInstance().checkInMessage(message.optString("id"), np.getValue()!=0, np.getValue(), new Concordian.JSONObjectCallback() {
                            @Override
                            public void done(JSONObject object) {
                                mProgressDialog.dismiss();
                                message = object;
                                reloadUI();

                            }

                            @Override
                            public void error(String string) {
                                mProgressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(QRCodeActivity.this, R.style.DialogTheme);
                                builder.setTitle(string);
                                builder.setNeutralButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.show();

                            }
                        });
                        // The picker closes at once, while the spinner stays up until one of the
                        // callbacks runs.
                        d.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                d.show();
            }
        });
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-OK result, such as a cancelled scan, leaves the cleared screen untouched.
        if(resultCode == Activity.RESULT_OK) {
            final String text = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");

            String[] strings = text.split("/");
            if(strings.length == 5){
                if(strings[0].equals("concordian:")&&strings[2].equals("profile")){
                    Intent intent = new Intent(this,EditNoteActivity.class);
                    intent.putExtra("targetId",strings[3]);
                    startActivity(intent);
                }
                return;
            }
            // Any text that is not a ticket URI with at least six parts is shown raw, with an Open
            // button that hands it to ACTION_VIEW for whichever app handles it.
            if(strings.length<6||!strings[0].equals("concordian:")||!strings[2].equals("ticket")){
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                builder.setTitle(text);
                builder.setNeutralButton(
                        "Open",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(text));
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                return;
            }
            // A seventh part is read as an expiry time in epoch milliseconds and compared with the
            // device clock. Six-part tickets skip this check, and any parts after the seventh are
            // ignored.
            if(strings.length>6) {
                long expires = Long.parseLong(strings[6]);
                if (System.currentTimeMillis() > expires) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                    builder.setTitle("This QRCode is expired");
                    builder.setNeutralButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    return;
                }
            }
            mProgressDialog.show();
            // Parts 3 and 4 identify the record to fetch, and part 5 becomes the tag shown once
            // the fetch succeeds.
            Concordian.getInstance().getMessage(strings[3], strings[4], new Concordian.JSONObjectCallback() {
                @Override
                public void done(JSONObject object) {
                    mProgressDialog.dismiss();
                    editTextName.setFocusable(true);
                    editTextTag.setFocusable(true);
                    editTextSeat.setFocusable(true);
                    message = object;
                    // The tag comes from the scanned text, not from the fetched record. It is set
                    // before reloadUI, which leaves the tag field's text as it is.
                    editTextTag.setText(strings[5]);
                    reloadUI();
                }

                @Override
                public void error(String string) {
                    mProgressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(QRCodeActivity.this, R.style.DialogTheme);
                    builder.setTitle(string);
                    builder.setNeutralButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            });

        }
    }


    /**
     * Picasso's blocking get may not run on the main thread, so the download runs on a new thread.
     * If the load throws IOException or yields null, nothing is posted and the current image
     * stays.
     */
    public void setImage(String url, float radius, CircleImageView imageView){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = Picasso.with(Concordian.getInstance().app.getBaseContext()).load(url).noPlaceholder().get();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(bitmap!=null){
                    // crop to a square: centered horizontally for wide images, top part for tall ones
                    Bitmap dstBmp;
                    // For a 400x300 image the crop is 300x300 starting at x = 400/2 - 300/2 = 50.
                    // For a 300x400 image it is the top 300x300.
                    if (bitmap.getWidth() >= bitmap.getHeight()){
                        dstBmp = Bitmap.createBitmap(
                                bitmap,
                                bitmap.getWidth()/2 - bitmap.getHeight()/2,
                                0,
                                bitmap.getHeight(),
                                bitmap.getHeight()
                        );

                    }else{
                        dstBmp = Bitmap.createBitmap(
                                bitmap,
                                0,
                                0,
                                bitmap.getWidth(),
                                bitmap.getWidth()
                        );
                    }
                    // Views may only be changed on the main thread, so the cropped bitmap is
                    // handed over through a Handler bound to the application's main looper.
                    Handler mainHandler = new Handler(Concordian.getInstance().app.getBaseContext().getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(dstBmp);
                        }
                    };
                    mainHandler.post(myRunnable);

                }
            }
        }).start();
    }



}
