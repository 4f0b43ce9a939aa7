/*
 * Same shape as GetGroupMessageRes, but its entries are GroupDataNew, which declares no fields.
 */
package com.briralix.chris.concordian.entities.response.get_group_message_res;

import com.briralix.chris.concordian.entities.response.BaseMessageRes;

public class GetGroupMessageResNew extends BaseMessageRes
{
    public GroupDataNew[] data;

}
