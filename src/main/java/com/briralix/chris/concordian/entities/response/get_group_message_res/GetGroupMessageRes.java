/*
 * Group message response that adds an array of Data entries to the common status fields.
 */
package com.briralix.chris.concordian.entities.response.get_group_message_res;

import com.briralix.chris.concordian.entities.response.BaseMessageRes;

public class GetGroupMessageRes extends BaseMessageRes
{
    public Data[] data;

}
