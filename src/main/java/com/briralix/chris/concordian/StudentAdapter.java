/*
 * Binds a JSON array of student records to list rows. Each row shows a formatted name, a round
 * photo and, optionally, classroom and grade. getView builds the row and stores its JSONObject as
 * the view tag, and the click listener reads that tag back to hand the record to the
 * SelectRowHandler given at construction. updateResults swaps the array and triggers a redraw.
 * Photos load on a background thread, are cropped to a square, and are posted to the main looper
 * for display.
 */
package com.briralix.chris.concordian;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StudentAdapter extends BaseAdapter {
    Context mContext;
    JSONArray mResult;
     /**
      * The inflater is static, so all instances share it, and each construction replaces it with
      * one from the newest context.
      */
     private static LayoutInflater inflater=null;
    SelectRowHandler mSelectRowHandler;

    public StudentAdapter (Context context, JSONArray result, SelectRowHandler selectRowHandler) {
        mContext = context;
         mResult = result;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectRowHandler = selectRowHandler;

    }

    /**
     * Without notifyDataSetChanged the list would keep a stale count and stale rows after the
     * array is replaced.
     */
    public void updateResults( JSONArray result) {
        mResult = result;
        notifyDataSetChanged();

    }


    public int getCount() {
        return mResult.length();
    }

    /**
     * getItem returns null and getItemId returns 0 for every position; a row's record is reachable
     * through its view tag instead.
     */
    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call inflates a fresh row.
        View vi = inflater.inflate(R.layout.child_item, null);

        JSONObject jsonObject = null;
        try {
            jsonObject = mResult.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tagging the view with its record lets the click listener recover it from the clicked
        // view rather than capturing the position.
        vi.setTag(jsonObject);

         CircleImageView circleImageView = (CircleImageView) vi.findViewById(R.id.child_picture);
        TextView textView = (TextView)vi.findViewById(R.id.name_textview);
        TextView classTextView = (TextView)vi.findViewById(R.id.class_textview);
        TextView gradeTextView = (TextView)vi.findViewById(R.id.grade_textview);

        String nameString = null;
        try{
        String lastName = "";
        // Both the camel-case and lower-case key spellings are accepted, and the first spelling
        // checked wins when both exist.
        if (jsonObject.has("lastName")) {
            lastName = jsonObject.getString("lastName");
        } else if (jsonObject.has("lastname")) {
            lastName = jsonObject.getString("lastname");
        }
        if (lastName.length() > 0){
         // Only the initial is kept, so "smith" becomes "S."; an empty surname stays empty.
         lastName = lastName.substring(0, 1).toUpperCase() + ".";
        }
        String nick = "";
        if (jsonObject.has("Nickname")) {
            nick = jsonObject.getString("Nickname");
        } else if (jsonObject.has("nickname")) {
            nick= jsonObject.getString("nickname") ;
        }

        // For example, prefix "Ms", firstname "Ann", lastName "Lee" and no nickname give "Ms Ann
        // L. ()". If prefix or firstname is missing, getString throws and nameString stays null.
        nameString = jsonObject.getString("prefix") + " " + jsonObject.getString("firstname") + " " +  lastName + " (" +
                nick +")";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            textView.setText(nameString);
            setImage(jsonObject.getString("picture"), 100, circleImageView);
            // A remote config value of "N" blanks classroom and grade; any other value shows them.
            String displayGrade = Concordian.getInstance().mFirebaseRemoteConfig.getString("display_grade");
            if (!displayGrade.equals("N")) {
                classTextView.setText(jsonObject.getString("classroom"));
                // If neither grade key exists, the grade view keeps whatever text the layout gave
                // it.
                if (jsonObject.has("Grade level")){
                    gradeTextView.setText(jsonObject.getString("Grade level"));
                } else if (jsonObject.has("gradeLevel")) {
                    gradeTextView.setText(jsonObject.getString("gradeLevel"));
                }
            } else {
                classTextView.setText("");
                gradeTextView.setText("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        vi.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                JSONObject jsonObject = (JSONObject)v.getTag();


                mSelectRowHandler.onSelected(jsonObject);

            }
        });


        return vi;
    }

    /**
     * Implemented by the owner of the list to receive the record of the tapped row.
     */
    interface SelectRowHandler {
          void onSelected(JSONObject object);
    }

    public void setImage (final String url, final float maxWidth, final CircleImageView circleImageView) {

                new Thread(new Runnable() {
                    public void run() {

                        Bitmap bmp = null;
                        try {

                            // Picasso's get() loads synchronously, which is why this runs on its
                            // own thread instead of the UI thread.
                            bmp = Picasso.with(Concordian.getInstance().app.getBaseContext()).load(url).noPlaceholder().get();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (bmp != null) {
                            // Crop to a square: centered horizontally for wide images, top part for tall ones
                            final Bitmap dstBmp;
                            // For a 300x200 image the x offset is 150-100=50, giving the middle
                            // 200x200 square; a 200x300 image yields its top 200x200.
                            if (bmp.getWidth() >= bmp.getHeight()){

                                dstBmp = Bitmap.createBitmap(
                                        bmp,
                                        bmp.getWidth()/2 - bmp.getHeight()/2,
                                        0,
                                        bmp.getHeight(),
                                        bmp.getHeight()
                                );

                            }else{

                                dstBmp = Bitmap.createBitmap(
                                        bmp,
                                        0,
                                        0,
                                        bmp.getWidth(),
                                        bmp.getWidth()
                                );
                            }
                            // Views may only be touched on the main thread, so the cropped bitmap
                            // is posted to a Handler bound to the main looper.
                            new Handler(Concordian.getInstance().app.getBaseContext().getMainLooper()).post(new Runnable() {
                                public void run() {
                                    circleImageView.setImageBitmap(dstBmp);
                                }
                            });
                        }
                    }
                }).start();
            }

}
