package com.briralix.chris.concordian;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for plain strings that can be narrowed by a case-insensitive substring search.
 */
class OptionAdapter extends BaseAdapter {
    Context mContext;
    ArrayList mResult;
    /**
     * Filtering always starts from this snapshot, so a shorter query never loses items removed
     * earlier.
     */
    ArrayList mResultFull;
    ProgressDialog mProgressDialog;
    private static LayoutInflater inflater = null;

    Boolean mIsInvoice;

    public OptionAdapter(Context context, ArrayList result) {
        mContext = context;
        mResult = result;
        mResultFull = (ArrayList) mResult.clone();//Store all of original result here to display when search text field is empty; it is not changed later on.

        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //Helper function that is triggered after user enters a word into search bar
    public void searchText(String text){
        // An empty query restores every item by replacing mResult with a fresh copy of the
        // snapshot.
        if(text.length() == 0){//if search text is empty
            // This clears the list the caller passed in, since mResult still refers to it at this
            // point.
            mResult.clear();  //clear out result
            mResult = new ArrayList<String>(mResultFull); //display all the values

            this.notifyDataSetChanged();
            return;
        }
        mResult.clear();
        for(int i=0; i<mResultFull.size(); i++){
            String lowerResult = ((String) mResultFull.get(i)).toLowerCase();
            String lowerText=text.toLowerCase();
            // Matching uses a substring test, so "ma" matches both "Male" and "Female".
            if(lowerResult.contains(lowerText))
                mResult.add(mResultFull.get(i)); //add to mResult those items that matches search text
        }
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return mResult.size();
    }

    public Object getItem(int item) {
        return mResult.get(item);
    }

    /**
     * Every row has id 0; callers work with positions, not ids.
     */
    public long getItemId(int id) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused.
        View vi = inflater.inflate(R.layout.option_view_holder, null);
        String title = (String) mResult.get(position); //use index to get appropriate data pieces
        vi.setTag(title);
        TextView txtName = (TextView) vi.findViewById(R.id.textView_title);

        txtName.setText(title);
        return vi;
    }
}
