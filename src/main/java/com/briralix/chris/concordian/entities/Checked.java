/*
 * Holds one selectable entry: its position, its checked state, and an announcement id and title.
 */
package com.briralix.chris.concordian.entities;

public class Checked {
    public Checked(int index, boolean isChecked, String announceId, String title){
        this.index = index;
        this.isChecked = isChecked;
        this.announceId = announceId;
        this.title = title;
    }
    public int index;
    public boolean isChecked;
    public String title, announceId;
}
