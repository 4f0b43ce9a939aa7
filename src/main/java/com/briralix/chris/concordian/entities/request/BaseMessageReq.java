/*
 * Request fields shared by paged message queries: user_id, page size limit and page number.
 */
package com.briralix.chris.concordian.entities.request;

public class BaseMessageReq {
    public String user_id;
    public int limit;
    public int page;
}
