/*
 * A compound view that inflates view_item_profile into itself and shows a name label next to a
 * picture. The picture comes either from a drawable resource or from a URL loaded with Glide.
 * Every constructor inflates before looking up children, because the findViewById calls in
 * initInstances only succeed after inflation. The attribute-based constructors also call
 * initWithAttrs, which reads nothing. Saved state wraps the superclass state in a BundleSavedState
 * without adding fields of its own.
 */
package com.briralix.chris.concordian.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briralix.chris.concordian.Concordian;
import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian.view.standard.BaseCustomViewGroup;
import com.briralix.chris.concordian.view.standard.state.BundleSavedState;
import com.bumptech.glide.Glide;

public class ProfileItemView extends BaseCustomViewGroup{
    Boolean isLoading = false;

    /**
     * Public so callers can reach the root container of the inflated layout directly.
     */
    public RelativeLayout mainLayout;
    private ImageView imageView;
    private TextView nameTextView;

    public ProfileItemView(Context context) {
        super(context);
        initInflate();
        initInstances();
    }

    public ProfileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInflate();
        initInstances();
        initWithAttrs(attrs, 0, 0);
    }

    public ProfileItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInflate();
        initInstances();
        initWithAttrs(attrs, defStyleAttr, 0);
    }

    public ProfileItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initInflate();
        initInstances();
        initWithAttrs(attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new BundleSavedState(superState);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state having been produced by onSaveInstanceState above, and it
        // unwraps the superclass state before passing it up.
        BundleSavedState bundleSavedState = (BundleSavedState) state;
        super.onRestoreInstanceState(bundleSavedState.getSuperState());
    }

    private void initInflate() {
        inflate(getContext(), R.layout.view_item_profile, this);
    }

    private void initWithAttrs(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    /**
     * Converts dp to pixels by scaling with the screen density and adding 0.5 to round to the
     * nearest pixel. For example, 10 at density 2.625 gives 26.25 + 0.5 = 26.75, which truncates
     * to 26.
     */
    private int convertToPx(int value) {
        final Resources resources = getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = value * metrics.density;
        return (int) (px + 0.5f);
    }

    private void initInstances() {
        imageView = findViewById(R.id.profile_imageview);
        nameTextView = findViewById(R.id.name_textview);
        mainLayout = findViewById(R.id.mainLayout);

        // Centers the name text both horizontally and vertically within its bounds.
        nameTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }
    public void setName(String name){
        nameTextView.setText(name);
    }
    public void setDrawableImage(int res){
        // ContextCompat resolves the drawable against the current theme on every API level.
        imageView.setImageDrawable( ContextCompat.getDrawable(getContext(),res));
    }

    /**
     * Loads the picture at the given URL into the image view.
     *
     * @param downloadURL       the download url
     * @param ratio       the image size ratio, not used here
     */
    public void setImage( String downloadURL,float ratio ) {
        // if url is valid
        if (!URLUtil.isValidUrl(downloadURL)) {
            // A malformed URL returns early, so the image view keeps whatever picture it already
            // showed.
            return ;
        }
        if(TextUtils.isEmpty(downloadURL)){
            return ;
        }
        if(downloadURL==null){
            return ;
        }
        if(downloadURL.isEmpty()){
            return ;
        }
        // Glide is bound to the application's base context, so the load follows the application
        // lifecycle rather than the hosting screen.
        Glide.with(Concordian.getInstance().app.getBaseContext()).load(downloadURL).into(imageView);
    }
}
