package com.briralix.chris.concordian._interface;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.entities.request.BaseMessageReq;

/**
 * Operations a message screen performs: load, page, reset, mark read, set up the list and delete.
 */
public interface IMessage {
    /**
     * load data
     * @param request BaseMessageReq object
     */
    void loadData(BaseMessageReq request, boolean async, CallbackListener cb);

    /**
     * load next page data
     * @param request BaseMessageReq object
     */
    void loadMore(BaseMessageReq request,ILoadMoreAble interaction, CallbackListener cb);

    /**
     * reset data
     * @param request BaseMessageReq object
     */
    void resetData(BaseMessageReq request, CallbackListener cb);

    /**
     * send read state
     * @param appID app ID
     */
    void sendRead(String appID, boolean loadBg, CallbackListener cb);

    /**
     * Attaches the scroll listener to a RecyclerView found in the given view; the flag is passed
     * through as is.
     */
    void setupRecyclerView(View view, boolean scrollDown, RecyclerView.OnScrollListener listener);

    void delete(String listID, String appID, CallbackListener cb);
}
