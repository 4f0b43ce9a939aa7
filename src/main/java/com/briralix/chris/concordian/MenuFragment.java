/*
 * Runs the home menu screen: a grid of menu tiles loaded from the server, a horizontal strip of
 * profile cards, and a banner styled by the user's privilege data. onResume checks remote config
 * for an update label and a one-time privacy notice. On the first resume it checks the token
 * before reloadAllData; later resumes call reloadAllData directly, which reaches reloadMenu
 * through prepareUser, where privilege, listMenu, updateBadge and updateMenu run in turn and
 * menuFilter picks the tiles. Tile taps are routed by the host of each item's concordian URL, and
 * QR scans and check-in photos come back through forwardOnActivityResult. Server alerts wait in
 * alertMsgList and appear one at a time.
 */
package com.briralix.chris.concordian;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian.adapter.GridAdapter;
import com.briralix.chris.concordian.adapter.ProfileRecyclerViewAdapter;
import com.briralix.chris.concordian.adapter.standard.RecycleItemClickListener;
import com.briralix.chris.concordian.connection.BaseDataLoader;
import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.entities.UserModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * The MessageFragment listener is implemented with an empty callback, so an interaction from that
 * fragment is accepted here and causes no change to this screen.
 */
public class MenuFragment extends Fragment implements MessageFragment.OnFragmentInteractionListener{

    /**
     * Argument keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Used as the request code for profile and check-in QR scans, and also as the request code
     * when asking for fine location permission in the placeCheckins branch.
     * forwardOnActivityResult does not compare request codes, so the number does not choose which
     * branch handles a result.
     */
    private static final int REQUEST_CODE_QR_SCAN = 101;
    /**
     * Set on the scan started from the place check-in dialog. The result handler tells a place
     * scan apart by its scanned text rather than by this code.
     */
    private static final int REQUEST_CODE_QR_SCAN_PLACE = 102;
    private static final String TAG = "MenuFragment";

    private String mParam1;
    private String mParam2;
    /**
     * Re-entry guard for reloadMenu. It is set when a load starts and cleared when listMenu
     * answers or when the privilege call fails, so a second reloadMenu during that window returns
     * at once.
     */
    private Boolean mLoading = false;
    /**
     * Read from the "isAdmin" flag in mainPrefs on each prepareUser call and used by menuFilter to
     * keep items marked forAdmin.
     */
    private Boolean mIsAdmin = false;
    /**
     * True while an alert dialog is on screen or its feedback request is still running. It keeps
     * showAlertMessage from opening a second dialog and is cleared only in the feedback callbacks.
     */
    private Boolean isShowAlert = false;
    /**
     * Set true in onResume and false in onPause. The OTP redirect callbacks check it so
     * OTPActivity is started only while this screen is in the foreground.
     */
    private Boolean activityVisible = false;
    private FirebaseAuth mAuth;

    RelativeLayout relativeProfile;
    TextView updateLabel;
    SwipeRefreshLayout swiperefresh;
    ImageView showImageView;
    TextView showTextView;
    /**
     * Starts as an empty object so the banner click handlers and menuFilter read false, 0 or empty
     * values before the server answers. reloadMenu replaces it only with a non-null result, so a
     * failed fetch keeps the previous privilege data.
     */
    JSONObject privilege = new JSONObject();

    /**
     * Pending alert messages. showAlertMessage takes from the end of the list, so the item added
     * last is shown first.
     */
    private ArrayList<JSONObject> alertMsgList = new ArrayList<>();
    /**
     * The message on screen. addToAlertMessageQueue compares against it only while isShowAlert is
     * true, so a refetch of the shown message is not queued a second time.
     */
    private JSONObject shownAlert;
    private JSONObject badgeData = new JSONObject();

    /**
     * Blocking spinner shown while the menu loads. updateMenu hides it on success, and the
     * privilege and badge error paths hide it on failure.
     */
    ProgressDialog mProgressDialog;

    /**
     * Set by showNotification. onViewCreated opens the message screen only when both this and
     * mType are non-null at that point.
     */
    private String mMessageGroupId;
    private String mType;

    /**
     * Holds the most recent request started by loadMessageAlertForUserId or a feedback button;
     * each new request replaces the reference.
     */
    protected BaseDataLoader loader;

    private ImageButton settingButton;


    /**
     * Children of the current user, shown as profile cards for parent users and used by menuFilter
     * for grade and forStaffWithChild rules. updateMenu replaces it only when the fetch returns a
     * non-null array.
     */
    private JSONArray childs;

    private ProgressBar progressView;

    /**
     * Recycle View
     */
    private RecyclerView recyclerView;
    /**
     * Created once by setRecycleView and then refilled by updateMenu and reloadStudentData.
     */
    private ProfileRecyclerViewAdapter recyclerViewAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Built in the constructor and attached to the recycler by setRecycleView; it opens the action
     * dialog for a tapped profile card.
     */
    private RecyclerView.OnItemTouchListener recyclerItemClickListener;

    /**
     * GridView
     */
    private GridView gridView;
    private GridAdapter gridAdapter;

    /**
     * The same list instance is handed to gridAdapter and is cleared and refilled in place by
     * updateMenu, so the adapter and the tap handler always index the same items.
     */
    public ArrayList<JSONObject> menuList;



    public MenuFragment() {

        // Tapping a profile card offers actions for the card's record, read by position from
        // recyclerViewAdapter when an option is picked. The fourth option, Scan QRCode, is added
        // only when the scanQRCodeBio permission check passes.
        this.recyclerItemClickListener = new RecycleItemClickListener(getContext(), new RecycleItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

                List<String> items;
                if(Concordian.getInstance().checkPermission("scanQRCodeBio")){
                    items = Arrays.asList("My Family", "Show My QRCode", "Health Data", "Scan QRCode");
                }else{
                    items = Arrays.asList("My Family", "Show My QRCode", "Health Data");
                }

                // AlertDialog.Builder.setItems takes an array, so the chosen list is converted;
                // the index passed to onClick matches its position in that array.
                final CharSequence[] cs = items.toArray(new CharSequence[items.size()]);

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
                builder.setTitle(null);

                builder.setItems(cs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 opens the QR code screen for the card's id with isFamily set,
                        // index 1 opens the same screen without that flag, index 2 shows health
                        // data, and any other index can only be the scan option that exists when
                        // the permission passed.
                        if(which == 0){
                            JSONObject jsonObject = recyclerViewAdapter.getJsonObjectAtIndex(position);
                            Intent intent = new Intent(getActivity(), MyQRCodeActivity.class);
                            intent.putExtra("targetId", jsonObject.optString("id"));
                            intent.putExtra("isFamily", true);
                            getActivity().startActivity(intent);
                        }
                        else if(which == 1){
                            JSONObject jsonObject = recyclerViewAdapter.getJsonObjectAtIndex(position);
                            Intent intent = new Intent(getActivity(), MyQRCodeActivity.class);
                            intent.putExtra("targetId", jsonObject.optString("id"));
                            getActivity().startActivity(intent);
                        }
                        else if(which == 2){
                            JSONObject jsonObject = recyclerViewAdapter.getJsonObjectAtIndex(position);
                            reloadBioAndShowHealth(jsonObject.optString("id"));
                        }else{

                            JSONObject jsonObject = recyclerViewAdapter.getJsonObjectAtIndex(position);

                            // An empty checkinsTitle makes forwardOnActivityResult treat a scanned
                            // profile code as a read-only profile view instead of a check-in,
                            // clearing any title left over from an earlier checkins tile.
                            checkinsTitle = "";

                            // The scan is started through the activity, so its result reaches the
                            // activity rather than this fragment's onActivityResult.
                            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());

                            scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                            scanIntegrator.setRequestCode(REQUEST_CODE_QR_SCAN);
                            scanIntegrator.setPrompt("Scan QRCode");

                            // Uses the portrait capture screen with rotation locked, restricted to
                            // QR codes.
                            scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
                            scanIntegrator.setOrientationLocked(true);

                            scanIntegrator.initiateScan();
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    /**
     * Factory that stores the two string arguments in a Bundle so they survive recreation;
     * onCreate reads them back.
     */
    public static MenuFragment newInstance(String param1, String param2) {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // A non-empty parentId makes listMenu load the children of that folder and lets
        // prepareUser and reloadMenu show the spinner while the list is empty. The folder branch
        // of the tile handler starts MenuActivity with this extra set to the tapped item's id;
        // without it the field stays empty.
        if (getActivity().getIntent().hasExtra("parentId")) {

            this.parentId = getActivity().getIntent().getStringExtra("parentId");
        }


        // false makes the first onResume take the path that checks the token before loading, and
        // that path then sets it true so later resumes call reloadAllData directly.
        shouldExecuteOnResume = false;

        // Signs in to Firebase anonymously each time the fragment is created. The completion
        // handler is empty, so neither success nor failure changes anything here, and it is tied
        // to the activity's lifecycle.
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInAnonymously().addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    /**
     * Stores a message group and type to open. The values are read only in onViewCreated, so this
     * must be called before the view is created to have any effect.
     */
    public void showNotification(String messageGroupId, String type){
        mMessageGroupId = messageGroupId;
        mType = type;
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as lowercase hex, 64 characters long. Each
     * byte is masked with 0xff and printed with two digits, so a byte of -1 becomes "ff" and a
     * byte of 10 becomes "0a". If hashing fails the error is printed and an empty string is
     * returned.
     */
    public String sha256Hash(String text) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashedBytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder(hashedBytes.length * 2);
            for (byte hashedByte : hashedBytes) {
                hexString.append(String.format("%02x", hashedByte & 0xff));
            }
            return hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hash;
    }

    /**
     * Order matters: initInstance must find the recycler and grid before setRecycleView and
     * setAdapter use them, and menuList must exist before it is handed to gridAdapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Kept for the settings button lookup further down.
        this.mView = view;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ActivityCompat.getColor(getContext(), R.color.colorPrimary)));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);

        initInstance(view);

        setRecycleView();

        // One dialog is reused for every menu load; show and hide are called on this same instance
        // by prepareUser, reloadMenu, updateMenu and the refresh handler.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");

        mProgressDialog.setIndeterminate(true);

        // The dialog cannot be dismissed by tapping outside it; only the load paths hide it.
        mProgressDialog.setCanceledOnTouchOutside(false);

        // The grid list is created here rather than in the constructor, so anything reading
        // menuList before onViewCreated finds null.
        menuList = new ArrayList<JSONObject>();



        // An empty array means no children until updateMenu replaces it.
        childs = new JSONArray();


        relativeProfile = (RelativeLayout) getView().findViewById(R.id.relativeProfile);

        updateLabel = (TextView) getView().findViewById(R.id.updateLabel);
        swiperefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefresh);
        showTextView = (TextView) getView().findViewById(R.id.showTextView);
        showImageView = (ImageView) getView().findViewById(R.id.showImageView);

        // Hidden until onResume compares the remote latest build with this build's version code.
        updateLabel.setVisibility(View.GONE);
        updateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tries the Play Store app through the market scheme and falls back to the Play
                // Store web page when no app can handle that scheme.
                final String appPackageName = getContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        showImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the banner image and text open WebActivity with the privilege description
                // as HTML and its title. Until privilege has isClickable set, taps do nothing.
                if(!privilege.optBoolean("isClickable")){
                    return;
                }

                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("htmlString", privilege.optString("desc"));
                intent.putExtra("title", privilege.optString("title"));
                getContext().startActivity(intent);
            }
        });
        showTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!privilege.optBoolean("isClickable")){
                    return;
                }

                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("htmlString", privilege.optString("desc"));
                intent.putExtra("title", privilege.optString("title"));
                getContext().startActivity(intent);
            }
        });


        progressView = (ProgressBar) getView().findViewById(R.id.progressBar);

        // The adapter shares menuList, which is empty here and is filled by updateMenu.
        gridAdapter = new GridAdapter(getActivity());
        gridAdapter.setMenuList(menuList);

        gridView.setAdapter(gridAdapter);

        /**
         * Event Click for Adapter
         */
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An entry can be null, for example when the menu array had a non-object entry or
                // the maid-only rule found no placeCheckins item. Tapping it triggers a reload
                // instead of navigation.
                final JSONObject menuItem = menuList.get(position);
                if (menuItem == null) {
                    reloadMenu(false);
                    return;
                }
                try {
                    // Only URLs whose scheme is concordian are routed; a tile with any other
                    // scheme does nothing when tapped. Within concordian, each matching host
                    // branch returns, and a host that matches none falls through to the
                    // update-required dialog.
                    Uri intentUri = Uri.parse(menuItem.optString("url"));
                    Log.d("URL", "Protocol = " + intentUri.getScheme());
                    Log.d("URL", "getHost = " + intentUri.getHost());
                    if(intentUri.getScheme().equals("concordian")){
                        if(intentUri.getHost().equals("weblink")){

                            Boolean isNewWindow = false;
                            // newWindow and token are flags in the item's own query string and
                            // count only when their value is exactly "y".
                            if(intentUri.getQueryParameter("newWindow") != null && intentUri.getQueryParameter("newWindow").equals("y")){
                                isNewWindow = true;
                            }

                            Boolean isToken = false;
                            if(intentUri.getQueryParameter("token") != null && intentUri.getQueryParameter("token").equals("y")){
                                isToken = true;
                            }

                            // The token branch is tested first, so an item with both flags opens
                            // in WebActivity with a signature, not in the external browser.
                            if(isToken){

                                // The name has spaces turned into '+', lastChildId is the id
                                // menuFilter last saw, and t is the current epoch milliseconds.
                                // These three values, joined with '#' after a fixed prefix, are
                                // hashed to make the signature, so the server can recompute it
                                // from the query it receives.
                                String name = Concordian.getInstance().getCurrentUserObject().getFullname().replace(" ", "+");
                                String lastChildId = Concordian.getInstance().lastChildId;
                                String t = System.currentTimeMillis() + "";
                                String hashString = "YOUR_SIGNATURE_SECRET#" + name + "#" + lastChildId + "#" + t;
                                String signature = sha256Hash(hashString);


                                Intent intent = new Intent(getContext(), WebActivity.class);
                                intent.putExtra("url", replaceVariableUrl(menuItem.optString("url").replace("concordian://weblink?token=y&url=", "").replace("concordian://weblink?newWindow=n&token=y&url=","")) + "?name=" + name + "&lastChildId=" + lastChildId + "&t=" + t + "&signature=" + signature);
                                intent.putExtra("color", menuItem.optString("color"));
                                intent.putExtra("menuId", menuItem.optString("id"));
                                getContext().startActivity(intent);

                            }else if(isNewWindow){
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                // Here the target is the decoded url query parameter, handed to
                                // whatever app handles ACTION_VIEW for it.
                                browserIntent.setData(Uri.parse(intentUri.getQueryParameter("url")));
                                getContext().startActivity(browserIntent);
                            }else{
                                Map<String, String> params = splitQuery(intentUri);
                                Intent intent = new Intent(getContext(), WebActivity.class);
                                intent.putExtra("url", replaceVariableUrl(menuItem.optString("url").replace("concordian://weblink?url=", "")));
                                intent.putExtra("color", menuItem.optString("color"));
                                intent.putExtra("menuId", menuItem.optString("id"));
                                getContext().startActivity(intent);
                            }

                            return;
                        }

                        // The update host opens the message list, and the notification host below
                        // opens the same screen with newAPI set.
                        if(intentUri.getHost().equals("update")){
                            Intent intent = new Intent(getContext(), MessageActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            getActivity().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("notification")){
                            Intent intent = new Intent(getContext(), MessageActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("newAPI", true);
                            getActivity().startActivity(intent);
                            return;
                        }

                        // Opens the student screen with no navigation flags; schedule, drive,
                        // purchase and finance below open the same screen with different flags.
                        if(intentUri.getHost().equals("children")){
                            Intent intent = new Intent(getContext(), StudentActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            getContext().startActivity(intent);
                            return;
                        }

                        // The semester query value is passed as semesterKey; when the item URL has
                        // no semester parameter, splitQuery's map gives null.
                        if(intentUri.getHost().equals("teacherFieldTrip")){

                            Map<String, String> queryParams = splitQuery(intentUri);

                            Intent intent = new Intent(getContext(), TeacherFieldTripActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("menuItem", menuItem.toString());
                            intent.putExtra("semesterKey", queryParams.get("semester"));
                            intent.putExtra("module", "asa");
                            getContext().startActivity(intent);
                            return;
                        }

                        // The register hosts come in pairs for the modules asa, summer and conf:
                        // the register host opens student selection with the full menu item, and
                        // the matching manage host opens the management screen without it.
                        if(intentUri.getHost().equals("asaRegister")){
                            Map<String, String> queryParams = splitQuery(intentUri);

                            Intent intent = new Intent(getContext(), StudentSelectActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("menuItem", menuItem.toString());
                            intent.putExtra("semesterKey", queryParams.get("semester"));
                            intent.putExtra("module", "asa");
                            getContext().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("manageAsaRegister")){
                            Map<String, String> queryParams = splitQuery(intentUri);

                            Intent intent = new Intent(getContext(), ManageRegisterActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("semesterKey", queryParams.get("semester"));
                            intent.putExtra("module", "asa");
                            getContext().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("summerRegister")){

                            Map<String, String> queryParams = splitQuery(intentUri);

                            Intent intent = new Intent(getContext(), StudentSelectActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("menuItem", menuItem.toString());
                            intent.putExtra("semesterKey", queryParams.get("semester"));
                            intent.putExtra("module", "summer");
                            getContext().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("manageSummerRegister")){
                            Map<String, String> queryParams = splitQuery(intentUri);

                            Intent intent = new Intent(getContext(), ManageRegisterActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("semesterKey", queryParams.get("semester"));
                            intent.putExtra("module", "summer");
                            getContext().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("confRegis")){

                            Map<String, String> queryParams = splitQuery(intentUri);

                            Intent intent = new Intent(getContext(), StudentSelectActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("menuItem", menuItem.toString());
                            intent.putExtra("semesterKey", queryParams.get("semester"));
                            intent.putExtra("module", "conf");
                            getContext().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("manageConfRegis")){
                            Map<String, String> queryParams = splitQuery(intentUri);

                            Intent intent = new Intent(getContext(), ManageRegisterActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("semesterKey", queryParams.get("semester"));
                            intent.putExtra("module", "conf");
                            getContext().startActivity(intent);
                            return;
                        }

                        // Emergency and attendance pass the tile title and an optional messageId
                        // taken from the item's query string.
                        if(intentUri.getHost().equals("emergency")){
                            Map<String, String> queryParams = splitQuery(intentUri);

                            Intent intent = new Intent(getContext(), ManageEmergencyActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("title", menuItem.optString("title"));
                            intent.putExtra("messageId", queryParams.get("messageId"));
                            getContext().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("attendance")){
                            Map<String, String> queryParams = splitQuery(intentUri);

                            Intent intent = new Intent(getContext(), ManageAttandnaceActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("title", menuItem.optString("title"));
                            intent.putExtra("messageId", queryParams.get("messageId"));
                            getContext().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("scheduleStaff")){
                                progressView.setVisibility(View.VISIBLE);
                                // The staff code needed by the schedule screen comes from the
                                // current user's bio, so the progress bar is shown while it loads.
                                // A null bio shows a toast and opens nothing, and an error shows
                                // the error text.
                                Concordian.getInstance().loadBio(Concordian.getInstance().getCurrentUserObject().getId(), new Concordian.JSONObjectCallback() {
                                    @Override
                                    public void done(JSONObject json) {
                                        progressView.setVisibility(View.GONE);
                                        if(json == null){
                                            Concordian.showToastRed(getActivity(), "Not found data",null);
                                            return;
                                        }
                                        Intent intent = new Intent(getContext(), ScheduleActivity.class);
                                        intent.putExtra("staffCode", json.optString("code"));
                                        intent.putExtra("color", menuItem.optString("color"));
                                        intent.putExtra("menuId", menuItem.optString("id"));
                                        intent.putExtra("menuItem", menuItem.toString());
                                        getContext().startActivity(intent);
                                    }

                                    @Override
                                    public void error(String error) {
                                        progressView.setVisibility(View.GONE);
                                        Concordian.showToastRed(getActivity(), error, null);
                                    }
                                });

                            return;
                        }

                        if(intentUri.getHost().equals("schedulePTCTeacher")){
                            Intent intent = new Intent(getContext(), TeacherPTCScheduleActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("menuItem", menuItem.toString());
                            getContext().startActivity(intent);

                            return;
                        }

                        // Opens the student screen with billing navigation off; the drive,
                        // purchase and finance hosts below add their own navigation flags on the
                        // same screen.
                        if(intentUri.getHost().equals("schedule")){
                            Intent intent = new Intent(getContext(), StudentActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("menuItem", menuItem.toString());
                            intent.putExtra("isNavToBilling", false);
                            getContext().startActivity(intent);
                            return;
                        }


                        if(intentUri.getHost().equals("drive")){
                                Intent intent = new Intent(getContext(), StudentActivity.class);
                                intent.putExtra("color", menuItem.optString("color"));
                                intent.putExtra("menuId", menuItem.optString("id"));
                                intent.putExtra("menuItem", menuItem.toString());
                                intent.putExtra("isNavToBilling", false);
                                intent.putExtra("isNavToDrive", true);
                                getContext().startActivity(intent);
                                return;

                        }
                        if(intentUri.getHost().equals("purchase")){
                                Intent intent = new Intent(getContext(), StudentActivity.class);
                                intent.putExtra("color", menuItem.optString("color"));
                                intent.putExtra("menuId", menuItem.optString("id"));
                                intent.putExtra("menuItem", menuItem.toString());
                                intent.putExtra("isNavToBilling", false);
                                intent.putExtra("isNavToDrive", false);
                                intent.putExtra("isNavToSpending", true);
                                getContext().startActivity(intent);
                                return;

                        }

                        // Opens the spending screen with only the tile color.
                        if(intentUri.getHost().equals("myPurchase")){
                                Intent intent = new Intent(getContext(), SpendingMainActivity.class);
                                intent.putExtra("color", menuItem.optString("color"));
                                getContext().startActivity(intent);

                            return;
                        }

                        // Finance is the only student-screen host that sets billing navigation and
                        // isNewAPI.
                        if(intentUri.getHost().equals("finance")) {
                            Intent intent = new Intent(getContext(), StudentActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("menuItem", menuItem.toString());
                            intent.putExtra("isNavToBilling", true);
                            intent.putExtra("isNewAPI", true);
                            getContext().startActivity(intent);
                            return;
                        }

                        // Opens the QR code screen with the tile's color, id and full item.
                        if(intentUri.getHost().equals("qrcode")) {
                                Intent intent = new Intent(getContext(), QRCodeActivity.class);
                                intent.putExtra("color", menuItem.optString("color"));
                                intent.putExtra("menuId", menuItem.optString("id"));
                                intent.putExtra("menuItem", menuItem.toString());
                                getContext().startActivity(intent);
                                return;
                        }

                        // Storing the tile title makes a later profile QR scan create a check-in
                        // under this title instead of opening a read-only profile.
                        if(intentUri.getHost().equals("checkins")){
                            checkinsTitle = menuItem.optString("title");

                            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());

                            scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                            scanIntegrator.setRequestCode(REQUEST_CODE_QR_SCAN);
                            scanIntegrator.setPrompt("Scan QRCode");

                            scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
                            scanIntegrator.setOrientationLocked(true);

                            scanIntegrator.initiateScan();
                            return;
                        }

                        // The title is stored, location permission is ensured, GPS updates start,
                        // and a dialog leads into a QR scan for the place.
                        if(intentUri.getHost().equals("placeCheckins")){
                            checkinsTitle = menuItem.optString("title");

                            try {
                                // Without fine location the method asks for it and returns, so the
                                // tile has to be tapped again once permission is granted.
                                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) {

                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            REQUEST_CODE_QR_SCAN);
                                    return;
                                }
                            }catch(Exception e){
                                // A failure in the permission check is only printed, and the flow
                                // goes on to request location updates.
                                e.printStackTrace();
                            }


                            // Only one listener field exists, so any earlier listener is removed
                            // before a new one is registered; repeated taps do not stack GPS
                            // listeners.
                            stopLocationUpdates();
                            locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                            // GPS updates with zero time and distance limits keep the latest fix
                            // in lat and lng until the photo is taken.
                            locationListener = new LocationListener(){
                                @Override
                                public void onLocationChanged(Location location) {
                                    lat = location.getLatitude()+"";
                                    lng = location.getLongitude()+"";
                                }
                            };
                            // Location updates run from here until a camera result arrives in
                            // forwardOnActivityResult, the next placeCheckins tap, or onDestroy.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
                            builder.setTitle("Checkins");
                            builder.setMessage("โปรดสแกน QRCode");
                            builder.setNeutralButton("เริ่ม", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());

                                    scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                                    // The resulting scan content must be a concordian
                                    // placeCheckins code for forwardOnActivityResult to go on to
                                    // the photo step.
                                    scanIntegrator.setRequestCode(REQUEST_CODE_QR_SCAN_PLACE);
                                    scanIntegrator.setPrompt("โปรดสแกน QRCode");

                                    scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
                                    scanIntegrator.setOrientationLocked(true);

                                    scanIntegrator.initiateScan();
                                }
                            });
                            builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();

                            return;
                        }



                        // A folder tile opens another menu screen whose parentId is this item's
                        // id, which makes listMenu load the folder's children there.
                        if(intentUri.getHost().equals("folder")){
                            Intent intent = new Intent(getContext(), MenuActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("parentId", menuItem.optString("id"));
                            intent.putExtra("title", menuItem.optString("title"));
                            intent.putExtra("menuItem", menuItem.toString());
                            getContext().startActivity(intent);
                            return;
                        }

                        // The three leave hosts open the same list screen: requestLeave with isHR
                        // false, listRequestLeaveAdmin with isHR false and isHRCancel true, and
                        // approveLeave with isHR true.
                        if(intentUri.getHost().equals("requestLeave")){
                            Intent intent = new Intent(getContext(), RequestLeaveListActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("parentId", menuItem.optString("id"));
                            intent.putExtra("title", menuItem.optString("title"));
                            intent.putExtra("menuItem", menuItem.toString());
                            intent.putExtra("isHR", false);
                            getContext().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("listRequestLeaveAdmin")){
                            Intent intent = new Intent(getContext(), RequestLeaveListActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("parentId", menuItem.optString("id"));
                            intent.putExtra("title", menuItem.optString("title"));
                            intent.putExtra("menuItem", menuItem.toString());
                            intent.putExtra("isHR", false);
                            intent.putExtra("isHRCancel", true);
                            getContext().startActivity(intent);
                            return;
                        }

                        if(intentUri.getHost().equals("approveLeave")){
                            Intent intent = new Intent(getContext(), RequestLeaveListActivity.class);
                            intent.putExtra("color", menuItem.optString("color"));
                            intent.putExtra("menuId", menuItem.optString("id"));
                            intent.putExtra("parentId", menuItem.optString("id"));
                            intent.putExtra("title", menuItem.optString("title"));
                            intent.putExtra("menuItem", menuItem.toString());
                            intent.putExtra("isHR", true);
                            getContext().startActivity(intent);
                            return;
                        }

                        // Reached only for a concordian host that no branch above handles, telling
                        // the user the app needs an update.
                        new android.app.AlertDialog
                                .Builder(getActivity(), R.style.DialogTheme)
                                .setTitle("Your application need an update!")
                                .setMessage("Please update your application with a new version for new feature.")
                                .setNeutralButton("OK",
                                        new DialogInterface
                                                .OnClickListener() {

                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        settingButton = (ImageButton) mView.findViewById(R.id.setting_button);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SettingActivity.class);
                getContext().startActivity(intent);
            }
        });

        // With a stored user, the screen sets the current user, opens a pending notification, and
        // loads the menu when OTP was already verified. setRecycleView here returns at once
        // because the adapter already exists.
        if(Concordian.getInstance().getUser() != null) {
            Concordian.getInstance().setCurrentUserObject(Concordian.getInstance().getUser());
            setRecycleView();

            if(mMessageGroupId != null && mType != null){
                Intent intent = new Intent(getContext(), MessageActivity.class);
                intent.putExtra("messageGroupId", mMessageGroupId);
                intent.putExtra("type", mType);
                intent.putExtra("newAPI", true);
                getActivity().startActivity(intent);
            }

            Boolean otp = getActivity().getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("otp",false);
            if (otp) {
                prepareUser(true);
                // prepareUser(true) loads the menu immediately, skipping the badge call. The
                // posted task runs after onViewCreated returns, calling prepareUser(false) and
                // fetching alerts. If the first load has not answered by then, mLoading makes the
                // second reloadMenu return without loading.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prepareUser(false);
                        getAlertMessage();
                    }
                }, 0);
            }



        }

        // Runs a full menu reload on pull to refresh.
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // The pull spinner is stopped at once and the blocking progress dialog is
                        // shown instead until updateMenu or an error path hides it.
                        swiperefresh.setRefreshing(false);

                        mProgressDialog.setMessage("Please wait while we load the page");
                        mProgressDialog.show();
                        prepareUser(false);
                    }
                }
        );

    }

    /**
     * Loads the bio for the given id while the progress bar is shown, then shows either the health
     * fields or "No Record". A null bio shows a toast, and an error shows the error text.
     */
    void reloadBioAndShowHealth(String id){
        progressView.setVisibility(View.VISIBLE);
        Concordian.getInstance().loadBio(id, new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject json) {
                progressView.setVisibility(View.GONE);
                if(json == null){
                    Concordian.showToastRed(getActivity(), "Not found data",null);
                    return;
                }
                // checkHaveMedical decides whether anything is listed, but each line below is
                // added when its key merely exists. A record with medicalNotes " " and
                // foodAllergies "Peanut" therefore shows a blank Medical Condition line before the
                // allergy line.
                if(checkHaveMedical(json)){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
                    builder.setTitle("Health Data");
                    String message = "";
                    if(json.has("medicalNotes")){
                        message = message+"Medical Condition: ";
                        message = message+json.optString("medicalNotes");
                        message = message+"\n";
                    }
                    if(json.has("medicalIssues")){
                        message = message+"Medical Issues: ";
                        message = message+json.optString("medicalIssues");
                        message = message+"\n";
                    }
                    if(json.has("foodAllergies")){
                        message = message+"Severe Food Allergies: ";
                        message = message+json.optString("foodAllergies");
                        message = message+"\n";
                    }
                    if(json.has("nurseAdvice")){
                        message = message+"Nurse Advice: ";
                        message = message+json.optString("nurseAdvice");
                        message = message+"\n";
                    }
                    // medicalNotes and medicalCondition both use the label "Medical Condition", so
                    // a record with both shows that label twice.
                    if(json.has("medicalCondition")){
                        message = message+"Medical Condition: ";
                        message = message+json.optString("medicalCondition");
                        message = message+"\n";
                    }
                    if(json.has("specialRequest")){
                        message = message+"Special Request: ";
                        message = message+json.optString("specialRequest");
                        message = message+"\n";
                    }
                    builder.setMessage(message);
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
                    builder.setTitle("Health Data");
                    builder.setMessage("No Record");
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void error(String error) {
                progressView.setVisibility(View.GONE);
                Concordian.showToastRed(getActivity(), error, null);
            }
        });
    }

    /**
     * Returns true as soon as one of the six health fields holds non-whitespace text. Missing keys
     * read as empty through optString, so a bio with none of them returns false.
     */
    Boolean checkHaveMedical(JSONObject json){
        {
            int lenMedicalNotes = json.optString("medicalNotes").trim().length();
            if(lenMedicalNotes > 0){
                return true;
            }
        }
        {
            int len = json.optString("medicalIssues").trim().length();
            if(len > 0){
                return true;
            }
        }

        {
            int len = json.optString("foodAllergies").trim().length();
            if(len > 0){
                return true;
            }
        }
        {
            int len = json.optString("nurseAdvice").trim().length();
            if(len > 0){
                return true;
            }
        }
        {
            int len = json.optString("medicalCondition").trim().length();
            if(len > 0){
                return true;
            }
        }
        {
            int len = json.optString("specialRequest").trim().length();
            if(len > 0){
                return true;
            }
        }
        return false;
    }

    private View mView;

    /**
     * Only calls super; the QR scan and camera results are handled in forwardOnActivityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty means the top-level menu; onCreate sets it from the hosting activity's intent.
     */
    String parentId = "";
    String scanQRCodeUserId = "";
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Set only after the camera activity starts, and cleared on the first result that follows,
     * whether the photo was taken or cancelled.
     */
    Boolean isTakePhoto = false;

    /**
     * Handles both the camera result for a place check-in and the QR scan result. The caller must
     * forward the activity's results here. isTakePhoto decides which branch runs, so a camera
     * result, taken or cancelled, never reaches the QR parser.
     */
    void forwardOnActivityResult(int requestCode, int resultCode, Intent data) {

        // Any camera result ends GPS tracking, so lat and lng hold the last fix from before the
        // photo.
        if (isTakePhoto) {
            stopLocationUpdates();
        }
        if (isTakePhoto && resultCode != Activity.RESULT_OK) {
            isTakePhoto = false;
            return;
        }
        if (isTakePhoto && resultCode == Activity.RESULT_OK) {
            isTakePhoto = false;
            // Without an output URI the camera returns a thumbnail bitmap in the "data" extra,
            // which is what is read here.
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");

            // The same cache file name is reused for every check-in, and opening a
            // FileOutputStream truncates it, so each photo replaces the last.
            File file = new File(getActivity().getCacheDir(), "picture");
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
//Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

//write the bytes in file
            FileOutputStream fos = null;
            try {
                // Any failure creating, opening or writing the file is rethrown unchecked.
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            try {
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }


            // The dialog field is shared with the profile check-in flow; the callbacks below
            // dismiss it.
            dialog = ProgressDialog.show(getContext(), "", "Loading. Please wait...", true);
            dialog.show();

            // placeCode comes from the scanned place QR. lat and lng come from the most recent
            // GPS fix, and they stay empty strings if no fix arrived before the photo was taken.
            Concordian.getInstance().addPlaceCheckins(this.placeCode, this.lat, this.lng, file, new Concordian.JSONObjectCallback() {
                @Override
                public void done(JSONObject json) {

                    // When the activity is finishing, the result is dropped without touching the
                    // dialog or building a new one.
                    if (getActivity().isFinishing()) {
                        return;
                    }

                    dialog.dismiss();

                    new android.app.AlertDialog
                            .Builder(getActivity(), R.style.DialogTheme)
                            .setTitle("Success สำเร็จ")
                            .setNeutralButton("OK",
                                    new DialogInterface
                                            .OnClickListener() {

                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }

                @Override
                public void error(String error) {

                    if (getActivity().isFinishing()) {
                        return;
                    }

                    dialog.dismiss();

                    new android.app.AlertDialog
                            .Builder(getActivity(), R.style.DialogTheme)
                            .setTitle(error)
                            .setNeutralButton("OK",
                                    new DialogInterface
                                            .OnClickListener() {

                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }


            });


            return;
        }

        //retrieve scan result
        if (resultCode == Activity.RESULT_OK) {
            // Scan results are read only for RESULT_OK; a null content means nothing was scanned,
            // and the method returns.
            String scanContent = IntentIntegrator.parseActivityResult(resultCode, data).getContents();


            if (scanContent == null) return;

            String[] scanContents = scanContent.split("/");

            if (scanContents.length >= 4) {
                if (scanContents[0].equals("concordian:") && scanContents[2].equals("placeCheckins")) {
                    // Kept until the photo arrives, then sent with the location to
                    // addPlaceCheckins.
                    this.placeCode = scanContents[3];
                    new android.app.AlertDialog
                            .Builder(getActivity(), R.style.DialogTheme)
                            .setTitle("Please take a photo")
                            .setMessage("โปรดถ่ายรูป")
                            .setNeutralButton("เริ่ม",
                                    new DialogInterface
                                            .OnClickListener() {

                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();

                                            dispatchTakePictureIntent();
                                        }
                                    }).setNegativeButton("ยกเลิก",
                            new DialogInterface
                                    .OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }

                // A profile code carries the user id at index 3 and may carry a fifth part, an
                // expiry in epoch milliseconds.
                if (scanContents[0].equals("concordian:") && scanContents[2].equals("profile")) {

                    // Only a code with a fifth part is checked for expiry; parseLong throws on a
                    // non-numeric value.
                    if (scanContents.length > 4) {
                        long limitTime = Long.parseLong(scanContents[4]);
                        if (System.currentTimeMillis() > limitTime) {
                            new android.app.AlertDialog
                                    .Builder(getActivity(), R.style.DialogTheme)
                                    .setTitle("This QRCode is expired")
                                    .setNeutralButton("OK",
                                            new DialogInterface
                                                    .OnClickListener() {

                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                            return;
                        }
                    }

                    // checkinsTitle decides the action. Empty, as after a profile card scan, opens
                    // that user's profile read-only; a title set by the checkins or placeCheckins
                    // tile records a check-in for the user under that title.
                    if (this.checkinsTitle.length() == 0) {
                        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                        intent.putExtra("targetId", scanContents[3]);
                        intent.putExtra("readOnly", true);
                        getActivity().startActivity(intent);
                    } else {

                        dialog = ProgressDialog.show(getContext(), "", "Loading. Please wait...", true);
                        dialog.show();

                        Concordian.getInstance().createCheckins(scanContents[3], this.checkinsTitle, new Concordian.JSONObjectCallback() {
                            @Override
                            public void done(JSONObject json) {

                                dialog.dismiss();

                                new android.app.AlertDialog
                                        .Builder(getActivity(), R.style.DialogTheme)
                                        .setTitle("Check-ins successfully")
                                        .setNeutralButton("OK",
                                                new DialogInterface
                                                        .OnClickListener() {

                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                            }

                            @Override
                            public void error(String error) {

                                dialog.dismiss();

                                new android.app.AlertDialog
                                        .Builder(getActivity(), R.style.DialogTheme)
                                        .setTitle(error)
                                        .setNeutralButton("OK",
                                                new DialogInterface
                                                        .OnClickListener() {

                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();

                            }
                        });
                    }

                    return;
                }

            }


            // Any other content, including a concordian code of another kind, is shown as the
            // dialog title, and Open hands it to ACTION_VIEW.
            new android.app.AlertDialog
                    .Builder(getContext(), R.style.DialogTheme)
                    .setTitle(scanContent)
                    .setNeutralButton("Open",
                            new DialogInterface
                                    .OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scanContent));
                                    startActivity(browserIntent);
                                }
                            }).setNegativeButton("Cancel",
                    new DialogInterface
                            .OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    }).show();

        } else {
            // Non-OK scan results are only logged.
            Log.d(TAG, "COULD NOT GET A GOOD RESULT.");
        }
    }

    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Does nothing when no listener is registered, so it can be called repeatedly. locationManager
     * is set in the same branch that creates the listener, so it is present whenever the listener
     * is.
     */
    private void stopLocationUpdates() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    /**
     * GPS updates are removed here in case a place check-in was started and never reached the
     * camera result.
     */
    @Override
    public void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * One dialog reference serves both the place check-in upload and the profile check-in request.
     */
    ProgressDialog dialog;

    /**
     * Title sent with a profile check-in; empty means a scanned profile is only viewed.
     */
    String checkinsTitle = "";
    /**
     * Latitude and longitude as decimal strings from the latest GPS fix, empty until a fix
     * arrives.
     */
    String lat = "";
    String lng = "";
    /**
     * Place id taken from the scanned placeCheckins code.
     */
    String placeCode = "";

    /**
     * Launches the camera for the place check-in photo; its result must then reach
     * forwardOnActivityResult.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

            // Set only after the launch succeeds. With no camera app the exception is swallowed,
            // the flag stays false, and nothing further happens.
            isTakePhoto = true;

        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * false only until the first onResume has started its token check; from then on each resume
     * goes straight to reloadAllData.
     */
    boolean shouldExecuteOnResume;

    @Override
    public void onPause() {
        super.onPause();
        // Stops the OTP callbacks from opening OTPActivity while the screen is not visible.
        activityVisible = false;
    }


    /**
     * Refreshes the current user and alerts, sends an unverified user to OTP, then refetches the
     * user and decides between logout and a menu reload.
     */
    void reloadAllData(){

        if(getActivity() == null){
            return;
        }

        // The stored user becomes the current user object read by the rest of this method.
        Concordian.getInstance().setCurrentUserObject(Concordian.getInstance().getUser());

        getAlertMessage();

        // Without OTP verification, the user is refetched and OTPActivity opens if the screen is
        // still visible when the answer comes.
        Boolean otp = getActivity().getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("otp",false);
        if (!otp) {
            UserModel userModel = Concordian.getInstance().getCurrentUserObject();
            Concordian.getInstance().newGetUser(userModel.getId(), "id", false, new Concordian.UserModelCallback() {
                @Override
                public void done(UserModel userModel) {
                    if (userModel == null) {
                        return;
                    }
                    if(activityVisible){
                        Intent intent = new Intent(getActivity(), OTPActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void error(String error) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            });
        }


        // Parent, staff and student users get an active check and a token refresh before the menu
        // reloads; any other user type reloads the menu once the refetched user is non-null.
        if (Concordian.getInstance().isParentUser() || Concordian.getInstance().isStaffUser() || Concordian.getInstance().isStudentUser()) {

            UserModel userModel = Concordian.getInstance().getCurrentUserObject();
            String userId = userModel.getId();

            Concordian.getInstance().newGetUser(userId, "id", false, new Concordian.UserModelCallback() {
                @Override
                public void done(UserModel userModel) {

                    // Each callback here first checks isResumed, so an answer arriving after the
                    // screen is paused changes nothing.
                    if (!isResumed()) {
                        return;
                    }

                    progressView.setVisibility(View.GONE);

                    if (userModel != null) {
                        try {
                            // An inactive account is logged out and sent to the login screen; an
                            // active one has its token refreshed, and the menu reloads only if
                            // that answer is still active.
                            if (!userModel.getActive()) {

                                Concordian.getInstance().logout(getActivity());


                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                            } else {

                                Concordian.getInstance().getToken(userModel.getId(), new Concordian.UserModelCallback() {
                                    @Override
                                    public void done(UserModel userModel) {
                                        if (!isResumed()) {
                                            return;
                                        }

                                        progressView.setVisibility(View.GONE);

                                        if (userModel.getActive()) {
                                            prepareUser(false);
                                        } else {
                                            Concordian.getInstance().logout(getActivity());

                                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                                            startActivity(intent);
                                        }

                                    }

                                    @Override
                                    public void error(String error) {
                                        if (!isResumed()) {
                                            return;
                                        }
                                        progressView.setVisibility(View.GONE);
                                    }
                                });

                            }
                        } catch (Exception e) {
                            if (!isResumed()) {
                                return;
                            }
                            progressView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void error(String error) {
                    if (!isResumed()) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            });
        }else{
            // Users outside the three roles skip the token call and reload the menu as soon as the
            // refetched user is non-null; exceptions from prepareUser are swallowed.
            UserModel userModel = Concordian.getInstance().getCurrentUserObject();
            String userId = userModel.getId();

            Concordian.getInstance().newGetUser(userId, "id", false, new Concordian.UserModelCallback() {
                @Override
                public void done(UserModel userModel) {
                    if (!isResumed()) {
                        return;
                    }

                    progressView.setVisibility(View.GONE);

                    if (userModel != null) {
                        try {
                            prepareUser(false);
                        } catch (Exception e) {}
                    }
                }

                @Override
                public void error(String error) {
                    if (!isResumed()) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Marked visible before the remote config and login checks so their callbacks may start
        // OTPActivity.
        activityVisible = true;

        Concordian.getInstance().reloadRemoteConfig();

        // fetch(30) allows a cached config up to 30 seconds old; activate then makes the fetched
        // values readable below.
        FirebaseRemoteConfig.getInstance().fetch(30).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                FirebaseRemoteConfig.getInstance().activate();

                String latestBuild = FirebaseRemoteConfig.getInstance().getString("latestBuildAndroid");

                Log.d("latestBuildAndroid", latestBuild);

                if(latestBuild == null){
                    return;
                }

                if(latestBuild.length() == 0){
                    return;
                }

                // The update label is shown only when the remote latest build number is greater
                // than this build's version code. A non-numeric value throws inside this callback.
                if(BuildConfig.VERSION_CODE < Integer.parseInt(latestBuild)){
                    // For example a version code of 41 and a latestBuild of "42" show the label,
                    // while "41" or "40" hide it.
                    updateLabel.setVisibility(View.VISIBLE);
                }else{
                    updateLabel.setVisibility(View.GONE);
                }

                // Empty remote values fall back to built-in text and a built-in link for the
                // privacy notice.
                String pdpaText = FirebaseRemoteConfig.getInstance().getString("pdpaText");
                if(pdpaText.length() == 0){
                    pdpaText = "The school is committed to maintaining strong protection of your personal data by managing data with strict measures to keep the confidentiality and security in accordance with the Personal Data Production Act. You can access Privacy Notice for Customers of Company at DETAILS button.";
                }
                String pdpaLink = FirebaseRemoteConfig.getInstance().getString("pdpaLink");
                if(pdpaLink.length() == 0){
                    pdpaLink = "https://pdpa.school.example";
                }


                // The config callback can arrive after the fragment has left its activity, so it
                // stops here instead of reading preferences.
                if(getActivity() == null){
                    return;
                }
                // The showPDPA flag is written before the notice appears, with commit so it is
                // saved at once, so the notice is shown at most once per install.
                SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                Boolean isShow = sharedPref.getBoolean("showPDPA", false);

                if(!isShow) {

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("showPDPA", true);
                    editor.commit();

                    AlertDialog.Builder builder;

                    // On Lollipop and later the platform Material alert theme is used; older
                    // versions use the app's dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
                    }
                    builder.setTitle("PRIVACY NOTICE")
                            .setMessage(pdpaText);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Copied into a separate local so the DETAIL click handler can capture the
                    // final value.
                    String finalPdpaLink = pdpaLink;
                    builder.setNeutralButton("DETAIL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(finalPdpaLink));
                            getContext().startActivity(browserIntent);
                        }
                    });

                    // The notice can be closed only with OK or DETAIL.
                    builder.setCancelable(false);

                    builder.show();

                }
            }
        });

        // Later resumes reload everything when a user is stored and otherwise log out and go to
        // the login screen.
        if (shouldExecuteOnResume) {
            if (Concordian.getInstance().getUser() != null) {

                reloadAllData();

            } else {
                Concordian.getInstance().logout(getActivity());

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }

        } else {
            // On the first resume a stored user gets the OTP check, then a token refresh; an
            // active token leads to reloadAllData, and an inactive one logs out.
            if (Concordian.getInstance().getUser() != null) {
                Boolean otp = getActivity().getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("otp", false);
                if (!otp) {
                    UserModel userModel = Concordian.getInstance().getCurrentUserObject();
                    Concordian.getInstance().newGetUser(userModel.getId(), "id", false, new Concordian.UserModelCallback() {
                        @Override
                        public void done(UserModel userModel) {
                            if (userModel == null) {
                                return;
                            }
                            if (activityVisible) {
                                Intent intent = new Intent(getActivity(), OTPActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void error(String error) {
                            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                UserModel userModel = Concordian.getInstance().getCurrentUserObject();
                String userId = userModel.getId();
                Concordian.getInstance().getToken(userId, new Concordian.UserModelCallback() {
                    @Override
                    public void done(UserModel userModel) {
                        progressView.setVisibility(View.GONE);

                        if (!userModel.getActive()) {
                            Concordian.getInstance().logout(getActivity());

                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                        } else {
                            reloadAllData();
                        }
                    }

                    @Override
                    public void error(String error) {
                        progressView.setVisibility(View.GONE);
                    }
                });

                // Set before the token call answers, so a resume that comes before that answer
                // already takes the reloadAllData path.
                shouldExecuteOnResume = true;
            } else {
                Concordian.getInstance().logout(getActivity());

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }


        }
    }

    final void getAlertMessage(){

        // Clearing first means each call rebuilds the queue from fresh responses; a dialog already
        // on screen is not affected.
        alertMsgList.clear();

        UserModel userModel = Concordian.getInstance().getCurrentUserObject();
        if(userModel == null){
            return;
        }

        // A user with more than one role sends a request for each role's user id, and
        // addToAlertMessageQueue merges the answers by message id.
        if (Concordian.getInstance().isParentUser()) {

            loadMessageAlertForUserId(userModel.getParentUserId());

        }

        if (Concordian.getInstance().isStaffUser()) {

            loadMessageAlertForUserId(userModel.getStaffUserId());

        }

        if (Concordian.getInstance().isStudentUser()) {

            loadMessageAlertForUserId(userModel.getStudentUserId());

        }
    }

    private void loadMessageAlertForUserId(String userId) {

        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            // Alerts come from one fixed message group, at most 15 messages per request.
            params.put("messageGroupId", "BNdyd1hrTc6Kolw6fSaN");
            params.put("limit", 15);
        }catch (JSONException e){
            e.printStackTrace();
        }

        loader = BaseDataLoader.init(getContext())
                .postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/listMessage", params, new CallbackListener() {
                    @Override
                    public void onSuccess(Object object) {

                        try {
                            // The response's data array holds the messages; a parse error is
                            // printed and nothing is queued from that response.
                            JSONObject json = new JSONObject(object.toString());
                            JSONArray data = json.getJSONArray("data");

                            for(int i =0;i<data.length();i++){

                                JSONObject messageItem = data.getJSONObject(i);
                                // Each message is tagged with the user id it was fetched for, so
                                // the feedback request later sends that same id.
                                messageItem.put("userId", userId);
                                addToAlertMessageQueue(messageItem);
                            }
                            // Called after each role's response; when a dialog is already open it
                            // returns, and the queued items wait for that dialog's feedback
                            // callback.
                            showAlertMessage();
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }

                    // A failed alert request is ignored, leaving the queue without that role's
                    // messages.
                    @Override
                    public void onFailed(String error) {

                    }
                });
    }

    /**
     * Messages that already have feedback, or are on screen, are skipped. Duplicates are dropped by
     * "id", so the same message fetched for two roles, or by two loads, is queued once.
     */
    private void addToAlertMessageQueue(JSONObject messageItem){
        // Any non-empty feedback value marks a message as answered.
        if(messageItem.optString("feedback").length() != 0){
            return;
        }
        if(isShowAlert && shownAlert.optString("id").equals(messageItem.optString("id"))){
            return;
        }
        Boolean isExisting = false;

        // A linear scan over the queue; the loop breaks on the pass after a match is found.
        for(int i = 0;i<alertMsgList.size();i++){
            if(isExisting){
                break;
            }

            JSONObject existMessageItem = alertMsgList.get(i);
            if(existMessageItem.optString("id").equals(messageItem.optString("id"))){
                isExisting = true;
            }

        }

        if(!isExisting){
            alertMsgList.add(messageItem);
        }

    }

    /**
     * Returns only the visible text of the HTML, with tags removed.
     */
    public static String html2text(String html) {
        return Jsoup.parse(html).text();
    }

    /**
     * Shows the last queued message and marks isShowAlert. The message is removed from the queue
     * when shown, so a failed feedback request does not put it back. For example with the queue A,
     * B, C, C is shown and A, B remain.
     */
    private void showAlertMessage(){
        if(alertMsgList.size() == 0){
            return;
        }

        if(isShowAlert){
            return;
        }

        isShowAlert = true;

        // The shown message is recorded in shownAlert so a refetch during display is not queued
        // again.
        final JSONObject msgObject = alertMsgList.get(alertMsgList.size() - 1);
        shownAlert = msgObject;

        alertMsgList.remove(alertMsgList.size() - 1);

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        }
        builder.setTitle(msgObject.optString("customTitle"))
                .setMessage(html2text(msgObject.optString("messageOriginal")));

        // A custom yes button posts feedback "Y", a custom no button posts "N", and a message with
        // neither gets an OK button that posts "Y". bookingId and bookingNumber are always sent as
        // 0.
        if(msgObject.has("customYesButton")){
            builder.setPositiveButton(msgObject.optString("customYesButton"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Blocking spinner for the duration of the feedback request; both callbacks
                    // dismiss it.
                    final DialogInterface finalDialog = ProgressDialog.show(getContext(), "",
                            "Loading. Please wait...", true);

                    JSONObject body = new JSONObject();
                    try {
                        body.put("userId", msgObject.getString("userId"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("feedback", "Y");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("bookingId", 0);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("bookingNumber", 0);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("messageId", msgObject.getString("id"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    loader = BaseDataLoader.init(getContext())
                            .postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/feedbackMessage", body, new CallbackListener() {
                                @Override
                                public void onSuccess(Object responseObject) {

                                    finalDialog.dismiss();
                                    // Whether the request succeeds or fails, the flag is cleared
                                    // and the next queued message is shown, so each message is
                                    // sent at most once per display.
                                    isShowAlert = false;
                                    Toast.makeText(getContext(), "Send Successfully", Toast.LENGTH_LONG).show();
                                    showAlertMessage();

                                }

                                @Override
                                public void onFailed(String error) {

                                    Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                                    finalDialog.dismiss();
                                    isShowAlert = false;
                                    showAlertMessage();
                                }
                            });

                }
            });
        }
        if(msgObject.has("customNoButton")){
            builder.setNegativeButton(msgObject.optString("customNoButton"),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    final DialogInterface finalDialog = ProgressDialog.show(getContext(), "",
                            "Loading. Please wait...", true);

                    JSONObject body = new JSONObject();
                    try {
                        body.put("userId", msgObject.getString("userId"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("feedback", "N");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("bookingId", 0);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("bookingNumber", 0);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("messageId", msgObject.getString("id"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }



                    loader = BaseDataLoader.init(getContext())
                            .postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/feedbackMessage", body, new CallbackListener() {
                         @Override
                         public void onSuccess(Object responseObject) {

                             finalDialog.dismiss();
                             isShowAlert = false;

                             Toast.makeText(getContext(), "Send Successfully", Toast.LENGTH_LONG).show();
                             showAlertMessage();

                         }

                         @Override
                         public void onFailed(String error) {

                             Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                             finalDialog.dismiss();
                             isShowAlert = false;
                             showAlertMessage();
                         }
                     });
                        }
            });
        }

        if(!msgObject.has("customYesButton") && !msgObject.has("customNoButton")){
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final DialogInterface finalDialog = ProgressDialog.show(getContext(), "",
                            "Loading. Please wait...", true);
                    JSONObject body = new JSONObject();
                    try {
                        body.put("userId", msgObject.getString("userId"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("feedback", "Y");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("bookingId", 0);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("bookingNumber", 0);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    try {
                        body.put("messageId", msgObject.getString("id"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    loader = BaseDataLoader.init(getContext())
                            .postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/feedbackMessage", body, new CallbackListener() {
                                @Override
                                public void onSuccess(Object responseObject) {

                                    finalDialog.dismiss();
                                    isShowAlert = false;
                                    alertMsgList.remove(msgObject);
                                    Toast.makeText(getContext(), "Send Successfully", Toast.LENGTH_LONG).show();
                                    showAlertMessage();

                                }

                                @Override
                                public void onFailed(String error) {

                                    Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                                    finalDialog.dismiss();
                                    isShowAlert = false;
                                    alertMsgList.remove(msgObject);
                                    showAlertMessage();
                                }
                            });
                }
            });
        }


        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        // Without cancel the dialog closes only through its buttons, which is where isShowAlert is
        // reset; a back press cannot leave the flag stuck.
        builder.setCancelable(false);

        builder.show();
    }

    /**
     * ignore passes through to reloadMenu, where true skips the badge call. The menu loads only
     * when OTP has been verified, updateInstallation runs on every call that reaches it, and any
     * exception is swallowed.
     */
    final void prepareUser(Boolean ignore) {
        try {

            if(getActivity() == null){
                Log.d("prepareUser", "get activity null");
                return;
            }

            // A folder screen, one with a non-empty parentId, shows the spinner while its list is
            // still empty, unless ignore is set.
            if (parentId.length() > 0 && !ignore) {
                if (menuList.size() == 0) {
                    mProgressDialog.setMessage("Please wait while we load the page");
                    mProgressDialog.show();
                }
            }


            // mIsAdmin is refreshed here on every call, before menuFilter uses it.
            Boolean otp = getActivity().getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("otp",false);
            mIsAdmin = getActivity().getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getBoolean("isAdmin",false);

            if(otp){
                reloadMenu(ignore);
            }

            Concordian.getInstance().updateInstallation();


        }catch (Exception e){

        }
    }



    /**
     * Fetches privilege, then the menu list, then badges, then children, in that order. Each step
     * runs inside the previous callback. mLoading stops a second concurrent run until listMenu or the
     * privilege call answers.
     */
    private void reloadMenu(final Boolean ignore) {

        // The flag is set before any request starts; the listMenu callback and the privilege error
        // callback clear it.
        if(mLoading){
            return;
        }
        mLoading = true;

        // && binds tighter than ||, so the dialog shows either for an empty folder screen without
        // ignore, or whenever the cached menu is empty. For example a top-level screen with an
        // empty cache shows it, while one with cached menus does not.
        if (parentId.length() > 0 && !ignore && menuList.size() == 0 || Concordian.getInstance().getMenus().size() == 0) {
            mProgressDialog.show();
        }

        // Privilege is fetched first because it styles the banner and feeds the level and isShow2
        // rules in menuFilter.
        Concordian.getInstance().getPrivilegeForUserId(null, new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject privilege) {

                // A null answer keeps the earlier privilege object, so the styling below reapplies
                // the last known values.
                if(privilege != null){
                    MenuFragment.this.privilege = privilege;
                }
                // isShow only makes the text view visible; isShow2 unlocks the label, icon, color
                // and icon-hiding rules below.
                if(MenuFragment.this.privilege.optBoolean("isShow")){
                    MenuFragment.this.showTextView.setVisibility(View.VISIBLE);
                }
                if(MenuFragment.this.privilege.optBoolean("isShow2")){
                    if(MenuFragment.this.privilege.optString("buttonLabel").length() > 0){
                        MenuFragment.this.showTextView.setText(MenuFragment.this.privilege.optString("buttonLabel"));
                        MenuFragment.this.showTextView.setVisibility(View.VISIBLE);
                        MenuFragment.this.showImageView.setVisibility(View.INVISIBLE);
                    }
                    // When both buttonLabel and iconUrl are set, this later check wins, showing
                    // the image and hiding the text.
                    if(MenuFragment.this.privilege.optString("iconUrl").length() > 0){
                        MenuFragment.this.showTextView.setVisibility(View.INVISIBLE);
                        MenuFragment.this.showImageView.setVisibility(View.VISIBLE);
                        Glide.with(Concordian.getInstance().app.getBaseContext()).load(MenuFragment.this.privilege.optString("iconUrl")).into(showImageView);
                    }

                    // Two colors give a top-to-bottom gradient on the profile area, one color
                    // gives a solid fill, and none leaves the background unchanged.
                    // Color.parseColor throws on a value it cannot parse.
                    if(MenuFragment.this.privilege.optString("color").length() > 0 && MenuFragment.this.privilege.optString("color2").length() > 0){

                        int[] colors = {Color.parseColor(MenuFragment.this.privilege.optString("color")), Color.parseColor(MenuFragment.this.privilege.optString("color2"))};

                        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        relativeProfile.setBackground(gd);
                    }else if(MenuFragment.this.privilege.optString("color").length() > 0){
                        relativeProfile.setBackground(new ColorDrawable(Color.parseColor(MenuFragment.this.privilege.optString("color"))));
                    }

                    // Runs after the iconUrl step, so isShowIcon false hides the image even when
                    // an icon URL was loaded.
                    if(!MenuFragment.this.privilege.optBoolean("isShowIcon")){
                        MenuFragment.this.showImageView.setVisibility(View.INVISIBLE);
                    }
                }


                // With a non-empty parentId the menu for that folder is requested.
                Concordian.getInstance().listMenu(ignore, parentId, new Concordian.JSONArrayCallback() {
                    @Override
                    public void done(final JSONArray menuArray) {
                        // Cleared before the null check, so a failed menu fetch still lets the
                        // next reloadMenu run.
                        mLoading = false;
                        progressView.setVisibility(View.GONE);

                        if (menuArray == null) {
                            return;
                        }

                        final List<JSONObject> json = new ArrayList<>();

                        // optJSONObject returns null for a non-object entry, so the list can hold
                        // nulls that the tap handler later treats as a reload.
                        for (int index = 0; index < menuArray.length(); index++) {
                            json.add(menuArray.optJSONObject(index));
                        }

                        // Save Menu Data into Cache.
                        Concordian.getInstance().setMenus(json);

                        // With ignore set the badge call is skipped and the grid updates at once.
                        // Otherwise the badge JSON is not used here; the grid updates only after
                        // that call answers, and a badge error leaves the grid unchanged.
                        if (ignore) {
                            updateMenu(json, ignore);
                        } else {


                                Concordian.getInstance().updateBadge(new Concordian.JSONObjectCallback() {
                                    @Override
                                    public void done(JSONObject badgeJson) {
                                        progressView.setVisibility(View.GONE);

                                        updateMenu(json, ignore);
                                    }

                                    @Override
                                    public void error(String error) {
                                        mProgressDialog.hide();
                                        swiperefresh.setRefreshing(false);
                                        progressView.setVisibility(View.GONE);
                                    }
                                });

                        }
                    }
                });
            }

            @Override
            public void error(String error) {
                // On a privilege error the menu is not fetched and the guard is cleared so the
                // next reload can try again.
                mLoading = false;
                mProgressDialog.hide();
                swiperefresh.setRefreshing(false);
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches children, filters the menu against them, refills menuList in place, fills the
     * profile strip for the user's role, then tells the grid to redraw.
     */
    private void updateMenu(final List<JSONObject> json, final boolean ignore) {

        // With ignore passed through, the children request follows the same setting as listMenu.
        Concordian.getInstance().newListChildrenForUserId(null, ignore, new Concordian.JSONArrayCallback() {
            @Override
            public void done(JSONArray childsJson) {

                // The filter below receives the raw response, so a null answer filters with no
                // children: grade-matched and forStaffWithChild items are dropped even though the
                // stored childs keeps its earlier value.
                if(childsJson != null) {
                    childs = childsJson;
                }


                if(progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                mProgressDialog.hide();
                swiperefresh.setRefreshing(false);
                // The menu cache in SettingActivity is cleared before menuList is refilled with
                // the filtered items.
                List<JSONObject> menuItems = menuFilter(json, childsJson);
                SettingActivity.clearMenuCache();
                menuList.clear();
                menuList.addAll(menuItems);
                // Parents see their children, staff see an empty strip, and students see one card
                // built from their own account.
                if (Concordian.getInstance().isParentUser()) {

                    reloadStudentData(ignore);
                }else if (Concordian.getInstance().isStaffUser()) {

                    recyclerViewAdapter.setJsonArray(new JSONArray());
                    recyclerViewAdapter.notifyDataSetChanged();

                }else if (Concordian.getInstance().isStudentUser()) {

                    try{

                        UserModel userModel = Concordian.getInstance().getCurrentUserObject();

                        JSONArray jsonTemp = new JSONArray();

                        JSONObject jsonTempObject = new JSONObject();

                        String fullName = userModel.getFullname();

                        // The nickname is the first word plus the first letter of the last word.
                        // For example "Ann Bee Cole" gives "Ann C.", and a single word such as
                        // "Ann" is used as is.
                        String[] names = fullName.split(" ");

                        String nickName = "";
                        if(names.length > 0){
                            nickName = nickName+names[0];
                        }
                        if(names.length > 1){
                            if(names[names.length - 1].length() > 0){
                                String firstChar = names[names.length - 1].substring(0,1);
                                nickName = nickName+" "+firstChar.toUpperCase() + ".";
                            }
                        }

                        jsonTempObject.put("Nickname", nickName);
                        jsonTempObject.put("picture", userModel.getUrl());
                        jsonTempObject.put("student_id", userModel.getStudentUserId());
                        jsonTempObject.put("user_type", "student");
                        jsonTempObject.put("id", userModel.getId());

                        jsonTemp.put(jsonTempObject);
                        recyclerViewAdapter.setJsonArray(jsonTemp);
                        recyclerViewAdapter.notifyDataSetChanged();

                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                }

                // The adapter already holds this same list; the call and notify make the grid
                // redraw with the refilled items.
                gridAdapter.setMenuList(menuList);
                gridAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Keeps each item that passes the first matching rule, in this order: permission-gated URLs
     * and title, role flags, privilege level, staff with children, admin, and finally a child's
     * grade. An item matched by none is dropped. The childs parameter hides the field of the same
     * name.
     */
    private List<JSONObject> menuFilter(List<JSONObject> json, JSONArray childs){

        List<JSONObject> jsons = new ArrayList<JSONObject>();

        JSONObject placeCheckinsObject = null;

        // The input order is kept, since items are appended as they pass.
        for (int index = 0; index <json.size(); index++) {

            final JSONObject menuItem = json.get(index);

            MenuObject menuObject = new MenuObject(menuItem);

            // Kept for the maid-only menu below.
            if(menuObject.getUrl().equalsIgnoreCase("concordian://placeCheckins")){
                placeCheckinsObject = json.get(index);
            }

            // The approveLeave item and the listRequestLeaveAdmin item below are shown only with
            // their permission and are never kept through a role or grade rule.
            if(menuObject.getUrl().equalsIgnoreCase("concordian://approveLeave")){
                if(Concordian.getInstance().checkPermission("approveRequestLeave")){
                    jsons.add(menuItem);
                }
                continue;
            }

            if(menuObject.getUrl().equalsIgnoreCase("concordian://listRequestLeaveAdmin")){
                if(Concordian.getInstance().checkPermission("listRequestLeaveAdmin")){
                    jsons.add(menuItem);
                }
                continue;
            }

            // A folder titled "Test Folder", in any letter case, is shown only with the
            // showTestFolder permission.
            if(menuObject.getTitle().equalsIgnoreCase("Test Folder")){
                if(Concordian.getInstance().checkPermission("showTestFolder")){
                    jsons.add(menuItem);
                }
                continue;
            }

            // The role flags let an item through when they match the signed-in user type, checked
            // parent, then staff, then student.
            if(menuObject.getIsParentMenu() && Concordian.getInstance().isParentUser()){
                jsons.add(menuItem);
                continue;
            }
            if(menuObject.getIsStaffMenu() && Concordian.getInstance().isStaffUser()){
                jsons.add(menuItem);
                continue;
            }
            if(menuObject.getIsStudentMenu() && Concordian.getInstance().isStudentUser()){
                jsons.add(menuItem);
                continue;
            }


            // A level item needs both the matching privilege level and isShow2. For example an
            // item with forLevel2 is kept when the level is 2 and isShow2 is true, and otherwise
            // goes on to the later rules.
            if(menuItem.optBoolean("forLevel1") && this.privilege.optInt("level") == 1 && this.privilege.optBoolean("isShow2")){
                jsons.add(menuItem);
                continue;
            }
            if(menuItem.optBoolean("forLevel2") && this.privilege.optInt("level") == 2 && this.privilege.optBoolean("isShow2")){
                jsons.add(menuItem);
                continue;
            }
            if(menuItem.optBoolean("forLevel3") && this.privilege.optInt("level") == 3 && this.privilege.optBoolean("isShow2")){
                jsons.add(menuItem);
                continue;
            }
            if(menuItem.optBoolean("forLevel4") && this.privilege.optInt("level") == 4 && this.privilege.optBoolean("isShow2")){
                jsons.add(menuItem);
                continue;
            }



            // Staff-with-child items need at least one child and are never kept through the grade
            // rule.
            if(menuItem.optBoolean("forStaffWithChild") && Concordian.getInstance().isStaffUser()){
                if(childs != null) {
                    if (childs.length() > 0) {
                        jsons.add(menuItem);
                    }
                }
                continue;
            }

            // Admin items need the isAdmin preference read in prepareUser.
            if(menuItem.optBoolean("forAdmin") && mIsAdmin){
                jsons.add(menuItem);
                continue;
            }






            // An item left over is kept when any child's grade matches a grade flag set on the
            // item.
            if(childs != null) {

                for (int i = 0; i < childs.length(); i++) {


                    // Written for every child of every item that reaches this loop, so afterwards
                    // it holds the id of the last child in the list; the signed weblink sends this
                    // value.
                    Concordian.getInstance().lastChildId = childs.optJSONObject(i).optString("id");

                    try {
                        String gradeLevel = "";
                        // The "Grade level" key is preferred over "gradeLevel"; a child with
                        // neither makes getString throw, and that child is skipped.
                        if(childs.getJSONObject(i).has("Grade level")){
                            gradeLevel = childs.getJSONObject(i).getString("Grade level");
                        }else{
                            gradeLevel = childs.getJSONObject(i).getString("gradeLevel");
                        }

                        // Customized Grade level and show to menu by grade level

                        Boolean isFound = false;

                        // MenuObject.CELL_KEYS and MenuObject.CELL_LONG are read in parallel: a
                        // flag set under CELL_KEYS[j] on the item matches when CELL_LONG[j] equals
                        // the child's grade, ignoring case.
                        for(int j = 0;j < MenuObject.CELL_KEYS.length;j++){
                            if(isFound == false && menuItem.optBoolean(MenuObject.CELL_KEYS[j])){
                                if(MenuObject.CELL_LONG[j].toLowerCase().equals(gradeLevel.toLowerCase())){
                                    // Two children in matching grades still add the item once,
                                    // because contains checks the list first.
                                    if(!jsons.contains(menuItem)) {
                                        isFound = true;
                                        jsons.add(menuItem);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            }




        }

        // With showMaidMenu the whole result is replaced by the placeCheckins item alone, or by a
        // single null entry when the menu had none.
        if(Concordian.getInstance().checkPermission("showMaidMenu")){
            jsons.clear();
            jsons.add(placeCheckinsObject);
        }

        return jsons;

    }



    /**
     * Replaces every occurrence of the BASE_URL and TOKEN placeholders with the configured base
     * URL and the current user's token. A result that contains ".pdf" or the calendar host is then
     * prefixed with the Google Docs embedded viewer address, unless it already points at the Drive
     * viewer. For example "BASE_URL/files/a.pdf" becomes the base URL plus "/files/a.pdf" wrapped
     * in the viewer.
     */
    public static String replaceVariableUrl(String url){

        String token = Concordian.getInstance().currentUser.optString("token");
        String newUrl = url;
        newUrl = newUrl.replace("BASE_URL",Concordian.getInstance().url);
        newUrl = newUrl.replace("TOKEN", token);
        if(newUrl.contains(".pdf")){
            if(!newUrl.contains("drive.google.com/viewerng")){
                newUrl = "https://docs.google.com/gview?embedded=true&url="+newUrl;
            }
        }
        if(newUrl.contains("http://calendar.school.example")){
            if(!newUrl.contains("drive.google.com/viewerng")){
                newUrl = "https://docs.google.com/gview?embedded=true&url="+newUrl;
            }
        }
        return newUrl;
    }

    /**
     * Opens the auto-login edit-profile page in WebActivity, with the base URL and token filled in
     * by replaceVariableUrl.
     */
    private void onEditProfilePressed(){
        Intent intent = new Intent(getContext(), WebActivity.class);
        intent.putExtra("url", replaceVariableUrl("BASE_URL/login/auto/TOKEN/editprofile"));
        getContext().startActivity(intent);

    }


    /**
     * Decodes the query into an ordered map, where a later duplicate key replaces an earlier
     * value. For example "semester=2&x=a%20b" gives semester=2 and x="a b", and a URI without a
     * query gives an empty map. Each pair must contain '=', or substring throws.
     */
    public static Map<String, String> splitQuery(Uri url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if(query == null){
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    /**
     * No action is taken for interactions from MessageFragment.
     */
    @Override
    public void onMessageFragmentInteraction(Uri uri) {

    }


    /**
     * Shows the stored children in the profile strip when both the list and the adapter exist;
     * ignore does not change what is shown.
     */
    public void reloadStudentData(boolean ignore){

        if ( this.childs != null && recyclerViewAdapter != null) {

            recyclerViewAdapter.setJsonArray(this.childs);
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the recycler and the grid; both are needed before setRecycleView and the grid setup
     * in onViewCreated.
     */
    private void initInstance(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        gridView = (GridView) view.findViewById(R.id.gridView);
    }

    /**
     * onViewCreated calls this twice, and the null check on the adapter makes the second call
     * return, so the touch listener and spacing decoration are added only once.
     */
    private void setRecycleView(){
        if (recyclerViewAdapter != null) {
            return;
        }

        recyclerViewAdapter = new ProfileRecyclerViewAdapter(getContext());

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // A single placeholder card fills the strip until real profiles arrive.
        recyclerViewAdapter.setJsonArray(getDummyUser());
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.addOnItemTouchListener(this.recyclerItemClickListener);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Each card gets 8sdp of space on both sides, so neighbouring cards sit 16sdp
                // apart.
                outRect.left = (int) getResources().getDimension(R.dimen._8sdp);
                outRect.right = (int) getResources().getDimension(R.dimen._8sdp);
            }
        });
    }

    /**
     * Returns a one-element array with mode and user_type set to "temp", or an empty array if
     * building it fails.
     */
    public JSONArray getDummyUser() {
        try {
            JSONObject placeholder = new JSONObject();
            placeholder.put("mode", "temp");
            placeholder.put("user_type", "temp");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(0, placeholder);
            return jsonArray;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

}
