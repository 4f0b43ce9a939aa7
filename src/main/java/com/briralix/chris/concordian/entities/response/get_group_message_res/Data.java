/*
 * Group entry with a title, last message text, a Message and a count; the count defaults to -1,
 * not 0.
 */
package com.briralix.chris.concordian.entities.response.get_group_message_res;

public class Data
{
public String last_message;
public int message_count = -1;
    public Message message;
    public String title;
}
