/*
 * Receives yes or no feedback taps on a row; only yes also passes the HistoryMessageItem.
 */
package com.briralix.chris.concordian._interface;

import com.briralix.chris.concordian.view.history_message.HistoryMessageItem;

public interface OnFeedbackClickListener {
    void yesClicked(HistoryMessageItem item, int position, String listID);
    void noClicked(int position, String listID);
}
