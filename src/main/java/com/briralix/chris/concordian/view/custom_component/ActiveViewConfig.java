/*
 * Holds the active and inactive background colours as int colour values; the no-argument
 * constructor leaves both at 0 until the setters are called.
 */
package com.briralix.chris.concordian.view.custom_component;

/**
 * The two background colours of an ActiveAbleTextView.
 */
public class ActiveViewConfig {
    private int activeColor;
    private int inactiveColor;

    public ActiveViewConfig() {
    }

    public ActiveViewConfig(int activeColor, int inactiveColor) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
    }

    public int getActiveColor() {
        return activeColor;
    }

    public void setActiveColor(int activeColor) {
        this.activeColor = activeColor;
    }

    public int getInactiveColor() {
        return inactiveColor;
    }

    public void setInactiveColor(int inactiveColor) {
        this.inactiveColor = inactiveColor;
    }
}
