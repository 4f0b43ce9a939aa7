/*
 * One history message record, mostly strings, with its feedback options in FeedbackMessages and
 * its booking figures as ints.
 */
package com.briralix.chris.concordian.entities.response.get_history_message_res;

public class Data
{
    public String appID;
    public String userID;
    public String header;
    public String total;
    public String companyID;
    public String branchID;
    public String priority;
    public String message_original;
    public String message;
    public String readDate;
    public String numbers;
    public String feedback;
    public String feedbackExpired;
    public String editedDate;
    public String deleted;
    public String addedDate;
    public String isFeedback;
    public FeedbackMessages feedbackMessages;
    public String isVerify;
    /**
     * The booking values are ints, unlike string flags such as isFeedback and isVerify.
     */
    public int isBooking;
    public int bookingId;
    public int studentId;
    public int bookingAmount;
    public int bookingCapacity;
}
