/*
 * Common response fields for message queries: status, message text and total page count.
 */
package com.briralix.chris.concordian.entities.response;

public class BaseMessageRes {
    public String status;
    public String message;
    public int total_page;
}
