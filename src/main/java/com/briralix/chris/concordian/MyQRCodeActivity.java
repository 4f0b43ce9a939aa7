/*
 * Shows a user's family list and, outside family mode, a rotating QR code with a clock and a
 * status note whose color tints the screen. onCreate reads the intent extras and sets up one
 * shared progress dialog. Unless in family mode, it also starts two self-reposting handler loops:
 * one redraws the clock each second and regenerates the QR every minute, the other refetches the
 * note every ten seconds. loadStudents fetches the children and then chains to loadParents for the
 * first child's parents. Each step rebuilds the list through reloadData into the nested adapter,
 * and onDestroy clears both handlers.
 */
package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQRCodeActivity extends AppCompatActivity {
    /**
     * Taken from the targetId extra in onCreate; it is both the id embedded in the QR content and
     * the id passed to getNote.
     */
    String userID;
    Boolean isError = false;
    /**
     * Family mode comes from the isFamily extra; it hides the QR, note and clock and shows
     * parents' contact details instead of only their relation.
     */
    Boolean isFamily = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);

        // The recycler view must be found before loadStudents runs, because every reloadData call
        // sets its adapter.
        recyclerView = findViewById(R.id.userRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (getIntent().hasExtra("isFamily")) {
            isFamily = getIntent().getBooleanExtra("isFamily", false);
        }

        if (isFamily) {
            toolbar.setTitle("My Family");
            // hideNote runs after setContentView, so the views it hides already exist.
            hideNote();
        } else {
            toolbar.setTitle("My QRCode");
        }
        setSupportActionBar(toolbar);


        // These start empty so reloadData and loadParents can read lengths before any fetch
        // returns; a null response leaves these empty arrays in place.
        childs = new JSONArray();
        parents = new JSONArray();
        data = new JSONArray();


        // One dialog is shared by loadStudents, loadParents and loadNote; whichever callback
        // returns first hides it, even if another request is still running.
        mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        userID = getIntent().getStringExtra("targetId");

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyQRCodeActivity.this.finish();
            }
        });

        // Only the QR screen runs the clock, QR and note loops; family mode skips them all.
        if (!isFamily) {
            reloadQRCode();

            // refresh the clock every second
            timeHandler.postDelayed(new Runnable() {
                // Counts runs of this runnable rather than reading wall time, adding 1000 per run.
                private long time = 0;

                @Override
                public void run() {
                    // After 60 runs time is 60000 and 60000 % 60000 is 0, so reloadQRCode runs at
                    // runs 60, 120 and so on; the code built in onCreate covers the first minute.
                    time += 1000;
                    // The code is valid for two minutes and is renewed every minute.
                    if (time % 60000 == 0) {
                        reloadQRCode();
                    }

                    Date now = new Date();

                    TextView textview = (TextView) findViewById(R.id.timeTextView);
                    textview.setText(DateFormat.getDateTimeInstance().format(now));
                    // Reposting itself keeps the loop going until onDestroy removes it.
                    timeHandler.postDelayed(this, 1000);
                }
            }, 1000);

            // reload the note every ten seconds
            noteHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNote();
                    // Each run schedules the next one right after starting a fetch, so fetches are
                    // spaced ten seconds apart regardless of when replies arrive.
                    noteHandler.postDelayed(this, 10000);
                }
            }, 10000);

            // Fetches the note once right away; the loop's first run is ten seconds later, and
            // loadStudents fetches it again once the children arrive.
            loadNote();

        }

        // Runs in both modes; it chains to loadParents, so parents load only after the children
        // list is known.
        loadStudents();

    }


    void loadStudents() {
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.show();

        Concordian.getInstance().newListChildrenForUserId(null, false, new Concordian.JSONArrayCallback() {
            @Override
            public void done(JSONArray data) {
                // The reply may arrive after the screen is closing; returning early avoids
                // touching a finishing activity's dialog and views.
                if (isFinishing()) {
                    return;
                }

                mProgressDialog.hide();

                // A null reply keeps the previous children, initially the empty array, so the list
                // still renders.
                if (data != null) {
                    childs = data;
                }

                // The list is first shown with children only; loadParents redraws it with parents
                // appended when its reply arrives.
                reloadData();
                loadParents();

                if (!isFamily) {
                    loadNote();
                }

            }

        });


    }


    RecyclerView recyclerView;
    /**
     * Flattened rows for the adapter, each an object with name and picture; it is rebuilt as a new
     * array on every reloadData.
     */
    JSONArray data;
    MyRecyclerViewAdapter adapter;
    /**
     * childs is filled by loadStudents and parents by loadParents; reloadData lists children
     * first, then parents.
     */
    JSONArray childs, parents;
    // The clock and note refreshes run until the screen is destroyed.
    final Handler timeHandler = new Handler();
    /**
     * Both handlers are created with the activity on its thread, so both loops run on the UI
     * thread and may touch views.
     */
    final Handler noteHandler = new Handler();

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, which stops both self-reposting
        // loops; without it they would keep firing against a destroyed activity.
        timeHandler.removeCallbacksAndMessages(null);
        noteHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    ProgressDialog mProgressDialog;


    /**
     * Builds the display rows from scratch on each call, so calling it again after parents arrive
     * replaces the first list rather than appending to it.
     */
    void reloadData() {
        data = new JSONArray();

        for (int i = 0; i < childs.length(); i++) {
            JSONObject item = new JSONObject();
            // optString returns an empty string for missing keys, so a name always has both
            // separating spaces even when the nickname is absent.
            String name = childs.optJSONObject(i).optString("firstname") + " " + childs.optJSONObject(i).optString("lastname") + " " + childs.optJSONObject(i).optString("nickname");

            // When the display_grade remote value is y or Y, the classroom goes on a second line;
            // any other value keeps the single line.
            String showClassRoom = FirebaseRemoteConfig.getInstance().getString("display_grade");
            if (showClassRoom.equalsIgnoreCase("y")) {
                name = childs.optJSONObject(i).optString("firstname") + " " + childs.optJSONObject(i).optString("lastname") + " " + childs.optJSONObject(i).optString("nickname") + "\n" +  childs.optJSONObject(i).optString("classroom");

            }

            try {
                item.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                item.put("picture", childs.optJSONObject(i).optString("picture"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            data.put(item);
        }


        for (int i = 0; i < parents.length(); i++) {
            JSONObject item = new JSONObject();
            String fullName = parents.optJSONObject(i).optString("fullname");
            // Splitting "Alpha Beta Gamma" gives three words, so myName becomes "Alpha G."; a
            // single word gives just that word, and an empty fullname yields an empty name.
            String[] words = fullName.split(" ");
            String myName = "";
            if (words.length > 0) {
                myName = "" + words[0]; //firstname
            }
            if (words.length > 1) {
                String lastName = words[words.length - 1];
                if (lastName.length() > 0) {
                    // initial of the last name
                    myName += " " + lastName.substring(0, 1).toUpperCase() + ".";
                }
            }

            // The default row is the short name with the relation on the next line. Family mode
            // instead puts the relation in parentheses and adds the mobile, plus the email only
            // when that key exists.
            String name = myName + "\n" + parents.optJSONObject(i).optString("relation");
            if (isFamily) {
                name = myName + " (" + parents.optJSONObject(i).optString("relation") + ")";

                if (parents.optJSONObject(i).has("email")) {
                    name += "\n" + parents.optJSONObject(i).optString("mobile") + "\n" + parents.optJSONObject(i).optString("email");
                } else {
                    name += "\n" + parents.optJSONObject(i).optString("mobile");
                }
            }
            try {
                item.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                // Parents take their image from url, while children use picture.
                item.put("picture", parents.optJSONObject(i).optString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            data.put(item);
        }

        // set up the RecyclerView

        adapter = new MyRecyclerViewAdapter(this, data);
        // A new adapter replaces the old one on each call and holds this data array.
        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();


    }

    /**
     * Used in family mode; it hides the QR image, note label and clock, leaving only the list.
     */
    void hideNote() {
        ImageView qrcode = (ImageView) findViewById(R.id.img_result_qr);
        qrcode.setVisibility(View.GONE);
        TextView noteLabel = (TextView) findViewById(R.id.noteLabel);
        noteLabel.setVisibility(View.GONE);
        TextView timeTextView = (TextView) findViewById(R.id.timeTextView);
        timeTextView.setVisibility(View.GONE);
    }

    /**
     * Fetches the note for userID; the reply decides whether the QR is shown, and its text and
     * color restyle the screen.
     */
    void loadNote() {
        Concordian.getInstance().getNote(userID, new Concordian.JSONObjectCallback() {
            @Override
            public void error(String message) {
                if (isFinishing()) return;
                mProgressDialog.hide();
                Concordian.showToastRed(MyQRCodeActivity.this, message, "Your app may be out-of-date, please check the app version and update on App Store");
                // On error the QR stays hidden until a later successful fetch shows it again.
                ImageView qrcode = (ImageView) MyQRCodeActivity.this.findViewById(R.id.img_result_qr);
                qrcode.setVisibility(View.GONE);
                isError = true;
            }

            @Override
            public void done(JSONObject note) {
                if (isFinishing()) return;
                mProgressDialog.hide();

                // A null note leaves the label, background and QR as they were.
                if (note == null) {
                    return;
                }

                TextView noteLabel = (TextView) MyQRCodeActivity.this.findViewById(R.id.noteLabel);
                noteLabel.setText(note.optString("note"));

                // The color field is parsed with Color.parseColor, which takes forms such as
                // #RRGGBB, and tints the whole main layout.
                int color = Color.parseColor(note.optString("color"));
                LinearLayout mainLayout = (LinearLayout) MyQRCodeActivity.this.findViewById(R.id.mainLayout);
                mainLayout.setBackgroundColor(color);

                ImageView qrcode = (ImageView) MyQRCodeActivity.this.findViewById(R.id.img_result_qr);
                qrcode.setVisibility(View.VISIBLE);
                isError = false;
            }
        });
    }
    /**
     * Needs at least one child; it requests only the first child's record and takes the parents
     * listed there.
     */
    void loadParents() {

        if (childs.length() == 0) {
            return;
        }
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.show();

        Concordian.getInstance().getStudent(childs.optJSONObject(0).optString("studentCode"), true, new Concordian.JSONObjectCallback() {
            @Override
            public void error(String message) {
                if (isFinishing()) return;
                mProgressDialog.hide();
                Concordian.showToastRed(MyQRCodeActivity.this, message, null);
            }

            @Override
            public void done(JSONObject student) {
                if (isFinishing()) return;
                mProgressDialog.hide();

                if (student == null) {
                    return;
                }

                // A missing parents array becomes empty, so reloadData then shows children only.
                parents = student.optJSONArray("parents") != null ? student.optJSONArray("parents") : new JSONArray();


                reloadData();
            }
        });
    }

    /**
     * Encodes an expiry 120000 ms after now, while the clock loop regenerates the code every 60000
     * ms, so a displayed code keeps about a minute or more before its stamp passes.
     */
    void reloadQRCode() {
        long timeStamp = System.currentTimeMillis() + (1000 * 60 * 2);//two minute

        String content = "concordian://profile/" + this.userID + "/" + timeStamp;

        final int WIDTH = 512;
        final int HEIGHT = 512;

        QRCodeWriter writer = new QRCodeWriter();
        try {
            // The writer scales the code to the requested 512 by 512 size, so the loop below
            // copies one matrix cell into each bitmap pixel.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Set cells become black and unset cells white.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }


            ImageView imageView = (ImageView) MyQRCodeActivity.this.findViewById(R.id.img_result_qr);
            imageView.setImageBitmap(bmp);

        } catch (WriterException e) {
            // On an encoding failure only the stack trace is printed, and the previous image
            // stays.
            e.printStackTrace();
        }

    }

    /**
     * A static nested adapter that shows each row object's name as text and loads its picture with
     * Glide.
     */
    public static class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        private JSONArray mData;
        private LayoutInflater mInflater;
        /**
         * Stays null unless setClickListener is called; until then row taps do nothing.
         */
        private ItemClickListener mClickListener;
        Context mContext;



        // data is passed into the constructor
        MyRecyclerViewAdapter(Context context, JSONArray data) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;
            this.mContext = context;
        }

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.user_item, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the textview in each row
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject item = mData.optJSONObject(position);

            holder.nameLabel.setText(item.optString("name"));
            // The picture string is a child's picture or a parent's url, depending on the row.
            Glide.with(mContext).load(item.optString("picture")).into(holder.userImageView);

        }

        // total number of rows
        @Override
        public int getItemCount() {
            // Counts the array the adapter was built with; reloadData swaps in a new adapter
            // rather than changing this one.
            return mData.length();
        }


        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView nameLabel;

            ImageView userImageView;


            ViewHolder(View itemView) {
                super(itemView);
                nameLabel = itemView.findViewById(R.id.nameLabel);
                userImageView = itemView.findViewById(R.id.userImageView);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while a row is being
                // rebound or removed.
                if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        // convenience method for getting data at click position
        JSONObject getItem(int id) {
            // optJSONObject returns null for an out-of-range index or a non-object entry.
            return mData.optJSONObject(id);
        }

        // allows clicks events to be caught
        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

        // parent activity will implement this method to respond to click events
        public interface ItemClickListener {
            void onItemClick(View view, int position);
        }
    }


}
