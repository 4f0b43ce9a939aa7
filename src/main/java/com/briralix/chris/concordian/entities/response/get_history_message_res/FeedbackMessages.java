/*
 * Holds the yes and no strings of a message's feedback options.
 */
package com.briralix.chris.concordian.entities.response.get_history_message_res;

public class FeedbackMessages {
    public String yes,no;
}
