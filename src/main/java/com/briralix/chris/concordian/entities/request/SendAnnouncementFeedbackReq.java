/*
 * Feedback request for an announcement, carrying the feedback text, booking id, booking number and
 * user id.
 */
package com.briralix.chris.concordian.entities.request;

public class SendAnnouncementFeedbackReq {
    public String feedback;
    public String announcement_id;
    public String booking_id;
    public int booking_number;
    public String user_id;
}
