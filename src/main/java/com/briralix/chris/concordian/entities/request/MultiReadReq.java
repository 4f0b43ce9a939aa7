/*
 * Read request with the same fields as SendReadReq plus a title string.
 */
package com.briralix.chris.concordian.entities.request;

public class MultiReadReq
{
    public String user_id;
    public String type;
    public String _long;
    public String lat;
    public String date;
    public String announcement_id;
    public String title;

}
