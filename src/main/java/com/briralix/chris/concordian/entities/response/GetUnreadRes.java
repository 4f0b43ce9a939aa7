/*
 * Unread response whose inner Data holds the feedback and origin_message counts as ints.
 */
package com.briralix.chris.concordian.entities.response;

public class GetUnreadRes
{
    public String status;
    public String message;
    public Data data;

    public class Data
    {
        public int feedback;
        public int origin_message;

    }
}
