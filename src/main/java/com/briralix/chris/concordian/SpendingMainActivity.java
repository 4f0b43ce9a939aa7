/*
 * Shows one student's spending receipts for a single day, which defaults to yesterday, as a list
 * of rows. When the intent carries a studentCode extra the list loads at once; otherwise the
 * current user's bio is fetched first to get a code and a short display name. reloadSpending sends
 * studentCode, code and dateString to the backend and turns each receipt into head, product and
 * total rows tagged by cellType. It then hands that flat array to SpendingAdapter, which picks a
 * layout per tag and reads name, studentCode, code and dateString from the activity while binding.
 * The first load, the date picker and swipe-to-refresh all go through reloadSpending.
 */
package com.briralix.chris.concordian;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpendingMainActivity extends AppCompatActivity {

    ProgressDialog mProgressDialog;
    LinearLayout titleLayout;
    RecyclerView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView headerTextView;
    TextView titleTextView;
    TextView noDataTextView;
    TextView balanceTextView;

    SpendingAdapter spendingAdapter;

    /**
     * Only one of these is filled, depending on how the screen was opened, and both are always
     * sent to listSpending. Head rows show studentCode when it is non-empty and code otherwise.
     */
    String studentCode = "", code = "";

    /**
     * Flat row list for the adapter. Each load replaces it rather than appending to it.
     */
    JSONArray results = new JSONArray();

    /**
     * Selected day as dd/MM/yyyy. It is the date sent to the backend and the date printed on every
     * head row.
     */
    String dateString = "";
    String name = "";

    /**
     * Whole baht with thousands grouping, so 1234.6 is shown as ฿1,235. quantityFormat below uses
     * the same grouping without the symbol.
     */
    DecimalFormat bahtFormat = new DecimalFormat("฿#,###,###,##0");
    DecimalFormat quantityFormat = new DecimalFormat("#,###,###,##0");

    String pattern = "dd/MM/yyyy";
    /**
     * Holds the selected day. It seeds the picker's initial date and is overwritten when a date is
     * picked.
     */
    Calendar myCalendar = new GregorianCalendar();

    /**
     * Locale.US keeps the digits and separators of the date sent to the backend fixed, whatever
     * the device locale is.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spending_main);

        initUI();

        // An extra from the student list screen identifies a child, so no bio lookup is needed and
        // code stays empty.
        if (getIntent().hasExtra("studentCode")){

            studentCode = getIntent().getStringExtra("studentCode");
            name = getIntent().getStringExtra("studentName");

            reloadSpending();
        }
        else{
            mProgressDialog.show();
            Concordian.getInstance().loadBio(Concordian.getInstance().getCurrentUserObject().getId(), new Concordian.JSONObjectCallback() {
                @Override
                public void done(JSONObject object) {
                    if (!isFinishing()){

                        if (object.has("code")){
                            mProgressDialog.dismiss();
                            code = object.optString("code");

                            // Shortens the English name to the first word plus the last word's
                            // initial, so "John Michael Smith" becomes "John S." and "John" stays
                            // "John". The length check skips an empty last word.
                            String nameArr[] = object.optString("nameEN").split(" ");
                            name = "";
                            if (nameArr.length>0) name += nameArr[0];
                            if (nameArr.length>1){
                                if (nameArr[nameArr.length-1].length()>0)
                                    name += " "+nameArr[nameArr.length-1].substring(0,1).toUpperCase()+".";
                            }

                            reloadSpending();
                        }
                        else {
                            // Without a code there is nothing to query, so no spending load is
                            // started on this path.
                            if (!isFinishing()){
                                mProgressDialog.dismiss();
                                Concordian.showToastRed(SpendingMainActivity.this,"Please contact admin setup teacher id",null);
                            }
                        }

                    }

                }

                @Override
                public void error(String message) {
                    if (!isFinishing()){
                        mProgressDialog.dismiss();
                        Concordian.showToastRed(SpendingMainActivity.this,message,null);
                    }
                }
            });
        }

        // The adapter starts on the empty results array; each finished load hands it a new array
        // through updateResult.
        listView.setLayoutManager(new LinearLayoutManager(this));
        spendingAdapter = new SpendingAdapter(this,results);
        listView.setAdapter(spendingAdapter);
    }

    void initUI(){

        titleLayout = findViewById(R.id.titleLayout);
        listView = findViewById(R.id.listView);
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        headerTextView = findViewById(R.id.headerTextView);
        noDataTextView = findViewById(R.id.noDataTextView);
        balanceTextView = findViewById(R.id.balanceTextView);
        noDataTextView.setVisibility(View.GONE);

        titleTextView = findViewById(R.id.titleTextView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSpending();
            }
        });

        // The default day is yesterday, matching the latest date the picker allows.
        myCalendar.setTime(new Date());
        myCalendar.add(Calendar.DATE,-1);

        // The header text comes from remote config, so it can change without a new build.
        String title = FirebaseRemoteConfig.getInstance().getString("spendingTitle");

        dateString = simpleDateFormat.format(myCalendar.getTime());
        titleTextView.setText("Spending on "+dateString);
        headerTextView.setText(title);
        // Built here so that onCreate and reloadSpending can show it; it is never recreated.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // Both the title row and the header open the date picker.
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        headerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

    }

    void showDatePicker(){

        // The initial values come from myCalendar, whose month is zero-based as DatePickerDialog
        // expects; onDateSet returns a month in the same form.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                // Only the date fields change; the time of day already in myCalendar is kept.
                myCalendar.set(year,month,dayOfMonth);

                dateString = simpleDateFormat.format(myCalendar.getTime());
                titleTextView.setText("Spending on "+dateString);

                reloadSpending();
            }
        }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE));

        // The maximum date is yesterday, so today and future days cannot be picked.
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.add(Calendar.DATE,-1);

        datePickerDialog.getDatePicker().setMaxDate(cal.getTime().getTime());
        datePickerDialog.show();
    }

    void reloadSpending(){
        // hide, not dismiss, is used in both callbacks, so this dialog can be shown again on later
        // loads.
        mProgressDialog.show();
        Concordian.getInstance().listSpending(studentCode, code, dateString, new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject object) {

                if (!isFinishing()){
                    swipeRefreshLayout.setRefreshing(false);
                    mProgressDialog.hide();

                    // A fresh array means rows from a previously selected day never mix with the
                    // new ones.
                    results = new JSONArray();

                    JSONArray items = object.optJSONArray("data");
                    if (items.length() == 0){
                        noDataTextView.setVisibility(View.VISIBLE);
                    }
                    else{
                        noDataTextView.setVisibility(View.GONE);
                    }

                    // The footer line is added only when the remote config value is non-empty; the
                    // spending and balance figures are shown either way.
                    String footerText = FirebaseRemoteConfig.getInstance().getString("spendingFooter");

                    if (footerText.length() > 0){
                        balanceTextView.setText("Total Spending Today "+bahtFormat.format(object.optDouble("totalDay"))
                                + " / This Month "+bahtFormat.format(object.optDouble("total"))
                                + "\nRemaining Balance "+bahtFormat.format(object.optDouble("balance"))
                                + "\n"+footerText);
                    }
                    else{
                        balanceTextView.setText("Total Spending Today "+bahtFormat.format(object.optDouble("totalDay"))
                                + " / This Month "+bahtFormat.format(object.optDouble("total"))
                                + "\nRemaining Balance "+bahtFormat.format(object.optDouble("balance")));
                    }

                    // Flattens each receipt into one head row, one row per product and one total
                    // row. For example, a receipt with two products gives four rows: head,
                    // product, product, total. Each row is a copy made through toString, so
                    // tagging cellType leaves the response objects untouched. A JSONException
                    // skips the rest of that receipt, but rows already added for it stay.
                    for (int a=0;a<items.length();a++){
                        try {

                            JSONObject headObj = new JSONObject(items.optJSONObject(a).toString());
                            headObj.put("cellType","head");
                            results.put(headObj);

                            JSONArray lists = headObj.optJSONArray("products");
                            for (int b=0;b<lists.length();b++) {
                                JSONObject listObj = new JSONObject(lists.optJSONObject(b).toString());
                                listObj.put("cellType", "product");
                                results.put(listObj);
                            }

                            // The total row is another copy of the whole receipt; the adapter
                            // reads only its total field.
                            JSONObject totalObj = new JSONObject(items.optJSONObject(a).toString());
                            totalObj.put("cellType","total");
                            results.put(totalObj);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    spendingAdapter.updateResult(results);
                    spendingAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void error(String message) {

                // Stops both spinners so that a failed load does not leave the screen blocked.
                if (!isFinishing()){
                    swipeRefreshLayout.setRefreshing(false);
                    mProgressDialog.hide();
                    Concordian.showToastRed(SpendingMainActivity.this,"Something wrong!",message);
                }

            }
        });
    }

    /**
     * An inner class, so binding reads the activity's current name, codes and dateString. A date
     * change therefore shows up only in rows bound after it.
     */
    class SpendingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        Context mContext;
        JSONArray mResult;
        LayoutInflater inflater = null;

        /**
         * View type ids derived from cellType. A row with any other tag maps to 0.
         */
        int HEAD_CELL = 1;
        int PRODUCT_CELL = 2;
        int TOTAL_CELL = 3;

        public SpendingAdapter(Context context, JSONArray data) {
            mContext = context;
            mResult = data;

            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void updateResult(JSONArray data){
            mResult = data;
            notifyDataSetChanged();
        }

        /**
         * Rows are looked up by position in the current array, so getItemCount and binding always
         * use the same data.
         */
        JSONObject getItem(int position){
            return mResult.optJSONObject(position);
        }

        @Override
        public int getItemViewType(int position) {

            JSONObject itemObj = getItem(position);

            // The cellType match ignores case, and binding uses the same check.
            if (itemObj.optString("cellType").equalsIgnoreCase("head")) return HEAD_CELL;
            if (itemObj.optString("cellType").equalsIgnoreCase("product")) return PRODUCT_CELL;
            if (itemObj.optString("cellType").equalsIgnoreCase("total")) return TOTAL_CELL;

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View sView;

            // Each view type inflates its own layout and wraps it in the matching holder class.
            if (viewType == HEAD_CELL) {
                sView = inflater.inflate(R.layout.spending_head_holder, parent, false);
                return new SpendingHeadHolder(sView);
            }
            else if (viewType == PRODUCT_CELL){
                sView = inflater.inflate(R.layout.spending_product_holder, parent, false);
                return new SpendingProductHolder(sView);
            }
            else if (viewType == TOTAL_CELL){
                sView = inflater.inflate(R.layout.spending_total_holder, parent, false);
                return new SpendingTotalHolder(sView);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Binding branches on the row's cellType again, which matches the holder that
            // onCreateViewHolder built for the same tag.
            JSONObject rowObj = getItem(position);

            if (rowObj.optString("cellType").equalsIgnoreCase("head")){
                SpendingHeadHolder headCell = (SpendingHeadHolder) holder;

                // Shows the name with the child's code, or with the user's own code when the
                // screen was opened without a studentCode extra.
                if (studentCode.length() > 0) {
                    headCell.nameTextView.setText(name + " (" + studentCode + ")");
                }
                else {
                    headCell.nameTextView.setText(name + " (" + code + ")");
                }
                headCell.noTextView.setText("No. "+rowObj.optString("receiptNo"));
                // Every head row shows the selected day, not a date read from the receipt.
                headCell.dateTextView.setText(dateString);

            }
            else if (rowObj.optString("cellType").equalsIgnoreCase("product")){
                SpendingProductHolder productCell = (SpendingProductHolder) holder;

                // Product rows show their total, quantity and name; total rows show the receipt's
                // total.
                productCell.costTextView.setText(bahtFormat.format(rowObj.optDouble("total")));
                productCell.descTextView.setText(rowObj.optString("productName"));
                productCell.quantityTextView.setText(""+quantityFormat.format(rowObj.optDouble("quantity")));
            }
            else if (rowObj.optString("cellType").equalsIgnoreCase("total")){
                SpendingTotalHolder totalCell = (SpendingTotalHolder) holder;

                totalCell.totalTextView.setText(bahtFormat.format(rowObj.optDouble("total")));
            }

        }

        @Override
        public int getItemCount() {
            return mResult.length();
        }

        /**
         * Holders only cache the views looked up once at creation, so binding does not repeat
         * findViewById.
         */
        public class SpendingHeadHolder extends RecyclerView.ViewHolder {

            TextView nameTextView, noTextView, dateTextView;

            SpendingHeadHolder(View itemView) {
                super(itemView);

                nameTextView = itemView.findViewById(R.id.nameTextView);
                noTextView = itemView.findViewById(R.id.noTextView);
                dateTextView = itemView.findViewById(R.id.dateTextView);

            }
        }

        public class SpendingProductHolder extends RecyclerView.ViewHolder {

            TextView quantityTextView, descTextView, costTextView;

            SpendingProductHolder(View itemView) {
                super(itemView);

                quantityTextView = itemView.findViewById(R.id.quantityTextView);
                descTextView = itemView.findViewById(R.id.descTextView);
                costTextView = itemView.findViewById(R.id.costTextView);

            }
        }

        public class SpendingTotalHolder extends RecyclerView.ViewHolder {

            TextView totalTextView;

            SpendingTotalHolder(View itemView) {
                super(itemView);

                totalTextView = itemView.findViewById(R.id.totalTextView);

            }
        }

    }
}
