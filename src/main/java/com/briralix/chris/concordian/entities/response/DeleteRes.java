/*
 * Response to a delete request, holding the status and messag strings.
 */
package com.briralix.chris.concordian.entities.response;

public class DeleteRes {
    public String status,messag;
}
