/*
 * Request that holds only the user id for an unread-count query.
 */
package com.briralix.chris.concordian.entities.request;

public class GetUnreadReq
{
    public String user_id;

    public GetUnreadReq()
    {
    }
}
