/*
 * Paged message request that adds a title to the inherited user, limit and page fields.
 */
package com.briralix.chris.concordian.entities.request;

public class GetHistoryMessageReq extends BaseMessageReq
{
    public String title;

    public GetHistoryMessageReq() {
        super();
    }
}
