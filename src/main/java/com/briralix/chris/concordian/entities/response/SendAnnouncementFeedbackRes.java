/*
 * Response that holds only the status and message strings.
 */
package com.briralix.chris.concordian.entities.response;

public class SendAnnouncementFeedbackRes {
    public String status, message;

}
