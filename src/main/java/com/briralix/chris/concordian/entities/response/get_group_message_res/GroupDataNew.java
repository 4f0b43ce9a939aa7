/*
 * Empty entry type that declares no fields of its own.
 */
package com.briralix.chris.concordian.entities.response.get_group_message_res;

public class GroupDataNew {
}
