/*
 * Base for message-list screens: it builds the toolbar, pull-to-refresh, list and edit bar, then
 * loads message pages, marks groups as read and deletes messages through BaseDataLoader. The
 * "newAPI" argument picks the request style for each of these: JSON posts to the
 * GOOGLE_CONCORDIAN_URL endpoints, or the older named endpoints with request objects. Each request
 * kind has a busy flag, and a second call of the same kind is dropped while one runs. Every
 * callback clears its flag, hides the progress UI it showed, and passes the raw result to the
 * caller's listener. The order is onCreate, then onCreateView(activity, view), then
 * setupRecyclerView, and only then any request, because the requests use the views and activity
 * that onCreateView stores.
 */
package com.briralix.chris.concordian;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian._interface.ILoadMoreAble;
import com.briralix.chris.concordian._interface.IMessage;
import com.briralix.chris.concordian.adapter.standard.RecycleItemClickListener;
import com.briralix.chris.concordian.connection.BaseDataLoader;
import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.entities.request.BaseMessageReq;
import com.briralix.chris.concordian.entities.request.DeleteReq;
import com.briralix.chris.concordian.entities.request.MultiReadReq;
import com.briralix.chris.concordian.entities.response.BaseMessageRes;
import com.google.gson.Gson;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract: subclasses supply the old-API endpoint through the constructor and handle item taps
 * and the two bottom buttons, since onClick and onItemClick come from the implemented listeners
 * and are not defined here.
 */
public abstract class BaseMessageFragment
        extends Fragment
        implements IMessage, SwipyRefreshLayout.OnRefreshListener, RecycleItemClickListener.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "BaseMessageFragment";

    /**
     * Set in onCreateView and used as the context for the list and read loaders; delete uses
     * getContext() instead.
     */
    protected AppCompatActivity activity;

    /**
     * The one overlay behind showProgress and hideProgress; null until onCreateView runs.
     */
    protected View progressGroup;
    /**
     * Mark-as-read button of the bottom bar; it and buttonRight (delete) report clicks to this
     * fragment's onClick.
     */
    protected TextView buttonLeft;
    protected TextView buttonRight;
    protected View bottom_button;
    protected Toolbar toolbar;
    /**
     * Colour string from the activity intent's "color" extra; it is parsed with Color.parseColor,
     * which throws IllegalArgumentException on text it can't read.
     */
    protected String color;
    /**
     * Endpoint name given to the old-API loader in loadData; unused when newAPI is true.
     */
    protected String API = "";
    protected String menuObjectId;

    protected MenuObject mCurrentMenuObject;
    /** The id the list was loaded with; read and delete send it too. */
    protected String userId;

    /**
     * Each request kind keeps its own loader field, and each call replaces it with a fresh
     * BaseDataLoader.
     */
    protected BaseDataLoader loader;
    protected BaseDataLoader sendRead;
    protected BaseDataLoader deleteLoader;

    /**
     * Busy flags are set when a request starts and cleared in both callbacks; while one is set, a
     * new call of that kind returns without sending and without calling its listener.
     */
    protected boolean sendReadBusy = false;
    protected boolean loadDataBusy = false;
    /**
     * Upper page bound for loadMore: it starts at 10, resetData sets it back to 10, and old-API
     * responses overwrite it with total_page.
     */
    protected int maxPage = 10;
    /**
     * Last page number requested; loadMore takes the next page from here, not from req.page.
     */
    protected int lastPage = 1;

    protected boolean deleteBusy = false;

    /**
     * Static, so it is shared by every instance; loadDataNew sends it as "limit".
     */
    protected static int maxListPerPage = 15;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected SwipyRefreshLayout swipeRefreshLayout;
    protected RecycleItemClickListener listener;


    /**
     * Boxed value from the "newAPI" argument; it selects the request style in sendRead, loadData
     * and delete.
     */
    protected Boolean newAPI;


    /**
     * Gives the user id for read and delete requests. A list-level userId wins; otherwise the
     * current user object maps mCurrentMenuObject to its id.
     */
    private String readerId() {
        if (userId != null) {
            return userId;
        }
        return Concordian.getInstance().getCurrentUserObject().getMenuUserId(mCurrentMenuObject);
    }

    /**
     * The api string is only used by the old-API branch of loadData.
     */
    public BaseMessageFragment(String api) {
        this.API = api;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, menuObjectId, newAPI and mCurrentMenuObject all stay null.
        if (getArguments() != null) {
            menuObjectId = getArguments().getString("menuId");
            newAPI = getArguments().getBoolean("newAPI");
            // The menu is looked up by the "menuId" argument. Without a user id of the list, read
            // and delete requests send the user id of this menu object.
            mCurrentMenuObject = new MenuObject(Concordian.getInstance().getMenu(menuObjectId));
        }
    }


    /**
     * Not a Fragment override, because the signature differs. A subclass calls it with its host
     * activity and inflated view, and it fills the view fields that setupRecyclerView, the
     * progress methods and every request callback depend on.
     */
    public void onCreateView(final AppCompatActivity activity, View view) {
        this.activity = activity;

        toolbar = view.findViewById(R.id.toolbar);

        //Get bundle data to see if there is a color pass in
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            color = bundle.getString("color");
        }

        //If there is, color the toolbar, as well as status bar if is running api level >= lollipop
        if (color != null) {
            toolbar.setBackgroundColor(Color.parseColor(color));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The status bar gets a darker shade of the toolbar colour; setStatusBarColor
                // needs API 21, hence the version check.
                activity.getWindow().setStatusBarColor(Concordian.darkerColor(Color.parseColor(color)));
            }
        }

        activity.setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set just above, so it is not null here.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(R.string.message);
        // Needed so onOptionsItemSelected receives the edit and home items.
        setHasOptionsMenu(true);
        swipeRefreshLayout = view.findViewById(R.id.swiftToRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        bottom_button = view.findViewById(R.id.bottom_button);
        buttonLeft = bottom_button.findViewById(R.id.mark_as_read);
        buttonLeft.setOnClickListener(this);
        buttonRight = bottom_button.findViewById(R.id.delete);
        buttonRight.setOnClickListener(this);
        // The mark-read/delete bar stays hidden until the edit item is toggled.
        bottom_button.setVisibility(View.GONE);


        progressGroup = view.findViewById(R.id.progress_layout);
    }


    /**
     * When scrollDown is true, the layout is reversed and stacked from the end, so the first
     * adapter item sits at the bottom edge. The caller's scroll listener is attached unchanged.
     */
    @Override
    public void setupRecyclerView(final View view, final boolean scrollDown, RecyclerView.OnScrollListener onScrollListener) {

        if (scrollDown)
            swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        else
            swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        recyclerView = view.findViewById(R.id._recycleView);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, scrollDown);
        if (scrollDown)
            layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // Taps on rows go through this touch listener to this fragment's onItemClick.
        listener = new RecycleItemClickListener(getContext(), this);
        recyclerView.addOnItemTouchListener(listener);

        recyclerView.addOnScrollListener(onScrollListener);
    }


    /**
     * title is the message group id. With loadBg true no overlay is shown, so background read
     * marks don't block the screen. A call made while one is running is dropped and its listener
     * is never called.
     */
    @Override
    public void sendRead(String title, final boolean loadBg, final CallbackListener listener) {
        if (sendReadBusy) {
            return;
        }
        sendReadBusy = true;
        if (!loadBg)
            showProgress();

        // The catch handles a JSONException from put or anything thrown while building the
        // request. It clears the busy flag and hides progress, so a synchronous failure cannot
        // leave sendReadBusy stuck.
        try {
            if (newAPI) {
                sendRead = BaseDataLoader.init(activity);
                JSONObject jsonObject = new JSONObject();
                // Both branches send the id the list was loaded with. The new API names the group
                // "messageGroupId"; the old one sends it as the title.
                jsonObject.put("userId", readerId());
                jsonObject.put("messageGroupId", title);
                sendRead.postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/readMessage", jsonObject, new CallbackListener() {
                    @Override
                    public void onSuccess(Object object) {
                        sendReadBusy = false;
                        if (!loadBg)
                            hideProgress();
                        if (listener != null)
                            listener.onSuccess(object);
                    }

                    @Override
                    public void onFailed(String error) {
                        sendReadBusy = false;
                        if (!loadBg)
                            hideProgress();
                        if (listener != null)
                            listener.onFailed(error);
                    }
                });
            } else {

                sendRead = BaseDataLoader.init(activity);
                // The timestamp uses the device's default time zone and locale in "yyyy-MM-dd
                // HH:mm:ss" form.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                MultiReadReq multiReadReq = new MultiReadReq();
                multiReadReq.title = title;
                multiReadReq.type = "read";
                multiReadReq.date = sdf.format(new Date());
                multiReadReq.user_id = readerId();
                sendRead.postJson("multi_read.json", multiReadReq, new CallbackListener() {
                    @Override
                    public void onSuccess(Object object) {
                        sendReadBusy = false;
                        if (!loadBg)
                            hideProgress();
                        if (listener != null)
                            listener.onSuccess(object);
                    }

                    @Override
                    public void onFailed(String error) {
                        sendReadBusy = false;
                        if (!loadBg)
                            hideProgress();
                        if (listener != null)
                            listener.onFailed(error);
                    }
                });
            }

        } catch (Exception e) {
            sendReadBusy = false;
            if (!loadBg)
                hideProgress();
            if (listener != null)
                listener.onFailed(e.getLocalizedMessage());
        }
    }

    /**
     * Restarts paging: lastPage and req.page go back to 1 and maxPage to 10, then page 1 loads
     * with no overlay. If a load is already running, the counters are still reset but this request
     * is dropped.
     */
    @Override

    public void resetData(BaseMessageReq req, final CallbackListener listener) {
        lastPage = 1;
        req.page = 1;
        maxPage = 10;
        loadData(req, false, listener);
    }


    /**
     * Cursor paging for the new API. A lastCreatedTime of 0 leaves the key out to ask for the
     * first batch; any other value is sent so the server continues from that time, at most
     * maxListPerPage (15) items. It shares loadDataBusy and loader with loadData, so the two never
     * overlap, and it leaves lastPage and maxPage untouched. The listener must not be null.
     */
    public void loadDataNew(final String userId, final String messageGroupId, long lastCreatedTime, final boolean showProgress, final CallbackListener listener) {
        if (loadDataBusy) {
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            return;
        }
        loadDataBusy = true;
        if (showProgress) showProgress();


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);

            jsonObject.put("messageGroupId", messageGroupId);

            if (lastCreatedTime != 0)
                jsonObject.put("lastCreatedTime", lastCreatedTime);

            jsonObject.put("limit", maxListPerPage);
        } catch (JSONException e) {
            // The error is only printed, and the request still goes out with the keys put so far.
            e.printStackTrace();
        }

        loader = BaseDataLoader.init(activity).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/listMessage", jsonObject, new CallbackListener() {
            @Override
            public void onSuccess(Object object) {
                // The listener runs before loadDataBusy is cleared, so a load started from inside
                // onSuccess is dropped.
                listener.onSuccess(object);
                loadDataBusy = false;
                if (showProgress) hideProgress();
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailed(String error) {
                listener.onFailed(error);
                loadDataBusy = false;
                if (showProgress) hideProgress();
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void loadData(BaseMessageReq req, final boolean showProgress, final CallbackListener listener) {

        // A dropped call still stops the refresh spinner, so a pull gesture doesn't spin forever;
        // the listener is not called.
        if (loadDataBusy) {
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            return;
        }
        loadDataBusy = true;
        if (showProgress) showProgress();

        // The new API posts only req.user_id to listMessageGroup, so req.page has no effect there;
        // the old API sends the whole request to the endpoint in API.
        if (newAPI) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userId", req.user_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            loader = BaseDataLoader.init(activity).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/listMessageGroup", jsonObject, new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(object.toString());

                        BaseMessageRes res = new Gson().fromJson(json.toString(), BaseMessageRes.class);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onSuccess(object);
                    loadDataBusy = false;
                    if (showProgress) hideProgress();
                    if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailed(String error) {
                    listener.onFailed(error);
                    loadDataBusy = false;
                    if (showProgress) hideProgress();
                    if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            loader = BaseDataLoader.init(activity).load(this.API, req, new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(object.toString());

                        BaseMessageRes res = new Gson().fromJson(json.toString(), BaseMessageRes.class);

                        // Only this old-API branch updates maxPage. After a new-API load it keeps
                        // its previous value, 10 after a reset.
                        maxPage = res.total_page;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Callers get the raw response object, not the parsed BaseMessageRes.
                    listener.onSuccess(object);
                    loadDataBusy = false;
                    if (showProgress) hideProgress();
                    if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailed(String error) {
                    listener.onFailed(error);
                    loadDataBusy = false;
                    if (showProgress) hideProgress();
                    if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void loadMore(final BaseMessageReq req, final ILoadMoreAble loadMoreAble, final CallbackListener listener) {
        // Paging goes on while the requested page is below maxPage. For example, with maxPage 3
        // and req.page 2, page 3 is requested; the next call then finds 3 < 3 false and only stops
        // the spinner, as does a call while another load is still running.
        if (req.page < maxPage && !loadDataBusy) {
            // lastPage goes up before the request is sent. After resetData the next page requested
            // is therefore 2, whatever req.page held.
            lastPage++;
            req.page = lastPage;
            // Uses the caller's own load-more indicator instead of the full overlay, because
            // loadData is called with showProgress false.
            loadMoreAble.showProgress();
            loadData(req, false, new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    loadMoreAble.hideProgress();
                    listener.onSuccess(object);
                }

                @Override
                public void onFailed(String error) {
                    loadMoreAble.hideProgress();
                    listener.onFailed(error);
                }
            });
        } else {
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * title is the group id and announcement_id a comma-separated id list. The new API omits
     * either key when it is null; the old API sends both as given. The overlay always shows, and
     * the listener must not be null.
     */
    @Override
    public void delete(String title, String announcement_id, final CallbackListener listener) {
        if (deleteBusy) {
            return;
        }
        deleteBusy = true;
        showProgress();

        if (newAPI) {
            //Call new api
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userId", readerId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (announcement_id != null) {
                try {
                    // Splits on commas, for example "12,15" into ["12","15"]; String.split drops
                    // trailing empty parts, so "12," gives ["12"].
                    String[] ids = announcement_id.split("\\,");
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < ids.length; i++) {
                        array.put(ids[i]);
                    }
                    jsonObject.put("ids", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (title != null) {
                try {
                    jsonObject.put("messageGroupId", title);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This request gets its context from getContext(), unlike the list and read requests,
            // which use activity.
            deleteLoader = BaseDataLoader.init(getContext());
            deleteLoader.postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/deleteMessage", jsonObject, new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    deleteBusy = false;
                    hideProgress();
                    listener.onSuccess(object);
                }

                @Override
                public void onFailed(String error) {
                    deleteBusy = false;
                    hideProgress();
                    listener.onFailed(error);
                }
            });
        } else {
            deleteLoader = BaseDataLoader.init(getContext());

            DeleteReq deleteReq = new DeleteReq();
            deleteReq.title = title;
            deleteReq.announcement_id = announcement_id;
            deleteReq.user_id = readerId();
            deleteLoader.postJson("multi_delete.json", deleteReq, new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    deleteBusy = false;
                    hideProgress();
                    listener.onSuccess(object);
                }

                @Override
                public void onFailed(String error) {
                    deleteBusy = false;
                    hideProgress();
                    listener.onFailed(error);
                }
            });
        }
    }

    /**
     * Returns true for every item once attached, so unhandled items are consumed here as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null) return false;
        if (item.getItemId() == R.id.edit) {
            // The edit state lives only in the item's title: it is compared with the edit string,
            // so the title and the bar's visibility must be switched together.
            if (item.getTitle().equals(getString(R.string.edit))) {
                item.setTitle(R.string.cancel);
                Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                        R.anim.left_side);
                bottomUp.setDuration(200);
                bottom_button.startAnimation(bottomUp);
                bottom_button.setVisibility(View.VISIBLE);
            } else {
                item.setTitle(R.string.edit);
                Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                        R.anim.right_side);
                bottomUp.setDuration(200);
                bottom_button.startAnimation(bottomUp);
                bottom_button.setVisibility(View.GONE);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The home/up arrow acts like the back button.
            getActivity().onBackPressed();
        }
        return true;
    }

    /**
     * The same overlay serves list loads, read marks and deletes. There is no count of requests,
     * so whichever finishes first hides it, even if another request is still running.
     */
    public void showProgress() {
        progressGroup.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressGroup.setVisibility(View.GONE);
    }
}
