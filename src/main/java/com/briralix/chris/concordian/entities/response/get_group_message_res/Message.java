/*
 * Message details for a group entry; isFeedback is a string while isRead is an int.
 */
package com.briralix.chris.concordian.entities.response.get_group_message_res;

public class Message
{
    public String date;
    public String title;
    public String message;
    public String isFeedback;
    public String appID;
    public int isRead;
}
