/*
 * History response that adds an array of history Data records to the common status fields.
 */
package com.briralix.chris.concordian.entities.response.get_history_message_res;

import com.briralix.chris.concordian.entities.response.BaseMessageRes;

public class GetMessageHistoryRes extends BaseMessageRes
{
    public Data[] data;
}
