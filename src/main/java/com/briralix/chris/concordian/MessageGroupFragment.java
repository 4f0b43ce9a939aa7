/*
 * Shows a paged list of message groups and accepts two response formats, chosen by the inherited
 * newAPI flag: Gson-decoded pages that grow as the user scrolls, or one raw JSON "data" array with
 * no paging. Loads and paging go through base-class helpers, with the callback objects here
 * turning responses into adapter data. In edit mode, the two bottom buttons send mark-as-read or
 * delete for every checked group one request at a time, then reload the list in place. In view
 * mode, tapping a group opens MessageListFragment; with the new format, one target group can also
 * be opened automatically after the first load.
 */
package com.briralix.chris.concordian;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian._interface.CallbackListener;
import com.briralix.chris.concordian.adapter.MessageGroupAdapter;
import com.briralix.chris.concordian.entities.Checked;
import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.entities.request.GetGroupMessageReq;
import com.briralix.chris.concordian.entities.response.ProcessArrayList;
import com.briralix.chris.concordian.entities.response.get_group_message_res.GetGroupMessageRes;
import com.briralix.chris.concordian.entities.response.get_group_message_res.MessageGroupProcessArray;
import com.briralix.chris.concordian.view.message_group.MessageGroupItem;
import com.google.gson.Gson;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageGroupFragment extends BaseMessageFragment {
    /**
     * Group id to open automatically after a new-format load. It is cleared once pushed, so it
     * fires at most once.
     */
    private String targetMessageGroup;
    private MessageGroupAdapter adapter;

    private static final String TAG = "MessageGroupFragment";
    /**
     * Most recent old-format response. Its total_page sets maxPage on the first load.
     */
    private GetGroupMessageRes res;

    protected MessageGroupProcessArray data;
    /**
     * Raw "data" array from the latest new-format response, also handed to the adapter.
     */
    private JSONArray jsonArray;

    /**
     * Re-entry guard for loadMore. It is set there and cleared only by loadMoreCallback.
     */
    private Boolean isBusy = false;

    /**
     * Kept in a field so each newly built adapter starts in the current edit or view mode.
     */
    private MessageGroupItem.Mode mode = MessageGroupItem.Mode.VIEW;

    /**
     * Handles the first load and every top-pull reset, rebuilding the adapter each time. Work is
     * posted to the UI thread because it touches views; if the fragment has no activity, the
     * response is dropped.
     */
    private CallbackListener loadDataCallback = new CallbackListener() {
        @Override
        public void onSuccess(final Object response) {
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // API for old project
                                if (!newAPI) {
                                    swipeRefreshLayout.setRefreshing(false);
                                    progressGroup.setVisibility(View.GONE);

                                    JSONObject result = new JSONObject(response.toString());
                                    res = new Gson().fromJson(result.toString(), GetGroupMessageRes.class);
                                    maxPage = res.total_page;
                                    data = new MessageGroupProcessArray();
                                    Collections.addAll(data, res.data);

                                    adapter = new MessageGroupAdapter(getContext(), data.process(), mode);
                                } else {
                                    JSONObject result = new JSONObject(response.toString());
                                    jsonArray = result.getJSONArray("data");
                                    adapter = new MessageGroupAdapter(getContext(), jsonArray, mode);
                                    // Linear search that stops at the first match. For example,
                                    // ids ["4","9","12"] with target "9" give index 1 and end the
                                    // loop.
                                    if (targetMessageGroup != null && !isFinishPush) {
                                        int targetIndex = -1;
                                        for (int i = 0; i < jsonArray.length() && targetIndex == -1; i++) {
                                            if (jsonArray.getJSONObject(i).getString("id").equals(targetMessageGroup)) {
                                                targetIndex = i;
                                            }
                                        }
                                        if (targetIndex != -1) {
                                            if (!isFinishPush) {
                                                String title = jsonArray.getJSONObject(targetIndex).getString("title");
                                                getActivity().getSupportFragmentManager().beginTransaction()
                                                        .replace(android.R.id.content, MessageListFragment.newInstance(title, targetMessageGroup, true, userId))
                                                        .addToBackStack("MessageListFragment")
                                                        .commit();
                                                // Clearing the target and setting isFinishPush stops
                                                // later reloads from pushing the same screen again.
                                                targetMessageGroup = null;
                                                isFinishPush = true;
                                            }
                                        }
                                    }
                                }
                                // If a JSONException is thrown before this line, the previous
                                // adapter stays attached.
                                recyclerView.setAdapter(adapter);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Cleared after both formats and after JSON errors, so later refreshes
                            // and paging are allowed again.
                            loadDataBusy = false;
                        }
                    });
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailed(final String msg) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        Concordian.showToastRed(getActivity(), null, msg);
                        progressGroup.setVisibility(View.GONE);
                        loadDataBusy = false;
                    }
                });
            }
        }
    };

    private Boolean isFinishPush = false;
    /**
     * Reload used after a batch read or delete. It keeps the existing adapter and swaps its data
     * instead of rebuilding it. Unlike loadDataCallback, it does not post to the UI thread.
     */
    private CallbackListener updateDataCallback = new CallbackListener() {
        @Override
        public void onSuccess(Object response) {
            try {
                if (newAPI) {
                    JSONObject result = new JSONObject(response.toString());
                    jsonArray = result.getJSONArray("data");
                    adapter.updateJSONArray(jsonArray);
                    // Passes the edit menu item through the same toggle a tap uses, so the mode
                    // flips according to that item's current title.
                    onOptionsItemSelected(toolbar.getMenu().findItem(R.id.edit));
                } else {
                    JSONObject result = new JSONObject(response.toString());
                    res = new Gson().fromJson(result.toString(), GetGroupMessageRes.class);
                    data = new MessageGroupProcessArray();
                    Collections.addAll(data, res.data);
                    adapter.updateDataSet(data.process());
                    onOptionsItemSelected(toolbar.getMenu().findItem(R.id.edit));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(String message) {
            Concordian.showToastRed(getActivity(), null, message);
        }
    };

    /**
     * Appends one more page. Only the old format is handled, since loadMore returns early for the
     * new one. Both busy flags are cleared on success, on a format error and on failure, so the
     * next scroll can page again.
     */
    private CallbackListener loadMoreCallback = new CallbackListener() {
        @Override
        public void onSuccess(Object response) {
            if (!newAPI) {
                try {
                    JSONObject result = new JSONObject(response.toString());
                    res = new Gson().fromJson(result.toString(), GetGroupMessageRes.class);
                    // The new page is processed on its own before it is appended, so process()
                    // never sees rows that are already shown.
                    ProcessArrayList dataNew = new MessageGroupProcessArray();
                    Collections.addAll(dataNew, res.data);
                    adapter.addDataSet(dataNew.process());
                } catch (JSONException e) {
                    Concordian.showToastRed(getActivity(), null, "Wrong data formatted");
                }
            }
            loadDataBusy = false;
            isBusy = false;
        }

        @Override
        public void onFailed(String message) {
            Concordian.showToastRed(getActivity(), null, message);
            loadDataBusy = false;
            isBusy = false;
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Paging is triggered only while scrolling down, once the last visible row reaches the
            // third from the end or beyond. For example, with 10 items this means position 7.
            if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 3) {
                // loadMore also checks its own isBusy flag, so two guards apply.
                if (loadDataBusy) return;

                // loading data
                loadMore();
            }
        }
    };

    public MessageGroupFragment() {
        super("message_group.json");
    }

    /**
     * Stores only menuId. userId is absent from the arguments, so getReq resolves it from the
     * current menu object.
     */
    public static MessageGroupFragment newInstance(String menuId) {
        MessageGroupFragment fragment = new MessageGroupFragment();
        Bundle args = new Bundle();
        args.putString("menuId", menuId);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageGroupFragment newInstance(String menuId, Boolean newAPI) {
        MessageGroupFragment fragment = new MessageGroupFragment();
        Bundle args = new Bundle();
        args.putString("menuId", menuId);
        args.putBoolean("newAPI", newAPI);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carries a userId and a group to open automatically. No menuId is stored.
     */
    public static MessageGroupFragment newInstance(String userId, String targetMessageGroup, Boolean newAPI) {
        MessageGroupFragment fragment = new MessageGroupFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("targetMessageGroup", targetMessageGroup);
        args.putBoolean("newAPI", newAPI);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_fragment_message, container, false);
        super.onCreateView((AppCompatActivity) getActivity(), view);

        // getArguments() must be non-null. Every newInstance variant sets it; using the bare
        // constructor would throw here.
        userId = getArguments().getString("userId");
        targetMessageGroup = getArguments().getString("targetMessageGroup");
        setupRecyclerView(view, false, scrollListener);
        // Adds a 5sdp top inset and 6sdp side insets with no bottom inset. No offsets are applied
        // while the parent reports no children.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildCount() > 0) {
                    outRect.top = getResources().getDimensionPixelOffset(R.dimen._5sdp);
                    outRect.left = getResources().getDimensionPixelOffset(R.dimen._6sdp);
                    outRect.right = getResources().getDimensionPixelOffset(R.dimen._6sdp);
                }
            }
        });

        // start loading data;
        lastPage = 1;
        // lastPage was just set to 1, so the first request asks for page 1.
        super.loadData(getReq(), true, loadDataCallback);

        return view;
    }

    /**
     * Builds the menu object lazily from menuObjectId, then fills userId only while it is null. A
     * userId passed in the arguments therefore wins, and resolution happens at most once. The
     * limit is fixed at 10 rows, and user_id stays null if neither source gives one.
     */
    private GetGroupMessageReq getReq() {
        if (mCurrentMenuObject == null && menuObjectId != null) {
            JSONObject menu = Concordian.getInstance().getMenu(menuObjectId);
            mCurrentMenuObject = new MenuObject(menu);
        }

        if (mCurrentMenuObject != null && userId == null) {
            if (Concordian.getInstance().getCurrentUserObject() != null) {
                userId = Concordian.getInstance().getCurrentUserObject().getMenuUserId(mCurrentMenuObject);
            }
        }

        GetGroupMessageReq req = new GetGroupMessageReq();
        req.user_id = userId;
        req.page = lastPage;
        req.limit = 10;
        return req;
    }


    public void resetData() {
        // Reuses loadDataCallback, so a reset rebuilds the adapter and may run the target check
        // again.
        super.resetData(getReq(), loadDataCallback);
    }

    public void loadMore() {
        // The new format has no paging.
        if (newAPI) {
            return;
        }

        if (isBusy) return;
        // Set before the request so repeated scroll events do not queue duplicate pages.
        isBusy = true;
        super.loadMore(getReq(), adapter, loadMoreCallback);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the pending load and mark-read requests when the fragment leaves the screen.
        if (loader != null) {
            loader.cancel();
        }
        if (sendRead != null) {
            sendRead.cancel();
        }
        Log.i(TAG, "onStop: Stop calling");
    }

    @Override
    public void onClick(View v) {
        if (v == buttonLeft) {
            sendRead();
        } else if (v == buttonRight) {
            Log.i(TAG, "onClick: delete");
            sendDelete();
        }
    }

    private ArrayList<Checked> checked;
    private int currentIndex = 0;
    /**
     * currentIndex and checked are shared with sendDelete. Starting a read batch while a delete
     * batch is still running would reset the other batch's position.
     */
    private void sendRead() {
        // checked and currentIndex are reset at each start, so a batch always begins with the
        // adapter's current selection.
        if (sendReadBusy) return;
        currentIndex = 0;

        checked = adapter.getChecked();

        // An empty selection sends nothing and shows no toast.
        if (checked.size() > 0) {
            // Only the first checked item is sent here. sendReadCallBack walks through the rest
            // one at a time by advancing currentIndex, so the requests never overlap.
            super.sendRead(checked.get(currentIndex).title, false, sendReadCallBack);
        }
    }

    private void sendDelete() {
        if (deleteBusy) return;
        currentIndex = 0;

        checked = adapter.getChecked();

        if (checked.size() > 0) {
            super.delete(checked.get(currentIndex).title, null, deleteCallback);
        }
    }

    /**
     * Advances through checked on success and on failure alike, so one failed item does not halt
     * the batch. Only the last item's result picks the toast. For example, with three items where
     * item 1 fails and item 2 succeeds, 0→1→2 is followed by a green toast.
     */
    public CallbackListener sendReadCallBack = new CallbackListener() {
        @Override
        public void onSuccess(Object response) {
            if (currentIndex < checked.size() - 1) {
                currentIndex = currentIndex + 1;
                sendRead(checked.get(currentIndex).title, false, this);
            } else {
                Concordian.showToastGreen(getActivity(), null, "Mark as read success");
                // Reloads the list in place through updateDataCallback.
                loadData(getReq(), true, updateDataCallback);
            }
        }

        @Override
        public void onFailed(String message) {
            if (currentIndex < checked.size() - 1) {
                currentIndex = currentIndex + 1;
                sendRead(checked.get(currentIndex).title, false, this);
            } else {
                Concordian.showToastRed(getActivity(), null, "Mark as read failed");
                loadData(getReq(), true, updateDataCallback);
            }
        }
    };

    /**
     * Same one-at-a-time walk as the read batch, with no toast. The list reloads after the last
     * item whatever its result.
     */
    public CallbackListener deleteCallback = new CallbackListener() {
        @Override
        public void onSuccess(Object response) {
            if (currentIndex < checked.size() - 1) {
                currentIndex = currentIndex + 1;
                delete(checked.get(currentIndex).title, null, deleteCallback);
            } else {
                loadData(getReq(), true, updateDataCallback);
            }
        }

        @Override
        public void onFailed(String message) {
            if (currentIndex < checked.size() - 1) {
                currentIndex = currentIndex + 1;
                delete(checked.get(currentIndex).title, null, deleteCallback);
            } else {
                loadData(getReq(), true, updateDataCallback);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            // A case-insensitive title of "edit" enters edit mode, and any other title returns to
            // view mode. The title itself is not changed here.
            if (item.getTitle().toString().equalsIgnoreCase("edit")) {
                mode = MessageGroupItem.Mode.EDIT;
                invalidateRecycler(mode);
            } else {
                mode = MessageGroupItem.Mode.VIEW;
                invalidateRecycler(mode);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exceptions are swallowed. For example, a toggle before the first load has no adapter yet,
     * but the mode field is already updated, so the next adapter starts in that mode.
     */
    private void invalidateRecycler(MessageGroupItem.Mode mode) {
        try {
            adapter.setMode(mode);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Taps only navigate in view mode.
        if (adapter.mode == MessageGroupItem.Mode.VIEW) {
            if (newAPI) {
                // A bounds check guards against positions past the array, such as extra non-data
                // rows.
                if (position < adapter.getJsonArray().length()) {
                    JSONArray jsonArray = adapter.getJsonArray();
                    String title = null;
                    String id = null;
                    // Title and id are read in separate try blocks, so one missing key still lets
                    // the other through. A missing value is passed on as null.
                    try {
                        title = jsonArray.getJSONObject(position).getString("title");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        id = jsonArray.getJSONObject(position).getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(android.R.id.content, MessageListFragment.newInstance(title, menuObjectId, id, true))
                            .addToBackStack("MessageListFragment")
                            .commit();
                }

            } else {
                // The old format passes only the group title and menu id.
                if (position < adapter.getItems().size()) {
                    String title = adapter.getItems().get(position).title;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(android.R.id.content, MessageListFragment.newInstance(title, menuObjectId))
                            .addToBackStack("MessageListFragment")
                            .commit();
                }
            }
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Only a top pull resets; bottom paging comes from the scroll listener.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            resetData();
        }
    }
}
