/*
 * Paged message request that adds no fields beyond those it inherits.
 */
package com.briralix.chris.concordian.entities.request;

public class GetGroupMessageReq extends BaseMessageReq
{
    public GetGroupMessageReq()
    {
        super();
    }
}
