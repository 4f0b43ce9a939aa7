/*
 * Shows one message history as a list, loaded from one of two backends: a JSON-array backend
 * (newAPI true, keyed by messageGroupId and paged by the last row's createdTime) or a Gson-parsed
 * backend (keyed by title, requested through getReq and paged with loadMore). onCreate reads the
 * arguments that pick the backend, and onCreateView resolves the menu and user id, prepares the
 * RecyclerView and starts the first load. That load's callback builds the adapter, then marks the
 * group as read. Mark-as-read, delete and feedback actions go through the base class or
 * Concordian, and their callbacks reload through updateDataCallback, which swaps new data into the
 * existing adapter and re-applies the edit menu state. The mode field and the adapter are shared
 * by all these paths, and all but onRefresh expect the adapter the first load creates.
 */
package com.briralix.chris.concordian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian._interface.OnFeedbackClickListener;
import com.briralix.chris.concordian.adapter.MessageListAdapter;
import com.briralix.chris.concordian.connection.BaseDataLoader;
import com.briralix.chris.concordian.entities.Checked;
import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.entities.request.GetHistoryMessageReq;
import com.briralix.chris.concordian.entities.response.get_history_message_res.Data;
import com.briralix.chris.concordian.entities.response.get_history_message_res.GetMessageHistoryRes;
import com.briralix.chris.concordian.view.custom_component.BookingPopup;
import com.briralix.chris.concordian.view.history_message.HistoryMessageItem;
import com.google.gson.Gson;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFragment extends BaseMessageFragment implements OnFeedbackClickListener {

    /**
     * Log tag used by the button click logging.
     */
    private static final String TAG = "MessageListFragment";
    /**
     * Bundle key for the toolbar title, which is also the old-API lookup key sent in getReq,
     * sendRead and sendFeedback.
     */
    public static String TITLE = "TITLE";
    private View view;
    /**
     * Last Gson-parsed old-API response, overwritten by every load, load-more and update on that
     * backend.
     */
    private GetMessageHistoryRes res;
    /**
     * Created by loadDataCallback on each first load and read by every action, so it stays null
     * until a load succeeds.
     */
    private MessageListAdapter adapter;
    /**
     * Old-API rows, rebuilt from each full response; sendFeedback also replaces it with the
     * adapter's items.
     */
    private ArrayList<Data> data;
    private String title = "";
    /**
     * Group key for the new API; onCreate overwrites this default with the argument, which is null
     * when the factory did not pass one.
     */
    private String messageGroupId = "";
    /**
     * Selects the backend for every load, read, delete and feedback call; false unless the factory
     * set it.
     */
    private Boolean newAPI = false;
    /**
     * Kept here so a rebuilt adapter starts in the mode the user last chose.
     */
    private HistoryMessageItem.Mode mode = HistoryMessageItem.Mode.VIEW;
    /**
     * Set while an error dialog from feedback is open, so repeated error responses don't stack
     * dialogs.
     */
    private Boolean isShowAlert = false;
    /**
     * Rows from the last new-API first load, handed to the new adapter.
     */
    private JSONArray jsonArray;

    public MessageListFragment() {
        // Gives the base class the name history_message.json.
        super("history_message.json");
    }

    public static MessageListFragment newInstance(String title, String menuId) {
        // Builds the fragment for the old API: no group id or newAPI flag is stored, so onCreate
        // leaves newAPI false, and userId is derived from the menu in onCreateView.
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString("menuId", menuId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * new API
     *
     * @param title          title name for searching
     * @param messageGroupId use to get message
     */
    public static MessageListFragment newInstance(String title, String menuId, String messageGroupId, Boolean newAPI) {
        // New-API variant: messageGroupId keys loads and reads, and userId is left for
        // onCreateView to derive from the menu.
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString("messageGroupId", messageGroupId);
        args.putBoolean("newAPI", newAPI);
        args.putString("menuId", menuId);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageListFragment newInstance(String title, String messageGroupId, Boolean newAPI, String userId) {
        // Passes the user id directly and stores no menuId, so onCreateView skips the menu-based
        // user id lookup because userId is already non-null.
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString("messageGroupId", messageGroupId);
        args.putBoolean("newAPI", newAPI);
        args.putString("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    public void show() {
    }

    private void setMenuObject(MenuObject mCurrentMenuObject) {
        this.mCurrentMenuObject = mCurrentMenuObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are copied into fields here, before onCreateView, which reads title and
        // userId.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(TITLE);
            messageGroupId = getArguments().getString("messageGroupId");
            // The false default keeps fragments from the first factory on the old API.
            newAPI = getArguments().getBoolean("newAPI", false);
            userId = getArguments().getString("userId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The view is inflated before the base setup, which receives it and, judging by the later
        // use of toolbar, recyclerView and layoutManager, fills those fields.
        view = inflater.inflate(R.layout.base_fragment_message, container, false);
        super.onCreateView((AppCompatActivity) getActivity(), view);
        toolbar.setTitle(title);
        // Points the Concordian singleton's app field at this fragment's activity.
        Concordian.getInstance().app = getActivity();

        // Rebuilds the menu object from the id stored in Concordian when none was assigned, so the
        // user id lookup below has a menu to work from.
        if (mCurrentMenuObject == null && menuObjectId != null) {
            JSONObject jsonObject = Concordian.getInstance().getMenu(menuObjectId);
            mCurrentMenuObject = new MenuObject(jsonObject);
        }


        // get user id from menu
        if (Concordian.getInstance().getCurrentUserObject() != null && mCurrentMenuObject != null && userId == null) {
            // A user id passed by the third factory is kept; otherwise it comes from the current
            // user's entry for this menu, and stays null if either object is missing.
            userId = Concordian.getInstance().getCurrentUserObject().getMenuUserId(mCurrentMenuObject);
        }

        // set up
        setupRecyclerView(view, true, scrollListener);
        // Adds spacing around each row; the top, left and right insets apply only once the list
        // has children.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildCount() > 0) {
                    outRect.top = getResources().getDimensionPixelOffset(R.dimen._16sdp);
                    outRect.left = getResources().getDimensionPixelOffset(R.dimen._7sdp);
                    outRect.right = getResources().getDimensionPixelOffset(R.dimen._16sdp);
                }

                // Only the row at adapter position 0 gets a bottom gap; every other row gets 0, so
                // rows are separated by their top insets alone.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.bottom = getResources().getDimensionPixelOffset(R.dimen._16sdp);
                } else {
                    outRect.bottom = 0;
                }
            }
        });

        // Runs after setupRecyclerView because the load callback sets the adapter and calls
        // layoutManager, which must exist by then.
        loadListMessages();

        mBookingPopup = new BookingPopup(getContext());

        return view;
    }



    /**
     * Always asks for page 1 with maxListPerPage rows for this user and title, so reloads after
     * read, delete or feedback replace the list from its start.
     */
    private GetHistoryMessageReq getReq() {
        GetHistoryMessageReq req = new GetHistoryMessageReq();
        req.page = 1;
        req.limit = maxListPerPage;
        req.user_id = userId;
        req.title = title;
        return req;
    }

    private void loadListMessages() {
        // New API loads from time 0 with the group id; the old one sends the page-1 request; both
        // end in loadDataCallback.
        if (newAPI) {
            super.loadDataNew(userId, messageGroupId, 0, true, loadDataCallback);
        } else {
            super.loadData(getReq(), true, loadDataCallback);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The mode follows the item's current title: if it equals the edit string (case ignored)
        // the list enters EDIT, any other title returns it to VIEW; this method does not change
        // the title itself.
        if (item.getItemId() == R.id.edit) {
            if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.edit))) {
                mode = HistoryMessageItem.Mode.EDIT;
                invalidateRecyclerView(mode);
            } else {
                mode = HistoryMessageItem.Mode.VIEW;
                invalidateRecyclerView(mode);
            }
        }
        // Always passes on to the base class, so any handling there still runs for every item.
        return super.onOptionsItemSelected(item);
    }

    private void invalidateRecyclerView(HistoryMessageItem.Mode mode) {
        // Before the first load there are no rows to switch.
        if (adapter == null) {
            return;
        }
        // The adapter gets the new mode and initChecked(true) before a full rebind, so every row
        // is redrawn.
        adapter.setMode(mode);
        adapter.initChecked(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The left button marks as read and the right one deletes; taps on any other view are
        // ignored.
        if (v == buttonLeft) {
            Log.i(TAG, "onClick: Clicked Mark as read");
            sendRead();
        } else if (v == buttonRight) {
            Log.i(TAG, "onClick: Clicked delete");
            sendDelete();
        }
    }

    private void sendRead() {
        // A read request still in flight makes this a no-op, so repeated taps send nothing new.
        if (sendReadBusy) {
            return;
        }

        // Sends only when at least one row is checked; the request itself carries the group id or
        // title, not the checked rows.
        if (adapter.getCheckedItem().size() > 0) {
            if (newAPI) {
                super.sendRead(messageGroupId, false, sendReadCallBack);
            } else {
                super.sendRead(title, false, sendReadCallBack);
            }
        }
    }

    /**
     * Appends the next page; the new API appends the raw data array, and the old API parses the
     * full response with Gson before appending. A parse failure is only logged and the list stays
     * as it was.
     */
    private CallbackListener loadMoreCallback = new CallbackListener() {
        @Override
        public void onSuccess(Object object) {
            try {
                JSONObject jsonObject = new JSONObject(object.toString());
                if (newAPI) {

                    adapter.addJSONArray(jsonObject.getJSONArray("data"));

                } else {
                    res = new Gson().fromJson(jsonObject.toString(), GetMessageHistoryRes.class);
                    ArrayList<Data> datas = new ArrayList<>();
                    Collections.addAll(datas, res.data);
                    adapter.addDataSet(datas);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(String message) {
            Concordian.showToastRed(getContext(), null, message);
        }
    };

    /**
     * Success and failure both reload page 1 through updateDataCallback, so the list shows the
     * server state either way; failure also shows the error text.
     */
    public CallbackListener sendReadCallBack = new CallbackListener() {
        @Override
        public void onSuccess(Object object) {
            Concordian.showToastGreen(getContext(), null, "Mark as read success");
            if (newAPI) {
                loadDataNew(userId, messageGroupId, 0, true, updateDataCallback);
            } else {
                loadData(getReq(), true, updateDataCallback);
            }
        }

        @Override
        public void onFailed(String message) {
            Concordian.showToastRed(getContext(), null, message);
            if (newAPI) {
                loadDataNew(userId, messageGroupId, 0, true, updateDataCallback);
            } else {
                loadData(getReq(), true, updateDataCallback);
            }
        }
    };

    /**
     * Handles every first load and full reload: it builds a new adapter from the response,
     * registers this fragment for feedback clicks, lays the list out from the top, scrolls to row
     * 0 and then marks the group as read.
     */
    private CallbackListener loadDataCallback = new CallbackListener() {
        @Override
        public void onSuccess(Object object) {
            if (newAPI) {
                try {
                    JSONObject jo = new JSONObject(object.toString());
                    jsonArray = jo.getJSONArray("data");
                    adapter = new MessageListAdapter(getActivity(), jsonArray, mode, title);
                    adapter.setOnFeedbackClick(MessageListFragment.this);
                    // stackFromEnd false anchors the list at its first row, which
                    // scrollToPosition(0) then shows.
                    layoutManager.setStackFromEnd(false);
                    recyclerView.setAdapter(adapter);
                    recyclerView.scrollToPosition(0);
                    // Every successful load also marks the loaded group or title read on the
                    // server.
                    markUnreadItemsAsRead();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(object.toString());
                    res = new Gson().fromJson(jsonObject.toString(), GetMessageHistoryRes.class);
                    data = new ArrayList<>();
                    Collections.addAll(data, res.data);
                    adapter = new MessageListAdapter(getActivity(), data, mode, title);
                    adapter.setOnFeedbackClick(MessageListFragment.this);
                    layoutManager.setStackFromEnd(false);
                    recyclerView.setAdapter(adapter);
                    recyclerView.scrollToPosition(0);
                    markUnreadItemsAsRead();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailed(String message) {
            Concordian.showToastRed(getContext(), null, message);
        }
    };

    /**
     * Replaces the rows of the existing adapter instead of building one, so it needs a prior
     * successful first load.
     */
    private CallbackListener updateDataCallback = new CallbackListener() {
        @Override
        public void onSuccess(Object object) {
            try {
                JSONObject jsonObject = new JSONObject(object.toString());
                if (newAPI) {
                    adapter.updateJSONArray(jsonObject.getJSONArray("data"));
                    markUnreadItemsAsRead();
                    // Re-runs the edit item handling so the mode again matches the item's title
                    // and all rows are refreshed.
                    onOptionsItemSelected(toolbar.getMenu().findItem(R.id.edit));
                } else {
                    res = new Gson().fromJson(jsonObject.toString(), GetMessageHistoryRes.class);
                    data = new ArrayList<>();
                    Collections.addAll(data, res.data);
                    adapter.updateDataSet(data);
                    markUnreadItemsAsRead();
                    onOptionsItemSelected(toolbar.getMenu().findItem(R.id.edit));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(String message) {
            Concordian.showToastRed(getContext(), null, message);
        }
    };


    /**
     * Skipped while a read request is busy; otherwise marks the whole group (new API) or title
     * (old API) as read with no callback, so its result is not seen here.
     */
    private void markUnreadItemsAsRead() {
        if (sendReadBusy) {
            return;
        }

            if (newAPI) {
                super.sendRead(messageGroupId, false, null);
            } else {
                super.sendRead(title, false, null);
            }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    private int currentIndex = 0;
    private ArrayList<Checked> checked;
    private BookingPopup mBookingPopup;

    /**
     * Skipped while a delete is busy; with nothing checked, no request is sent.
     */
    private void sendDelete() {
        if (deleteBusy) {
            return;
        }

        currentIndex = 0;
        // Snapshot of the rows checked at the moment of the tap.
        checked = adapter.getCheckedItem();
        if (checked.size() > 0) {
            String ids = "";
            // Joins the announce ids with commas, e.g. checked ids 5, 8 and 9 give "5,8,9"; only
            // the last one has no trailing comma.
            for (int i = 0; i < checked.size(); i++) {
                ids += checked.get(i).announceId = checked.get(i).announceId + ((i < checked.size() - 1) ? "," : "");
            }

            if (newAPI) {
                // The new API deletes within the group; the old API sends a null group and only
                // the ids.
                super.delete(messageGroupId, ids, deleteCallback);
            } else {
                super.delete(null, ids, deleteCallback);
            }
        }
    }

    /**
     * Like the read callback, both outcomes reload page 1 into the existing adapter, and failure
     * also shows the message.
     */
    private CallbackListener deleteCallback = new CallbackListener() {
        @Override
        public void onSuccess(Object object) {
            if (newAPI) {
                loadDataNew(userId, messageGroupId, 0, true, updateDataCallback);
            } else {
                loadData(getReq(), true, updateDataCallback);
            }
        }

        @Override
        public void onFailed(String message) {
            Concordian.showToastRed(getContext(), null, message);
            if (newAPI) {
                loadDataNew(userId, messageGroupId, 0, true, updateDataCallback);
            } else {
                loadData(getReq(), true, updateDataCallback);
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only scrolling with a negative dy can fetch more rows.
            if (dy < 0) {
                // Lists shorter than 12 rows never trigger loading more.
                if (layoutManager.getItemCount() < 12) {
                    return;
                }

                // Fires only when the first visible position exactly equals itemCount - 3, e.g.
                // position 17 in a 20-row list; loadDataBusy stops a second request while one is
                // pending.
                if (layoutManager.findFirstVisibleItemPosition() == (layoutManager.getItemCount() - 3)) {
                    if (loadDataBusy) {
                        return;
                    }
                    if (newAPI) {
                        JSONArray jsonArray = adapter.getJsonArray();
                        try {
                            // The last row's createdTime is the cursor for the next new-API page.
                            JSONObject jo = jsonArray.getJSONObject(jsonArray.length() - 1);
                            loadDataNew(userId, messageGroupId, jo.getLong("createdTime"), true, loadMoreCallback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        loadMore(getReq(), adapter, loadMoreCallback);
                    }
                }
            }
        }
    };

    /**
     * Posts Y or N feedback for the row at position. The new API builds a JSON body from the
     * arguments plus the row's own id and posts it to the feedbackMessage endpoint. The old API
     * goes through Concordian.sendFeedback with the id argument. On success the row's feedback
     * field is set locally before the caller's callback runs.
     */
    public void sendFeedback(String userId, String id, int position, String yes, String bookingId, int bookingNumber, CallbackListener callbackListener) {
        if (newAPI) {
            JSONObject jo = null;
            try {
                // If this lookup fails, the row is gone and the feedback is reported as failed.
                jo = adapter.getJsonArray().getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackListener.onFailed(e.getLocalizedMessage());
                return;
            }
            // Each put has its own try, so one failed field is logged and the rest are still
            // added.
            JSONObject sendJo = new JSONObject();
            try {
                sendJo.put("userId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                sendJo.put("feedback", yes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                sendJo.put("bookingId", bookingId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                sendJo.put("bookingNumber", bookingNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The message id comes from the row at position; the id argument is not read on
                // this path.
                sendJo.put("messageId", jo.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deleteLoader = BaseDataLoader.init(activity).postJSONObject(Concordian.getInstance().GOOGLE_CONCORDIAN_URL + "/feedbackMessage", sendJo, new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) object);
                        // The request can succeed at the transport level and still report status
                        // "error"; that case is treated as a failure and the caller's onFailed
                        // gets the error text.
                        if (jsonObject.optString("status").equals("error")) {

                            // Clears the busy flag that the base delete uses, so a later delete is
                            // not blocked.
                            deleteBusy = false;

                            // show only one alert at a time
                            if (isShowAlert)
                                return;

                            // The flag is cleared only by the dialog's OK button.
                            isShowAlert = true;

                            Toast.makeText(getContext(), jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                            new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                                    .setTitle(jsonObject.optString("error"))
                                    .setMessage(null)
                                    .setNegativeButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    isShowAlert = false;
                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                            Concordian.showToastRed(getContext(), null, jsonObject.optString("error"));
                            callbackListener.onFailed(jsonObject.optString("error"));
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Concordian.showToastRed(getContext(), null, e.getLocalizedMessage());
                        callbackListener.onFailed(e.getLocalizedMessage());
                        return;
                    }

                    // Records the answer on the local row and pushes the array back to the
                    // adapter, so the row shows its feedback without waiting for a reload.
                    JSONArray jsonArray = adapter.getJsonArray();
                    try {
                        jsonArray.getJSONObject(position).put("feedback", yes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    adapter.updateJSONArray(jsonArray);
                    callbackListener.onSuccess(object);
                }

                @Override
                public void onFailed(String message) {
                    // Transport failure also clears deleteBusy before the caller is told.
                    deleteBusy = false;
                    callbackListener.onFailed(message);
                }
            });
        } else {
            Concordian.sendFeedback(getActivity(), userId, id, yes, bookingId, bookingNumber, new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    // The progress shown by the caller is hidden here on both outcomes of the old
                    // path.
                    hideProgress();
                    // Edits the adapter's current items at position and hands them back through
                    // updateDataSet.
                    data = adapter.getItems();
                    data.get(position).feedback = yes;
                    adapter.updateDataSet(data);
                    callbackListener.onSuccess(object);
                }

                @Override
                public void onFailed(String message) {
                    // On this path the caller's callback is not told of the failure; it sees only
                    // the toast and the hidden progress.
                    Concordian.showToastRed(getContext(), null, "Sent feedback failed");
                    hideProgress();
                }
            });

        }

    }

    @Override
    public void yesClicked(HistoryMessageItem view, int position, String title) {

        if (newAPI) {
            try {
                JSONObject jo = adapter.getJsonArray().getJSONObject(position);
                // getBoolean throws if isBooking is missing, which the outer catch logs, and then
                // no feedback is sent.
                if (jo.getBoolean("isBooking")) {
                    int[] locations = new int[2];
                    view.getYes().getLocationOnScreen(locations);
                    // Both values start at 0 so rows without these keys still build a dialog.
                    int limitBookingNumber = 0;
                    int bookingNumber = 0;
                    if (jo.has("limitBookingNumber")) {
                        limitBookingNumber = jo.getInt("limitBookingNumber");
                    }
                    if (jo.has("bookingNumber")) {
                        bookingNumber = jo.getInt("bookingNumber");
                    }
                    final Dialog dialog = new Dialog(getContext());
                    dialog.setTitle("Select Seat Amount");
                    dialog.setContentView(R.layout.number_dialog);

                    // set up the dialog buttons and number picker
                    Button confirmButton = (Button) dialog.findViewById(R.id.button1);
                    Button cancelButton = (Button) dialog.findViewById(R.id.button2);
                    final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
                    // The picker runs from 1 up to the booking limit, e.g. a limit of 4 gives 1 to
                    // 4, and a row with no limit gives 1 to 10; the wheel does not wrap.
                    np.setMaxValue(limitBookingNumber > 0 ? limitBookingNumber : 10); // max value 10 when no limit is set
                    np.setMinValue(1);   // min value 1
                    np.setWrapSelectorWheel(false);
                    np.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    });
                    // if button is clicked, close the custom dialog

                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The row's id goes in the second argument, which sendFeedback
                                // gets as its id.
                                sendConfirmFeedback(jo.getString("userId"), jo.getString("id"), position, jo.getString("bookingId"), np.getValue());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                } else {
                    // Non-booking rows send 0 as the seat count.
                    sendConfirmFeedback(jo.getString("userId"), jo.getString("id"), position, jo.getString("bookingId"), 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {


            // Old-API rows mark a booking with isBooking equal to 1.
            final Data data = adapter.getItems().get(position);
            if (data.isBooking == 1) {
                int[] locations = new int[2];
                view.getYes().getLocationOnScreen(locations);
                int bookingNumber = data.bookingAmount;

                final Dialog dialog = new Dialog(getContext());
                dialog.setTitle("Select Seat Amount");
                dialog.setContentView(R.layout.number_dialog);

                // set up the dialog buttons and number picker
                Button confirmButton = (Button) dialog.findViewById(R.id.button1);
                Button cancelButton = (Button) dialog.findViewById(R.id.button2);
                final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
                // The old API caps seats by the row's bookingAmount, with 10 when it is 0 or less,
                // and 1 as the minimum.
                np.setMaxValue(bookingNumber > 0 ? bookingNumber : 10); // max value 10 when no amount is set
                np.setMinValue(1);   // min value 1
                np.setWrapSelectorWheel(false);
                np.setOnValueChangedListener((picker, oldVal, newVal) -> {
                });
                // if button is clicked, close the custom dialog

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The old path passes the clicked title as the id and the numeric
                        // bookingId as a string.
                        sendConfirmFeedback(data.userID, title, position, data.bookingId + "", np.getValue());
                        dialog.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            } else {
                sendConfirmFeedback(data.userID, title, position, data.bookingId + "", 0);
            }
        }

    }

    /**
     * Sends Y with the chosen seat count, showing progress until either outcome hides it.
     */
    private void sendConfirmFeedback(String userId, String title, int position, String bookingId, int seatAmount) {
        showProgress();
        sendFeedback(userId, title, position, "Y", bookingId, seatAmount, new CallbackListener() {
            @Override
            public void onSuccess(Object object) {
                hideProgress();
                if (newAPI) {
                    try {
                        // On the new API the list is reloaded, then the row at position supplies
                        // the feedbackYes text for a green toast shown for 3500 ms.
                        loadListMessages();
                        Concordian.showToastGreen(getContext(), null, adapter.getJsonArray().getJSONObject(position).getString("feedbackYes"), 3500);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Concordian.showToastRed(getContext(), null, "Error Send Feedback " + e.getLocalizedMessage());
                    }
                } else {
                    ArrayList<Data> dataItems = adapter.getItems();
                    // The old API takes the confirmation text from the row's feedbackMessages.yes.
                    Concordian.showToastGreen(getContext(), null, dataItems.get(position).feedbackMessages.yes, 3500);
                }

            }

            @Override
            public void onFailed(String message) {
                hideProgress();
            }
        });
    }

    /**
     * Sends N with 0 seats; on the new API the user id is the fragment's own userId, while the old
     * API uses the row's userID.
     */
    @Override
    public void noClicked(int position, String title) {
        if (newAPI) {
            JSONObject jo = adapter.getJsonArray().optJSONObject(position);
            try {
                showProgress();
                sendFeedback(userId, title, position, "N", jo.getString("bookingId"), 0, new CallbackListener() {
                    @Override
                    public void onSuccess(Object object) {
                        hideProgress();
                        try {
                            loadListMessages();
                            // As with Yes, the list is reloaded, then the row's feedbackNo text is
                            // shown; a missing key ends in the red error toast instead.
                            Concordian.showToastGreen(getContext(), null, adapter.getJsonArray().getJSONObject(position).getString("feedbackNo"), 3500);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Concordian.showToastRed(getContext(), null, "Error Send Feedback " + e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        hideProgress();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The old path shows no progress and takes the booking id from the row at the time of
            // the click.
            final Data data = adapter.getItems().get(position);
            sendFeedback(data.userID, title, position, "N", data.bookingId + "", 0, new CallbackListener() {
                @Override
                public void onSuccess(Object object) {
                    // Reads the row again after the answer, since sendFeedback has replaced the
                    // adapter's data by then.
                    Data data = adapter.getItems().get(position);
                    Concordian.showToastGreen(getContext(), null, data.feedbackMessages.no, 3500);
                }

                @Override
                public void onFailed(String message) {

                }
            });

        }

    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {

        // Only a pull from the top loads anything; other directions do nothing.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            if (newAPI) {
                try {
                    // No adapter yet or an empty array takes the first-load path and its
                    // callback, which builds a new adapter instead of appending to the existing one.
                    if (adapter == null || adapter.getJsonArray().length() == 0) {
                        loadDataNew(userId, messageGroupId, 0, true, loadDataCallback);
                    } else {
                        // An existing list continues from its last row's createdTime through
                        // loadMoreCallback, which appends.
                        JSONObject jo = adapter.getJsonArray().getJSONObject(adapter.getJsonArray().length() - 1);
                        loadDataNew(userId, messageGroupId, jo.getLong("createdTime"), true, loadMoreCallback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (adapter == null) {
                // Without an adapter, the old API does a full first load so an adapter gets
                // created; otherwise it pages through loadMore.
                loadListMessages();
            } else {
                loadMore(getReq(), adapter, loadMoreCallback);
            }
        }
    }
}
