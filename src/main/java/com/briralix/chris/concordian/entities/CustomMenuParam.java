package com.briralix.chris.concordian.entities;

/**
 * What the menu editor is opened for: a new entry (with the order it takes) or an existing one.
 */
public class CustomMenuParam {
    public enum Mode { CREATE, EDIT }

    private Mode mode;
    /**
     * With no setters called, mode is null and both numbers are 0.
     */
    private int nextMenuOrder;
    private int menuIndex;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setNextMenuOrder(int nextMenuOrder) {
        this.nextMenuOrder = nextMenuOrder;
    }

    public void setMenuIndex(int menuIndex) {
        this.menuIndex = menuIndex;
    }
}
