/*
 * Shows a popup with a seat counter that the user raises and lowers with two icons, kept at one or
 * more and at most a maximum the caller sets. The content is inflated once in the constructor and
 * reused for each showing. showBookingPopup places it below or above a tapped point and shows the
 * matching pointer view. Each change of the count, including the one at show time, goes to the
 * callback's onCountChange, and dismissing the window hands the last count to onDismiss.
 */
package com.briralix.chris.concordian.view.custom_component;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briralix.chris.concordian.R;

public class BookingPopup implements View.OnClickListener{
    private Context mContext;
    private View mContentView;
    private ImageView mIncreaseIcon;
    private ImageView mDecreaseIcon;
    private TextView mSeatCountText;
    private final int MIN_SEAT = 1;
    private PopupWindow mPopupWindow;
    /**
     * Starts at one and stays between MIN_SEAT and mMaxAvailableSeat through the click handler,
     * though setCurrentCount can store other values here.
     */
    private int mCurrentSeatCount = 1;
    /**
     * Stays zero until setMaximumCount runs, and until then the increase icon has no effect.
     */
    private int mMaxAvailableSeat = 0;
    private Callback mDismissCallback;
    private View mDropUp,mDropDown;


    public interface Callback{
        void onDismiss(int finalCount);
        void onCountChange(int currentCount);
    }
    public BookingPopup(Context context){
        this.mContext = context;
        initContentView();
    }
    public void setOnDismissCallback(Callback callback){
        this.mDismissCallback = callback;
    }
    private void initContentView(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup root = new LinearLayout(mContext);
        // With a non-null root, inflate attaches the layout to it and returns the root, so
        // mContentView is the wrapping LinearLayout.
        mContentView = inflater.inflate(R.layout.booking_popup_layout,root);
        mContentView.setLayoutParams(params);

        mIncreaseIcon = (ImageView) mContentView.findViewById(R.id.imageView_increaseBooingIcon);
        mDecreaseIcon = (ImageView) mContentView.findViewById(R.id.imageView_decreaseBookingIcon);
        mSeatCountText = (TextView) mContentView.findViewById(R.id.textView_bookingCount);
        mCurrentSeatCount = 1;

        mDropUp = mContentView.findViewById(R.id.view_topDropUpIcon);
        mDropDown = mContentView.findViewById(R.id.view_topDropDownIcon);

        // Both sizes are WRAP_CONTENT from the params above, and the last argument makes the
        // window focusable.
        mPopupWindow = new PopupWindow(mContentView,mContentView.getLayoutParams().width, mContentView.getLayoutParams().height,true);
        // mListener is already set at this point because field initializers run before the
        // constructor body.
        mPopupWindow.setOnDismissListener(mListener);
        initButtonClick();
    }
    private void initListener(){
        if(mListener != null)
            mPopupWindow.setOnDismissListener(mListener);
    }
    public void setMaximumCount(int maxCount){
        this.mMaxAvailableSeat = maxCount;
    }
    public int getCurrentCount(){return this.mCurrentSeatCount;}
    public boolean isShowing(){return this.mPopupWindow.isShowing();}
    private void initButtonClick(){
        mIncreaseIcon.setOnClickListener(this);
        mDecreaseIcon.setOnClickListener(this);
    }

    public void setCurrentCount(int count){
        // Only zero is lifted to one; negatives and values above the maximum are stored as given,
        // and no onCountChange is sent.
        if(count == 0){
            count = 1;
        }
        this.mCurrentSeatCount = count;
        mSeatCountText.setText(String.valueOf(mCurrentSeatCount));
    }
    public void showBookingPopup(View host, int xLocation, int yLocation, Callback callback){
        // Replaces any callback given earlier to setOnDismissCallback.
        this.mDismissCallback = callback;
        // Show above the anchor point when the popup would extend past the host's bottom; the
        // content is measured first, as it has no height before its first layout.
        mContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // For example, with a measured height of 200, a yLocation of 900 and a host bottom of
        // 1000, the sum 1100 exceeds 1000, so the popup is placed at y 700 with the drop-down
        // pointer shown.
        if(mContentView.getMeasuredHeight() + yLocation > host.getBottom()){
            mPopupWindow.showAtLocation(host,Gravity.TOP | Gravity.LEFT,xLocation,yLocation - mContentView.getMeasuredHeight());
            mDropUp.setVisibility(View.GONE);
            mDropDown.setVisibility(View.VISIBLE);
        }else{
            mPopupWindow.showAtLocation(host,Gravity.TOP | Gravity.LEFT,xLocation,yLocation);
            mDropUp.setVisibility(View.VISIBLE);
            mDropDown.setVisibility(View.GONE);
        }

        invalidateCountText();
    }

    private void invalidateCountText(){
        mSeatCountText.setText(String.valueOf(mCurrentSeatCount));
        if(mDismissCallback != null)
            mDismissCallback.onCountChange(mCurrentSeatCount);
    }

    @Override
    public void onClick(View v) {
        if(v == mIncreaseIcon){
            // With a maximum of 3 and a count of 3, the tap is ignored and no callback fires.
            if(mCurrentSeatCount < mMaxAvailableSeat) {
                mCurrentSeatCount ++;
                invalidateCountText();
            }
        }else if(v == mDecreaseIcon){
            if(mCurrentSeatCount > MIN_SEAT) {
                mCurrentSeatCount--;
                invalidateCountText();
            }
        }
    }

    private final PopupWindow.OnDismissListener mListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Runs for each dismissal of the window, including one through dismiss() below, and
            // reports the count at that moment.
            if(mDismissCallback!=null)
                mDismissCallback.onDismiss(mCurrentSeatCount);
        }
    };

    public void dismiss(){
        mPopupWindow.dismiss();
    }
}
