/*
 * Carries the announcement id, user id and title for a delete request.
 */
package com.briralix.chris.concordian.entities.request;

public class DeleteReq
{
    public String announcement_id;
    public String user_id;
    public String title;
}
