/*
 * Read request carrying user_id, type, _long, lat, date and announcement_id, all as strings.
 */
package com.briralix.chris.concordian.entities.request;

public class SendReadReq
{
    public String user_id;
    public String type;
    public String _long;
    public String lat;
    public String date;
    public String announcement_id;
}
