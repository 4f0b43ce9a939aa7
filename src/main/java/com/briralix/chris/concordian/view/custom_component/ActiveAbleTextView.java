/*
 * Draws a text view on a rounded pill background whose fill switches between an active and an
 * inactive colour. The colours come from an ActiveViewConfig that the caller supplies, and each
 * call to setIsActiveView or setActiveViewConfig rebuilds the background from the current flag and
 * config. Outside the layout editor no config exists until setActiveViewConfig runs, so it has to
 * be called before setIsActiveView.
 */
package com.briralix.chris.concordian.view.custom_component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class ActiveAbleTextView extends AppCompatTextView {
    private boolean isActive;
    private ActiveViewConfig mActiveViewConfig;

    public ActiveAbleTextView(Context context) {
        super(context);
        initView();
    }

    public ActiveAbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ActiveAbleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        // Only the layout editor gets placeholder colours here, so at runtime the config stays
        // null until it is set.
        if(isInEditMode()){
            mActiveViewConfig = new ActiveViewConfig(Color.BLUE,Color.GRAY);
            this.setBackgroundDrawable(getBackgroundDrawable(false));
        }
    }
    public void setIsActiveView(boolean isActive){
        this.isActive = isActive;
        this.setBackground(getBackgroundDrawable(isActive));
        invalidate();
    }

    public boolean isActive(){return this.isActive;}

    public void setActiveViewConfig(ActiveViewConfig config) {
        this.mActiveViewConfig = config;
        this.setBackground(getBackgroundDrawable(isActive));
        invalidate();
    }

    private Drawable getBackgroundDrawable(boolean isActive){
        GradientDrawable drawable = new GradientDrawable();
        // 50dp becomes, for example, 100px at a display density of 2.0.
        drawable.setCornerRadius(dpToPx(50));
        if(isActive){
            drawable.setColor(this.mActiveViewConfig.getActiveColor());
        }else{
            drawable.setColor(this.mActiveViewConfig.getInactiveColor());
        }
        return drawable;
    }
    private int dpToPx(int originalValue){
        // The cast truncates toward zero, so a result of 137.5 pixels becomes 137.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,originalValue,getContext().getResources().getDisplayMetrics());
    }
}
