/*
 * A menu grid cell that inflates an image, a title and a badge, and measures itself 34 px taller
 * than it is wide. Callers hand it a menu through setInfo before any showBadge variant runs, since
 * every badge loader reads mMenuInfo. showBadge and showBadgeNotification read a count from the
 * Concordian badgeObject, keyed by a menu-specific user id. showBadgeRegister instead reads a
 * Firebase Realtime Database counter once, selecting it by the semester query parameter of the
 * menu URL. Counts above 9 show as "9+", zero or less hides the badge, and passing false removes
 * the badge from the layout.
 */
package com.briralix.chris.concordian.view;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.briralix.chris.concordian.Concordian;
import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.view.standard.BaseCustomViewGroup;
import com.briralix.chris.concordian.view.standard.state.BundleSavedState;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A view represents a menu item.
 * <p>
 * <br><br>
 * Usage example:
 * <pre class="prettyprint">
 * &lt;com.briralix.chris.concordian.view.GridItemView
        android:id="@+id/gimvBooking"
        android:layout_height="match_parent"
        android:layout_width="match_parent"
        android:layout_weight="1"
        /&gt;
 * </pre>
 */
public class GridItemView extends BaseCustomViewGroup {
    /** The Constant TAG. */
    private static final String TAG = GridItemView.class.getSimpleName();

    /** Menu photo. */
    private ImageView imvPhoto;

    /** Title. */
    private TextView tvTitle;

    /** Badge view showing the number of events to users. */
    private TextView badge;

    /** Menu object **/
    private MenuObject mMenuInfo;

    /**
     * Root reference of the default Firebase Realtime Database, read by loadBadgeCountRegister.
     */
    private DatabaseReference mDatabase;

    /**
     * Instantiates a new grid menu item view.
     *
     * @param context            the context
     */
    public GridItemView(@NonNull Context context) {
        // This constructor has no AttributeSet, so it skips initWithAttrs.
        super(context);

        // Inflation must come before initInstances, which looks up the inflated child views by id.
        initInflate();
        initInstances();
    }

    public GridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initInflate();
        initInstances();
        initWithAttrs(attrs, 0, 0);
    }

    public GridItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initInflate();
        initInstances();
        initWithAttrs(attrs, defStyleAttr, 0);
    }

    public GridItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initInflate();
        initInstances();
        initWithAttrs(attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the superclass state is wrapped; this view saves nothing of its own.
        Parcelable superState = super.onSaveInstanceState();
        return new BundleSavedState(superState);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state coming from onSaveInstanceState above, which always returns
        // a BundleSavedState.
        BundleSavedState savedState = (BundleSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    /**
     * Inits the inflate.
     */
    private void initInflate() {
        // Inflates view_item_menu with this view as the root, so its children attach directly to
        // this group.
        inflate(getContext(), R.layout.view_item_menu, this);
    }

    /**
     * Inits the instances.
     */
    private void initInstances() {

        imvPhoto = (ImageView) findViewById(R.id.imvPhoto);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        badge = (TextView) findViewById(R.id.badge);

        // hide badge by default
        badge.setVisibility(INVISIBLE);
        // getInstance uses the default Firebase app, which must already be initialized or this
        // call throws.
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Inits the with attrs.
     *
     * @param attrs        the attrs
     * @param defStyle     the def style
     * @param defStyleRes the def style res
     */
    private void initWithAttrs(AttributeSet attrs, int defStyle, int defStyleRes) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to the width plus 34 px for the title. For example, a 200 px width
        // gives wSize 234, the children are measured at an exact height of 234, and the view
        // reports 200 by 234.
        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        wSize += 34; // height of title
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // wSize - 34 restores the original width, replacing whatever size super.onMeasure
        // recorded.
        setMeasuredDimension(wSize - 34, wSize);
    }

    /**
     * Sets the title.
     *
     * @param title
     *            the new title
     */
    public void setTitle(@NonNull String title) {
        tvTitle.setText(title);
    }

    /**
     * Display the number of events
     */
    protected void loadBadgeCount() {
        // With no current user nothing happens, and the badge keeps its current state.
        if (Concordian.getInstance().getCurrentUserObject() != null) {
//            show badge view
            String userId = Concordian.getInstance().getCurrentUserObject().getMenuUserId(mMenuInfo);
            // A missing key gives 0, which takes the hide branch below.
            int badgeCount = Concordian.getInstance().badgeObject.optInt(userId, 0);
            badge.setVisibility(VISIBLE);
            // The badge is made visible first and hidden again only when the count is 0 or less.
            // For example, 3 shows "3", 12 shows "9+", and 0 hides it.
            if (badgeCount > 0) {
                if (badgeCount > 9) {
                    badge.setText("9+");
                } else {
                    badge.setText(String.valueOf(badgeCount));
                }
            } else {
//                hide badge view
                badge.setVisibility(INVISIBLE);
            }
        }
    }
    /**
     * Splits the URL query on & and decodes each name and value as UTF-8, in first-seen order; a
     * repeated name keeps its last value. Each pair must contain =, because substring(0, idx) is
     * taken with no check. For example, semester=2&term=a gives {semester=2, term=a}.
     */
    public static Map<String, String> splitQuery(Uri url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        // A URL with no query part yields an empty map, which makes loadBadgeCountRegister return
        // at its semester check.
        if (query == null) {
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }
    /**
     * Uses the same lookup and "9+" cap as loadBadgeCount, reading badgeObject by this menu's user
     * id.
     */
    protected void loadBadgeCountNotification() {

        if (Concordian.getInstance().getCurrentUserObject() != null) {
            //            show badge view
            String userId = Concordian.getInstance().getCurrentUserObject().getMenuUserId(mMenuInfo);
            int badgeCount = Concordian.getInstance().badgeObject.optInt(userId, 0);
            badge.setVisibility(VISIBLE);
            if (badgeCount > 0) {
                if (badgeCount > 9) {
                    badge.setText("9+");
                } else {
                    badge.setText(String.valueOf(badgeCount));
                }
            } else {
//                hide badge view
                badge.setVisibility(INVISIBLE);
            }

        }
    }
    /**
     * Unlike the other loaders, this uses the plain user id and reads Firebase asynchronously, so
     * the badge changes later, inside the callback.
     */
    protected void loadBadgeCountRegister(){
        if (Concordian.getInstance().getCurrentUserObject() != null) {
            String userId = Concordian.getInstance().getCurrentUserObject().getUserId();
            // The menu URL's semester parameter selects the child node under register; without
            // one no badge is read.
            Uri myUri = Uri.parse(mMenuInfo.getJSONObject().optString("url"));
            try {
            Map<String, String> query_pairs = splitQuery(myUri);
                if (query_pairs.get("semester") == null) {
                    return;
                }
                // Reads notifications/<userId>/register/<semester> once. A single-value listener
                // detaches after its first result, so later database changes do not update the
                // badge. Firebase delivers the callback on the main thread, so touching the view
                // there is allowed.
                mDatabase.child("notifications").child(userId).child("register").child(query_pairs.get("semester")).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue gives null when the node is absent, and in that case the badge
                        // is left as it was.
                        Integer register_counter = dataSnapshot.getValue(Integer.class);
                        if (register_counter != null) {
                            // For example, a counter of 4 shows "4", 15 shows "9+", and 0 hides
                            // the badge.
                            if (register_counter > 0) {
                                if (register_counter > 9) {
                                    badge.setVisibility(VISIBLE);
                                    badge.setText("9+");
                                } else {
                                    badge.setVisibility(VISIBLE);
                                    badge.setText(register_counter + "");
                                }
                            } else {
                                badge.setVisibility(INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so decoding does not reach
                // this branch in practice.
                e.printStackTrace();
            }
        }
    }


    /**
     * Passing true loads the count, which may still hide the badge when it is zero. Passing false
     * uses GONE, so the badge gives up its layout space, unlike the INVISIBLE used for a zero
     * count.
     */
    public void showBadge(boolean visible) {
        if (visible) {
            loadBadgeCount();
        } else {
//        hide badge view
            badge.setVisibility(GONE);
        }
    }

    /**
     * Same switch as showBadge, but it loads the register counter from Firebase.
     */
    public void showBadgeRegister(boolean visible) {
        if (visible) {
            loadBadgeCountRegister();
        } else {
//        hide badge view
            badge.setVisibility(GONE);
        }
    }
    /**
     * Same switch as showBadge, but it loads through loadBadgeCountNotification.
     */
    public void showBadgeNotification(boolean visible) {
        if (visible) {
            loadBadgeCountNotification();
        } else {
//        hide badge view
            badge.setVisibility(GONE);
        }
    }

    /**
     * Sets the image.
     *
     * @param url
     *            the new image
     */
    public void setImage(@NonNull String url) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int heightPixels = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;

        // The decode width depends on the screen's aspect ratio. A 1080 x 1920 screen has a ratio
        // of about 1.78, above 1.5, so it gets (int)(1080 * 0.60 / 3) - 20 = 196 px. A 1200 x 1600
        // screen has a ratio of 1.33, so it gets (int)(1200 * 0.40 / 3) - 20 = 140 px.
        float ratio = (float) heightPixels / widthPixels;
        if (ratio <= 1.5) {
            int photoWidth = (int) (widthPixels * 0.40f / 3.0f) - 20;
            // A single override value requests a square of that many pixels, and centerCrop fills
            // the square by cropping the longer side.
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .override(photoWidth);
            // Glide is given the application's base context instead of this view, so the load is
            // not tied to an activity's lifecycle.
            Glide.with(Concordian.getInstance().app.getBaseContext())
                    .load(url)
                    .apply(requestOptions)
                    .into(imvPhoto);
        }else {
            int photoWidth = (int) (widthPixels * 0.60f / 3.0f) - 20;
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .override(photoWidth);
            Glide.with(Concordian.getInstance().app.getBaseContext())
                    .load(url)
                    .apply(requestOptions)
                    .into(imvPhoto);
        }
    }

    /**
     * Stores the menu that the badge loaders read; call this before any showBadge method.
     */
    public void setInfo(MenuObject menuInfo) {
        mMenuInfo = menuInfo;
    }
}
