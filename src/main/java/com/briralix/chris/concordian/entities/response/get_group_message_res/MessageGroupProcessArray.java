/*
 * Removes group entries whose message_count is exactly 0 and keeps the rest in their order, so
 * entries left at the -1 default stay.
 */
package com.briralix.chris.concordian.entities.response.get_group_message_res;

import com.briralix.chris.concordian.entities.response.ProcessArrayList;

import java.util.ArrayList;

public class MessageGroupProcessArray extends ProcessArrayList<Data>
{
    @Override
    public ArrayList<Data> process()
    {
        // Removals go to a copy, because removing from this list while iterating it would throw
        // ConcurrentModificationException.
        ArrayList<Data> list = new ArrayList<>();
        list.addAll(this);
        for (Data data : this)
        {
            if(data.message_count == 0)
            {
                list.remove(data);
            }
        }
        // Refills this list from the filtered copy, so process changes and returns the same
        // instance.
        this.clear();
        this.addAll(list);
        return this;
    }
}
