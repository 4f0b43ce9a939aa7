package com.briralix.chris.concordian.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.view.custom_component.ActiveAbleTextView;
import com.briralix.chris.concordian.view.custom_component.ActiveViewConfig;
import com.bumptech.glide.Glide;

/**
 * ViewHoder class for RecyclerView. This class will play role handles UI for an menu's item.
 *
 * @see MenuObject
 */
public class ManageMenuItemViewHolder extends RecyclerView.ViewHolder {
    /** Menu object which contains all information of this UI component **/
    private MenuObject mMenu;

    /** Listener of all user interactions with discrete item **/
    private OnItemInteractiveListener mItemInteractiveListener;

    /** TextView view menu title **/
    private TextView textView;
    /** TextView view menu status **/
    private TextView statusTextView;

    private ImageView delIcon;
    private ImageView menuIcon;

    private ActiveAbleTextView mParentText;
    private ActiveAbleTextView mStaffText;
    private ActiveAbleTextView mStudentText;

    /**
     * Initiate view holder instance
     * @param itemView view containing all UI components
     */
    public ManageMenuItemViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.menu_title);
        statusTextView = itemView.findViewById(R.id.grade_status);
        delIcon = itemView.findViewById(R.id.del_icon);
        menuIcon = itemView.findViewById(R.id.menu_icon);

        mParentText = (ActiveAbleTextView) itemView.findViewById(R.id.activeTextView_parentText);
        mStaffText = (ActiveAbleTextView) itemView.findViewById(R.id.activeTextView_staffText);
        mStudentText = (ActiveAbleTextView) itemView.findViewById(R.id.activeTextView_studentText);
        // setup active view
        setupActiveView();

        // The listeners read mMenu and the listener field when clicked, so they pick up later
        // rebinds.
        setOnDeleteClickListener();
        setOnItemClickListener();
        setOnLongClickListener();
    }

    private void setupActiveView() {
        ActiveViewConfig activeViewConfig = new ActiveViewConfig();
        activeViewConfig.setActiveColor(ContextCompat.getColor(itemView.getContext(), R.color.active_bg));
        activeViewConfig.setInactiveColor(ContextCompat.getColor(itemView.getContext(), R.color.inactive_bg));

        mParentText.setActiveViewConfig(activeViewConfig);
        mStaffText.setActiveViewConfig(activeViewConfig);
        mStudentText.setActiveViewConfig(activeViewConfig);
    }

    /**
     * Set menu object to display.
     * @param menu
     */
    public void setMenuInfo(MenuObject menu, int position) {
        mMenu = menu;

        // For example, position 0 is shown as "#1 Title".
        position++; // = position + 1

        // With a null icon URL or title, the previous values stay on a recycled holder.
        if (menu.getIconUrl() != null) {
            Glide.with(itemView.getContext())
                    .load(menu.getIconUrl())
                    .into(menuIcon);
        }

        if (menu.getTitle() != null) {

            textView.setText("#" + position + " " + menu.getTitle());
        }

        mParentText.setIsActiveView(menu.getIsParentMenu());
        mStaffText.setIsActiveView(menu.getIsStaffMenu());
        mStudentText.setIsActiveView(menu.getIsStudentMenu());

        String displayText = "";
        // CELL_SHORT is indexed alongside CELL_KEYS, so it needs at least as many entries.
        for (int i = 0; i < MenuObject.CELL_KEYS.length; i++) {
            boolean haveAccess = menu.getGradeMenu(i);
            if (haveAccess) {
                // Adds a separator before every label except the first, for example "A, C"; with
                // no access the text is empty.
                if (displayText.length() > 0) {
                    displayText += ", ";
                }
                displayText += MenuObject.CELL_SHORT[i];
            }
        }
         statusTextView.setText(displayText);
    }

    /**
     * Add listener for this view holder.
     * @param listener The listener be used for notifying the item has been interacted
     */
    public void onItemInteractiveListener(OnItemInteractiveListener listener) {
        mItemInteractiveListener = listener;
    }

    /**
     * Attach OnClickListener event for delIcon view.
     */
    private void setOnDeleteClickListener() {
        delIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemInteractiveListener != null) {
                    // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the adapter
                    // is updating.
                    mItemInteractiveListener.onDeleteClicked(getAdapterPosition(), mMenu);
                }
            }
        });
    }

    /**
     * Attach OnClickListener event for view view holder.
     */
    private void setOnItemClickListener() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemInteractiveListener != null) {
                    mItemInteractiveListener.onItemRowClicked(getAdapterPosition(), mMenu);
                }
            }
        });
    }

    /**
     * Attach setOnLongClickListener event for view view holder.
     */
    private void setOnLongClickListener() {
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mItemInteractiveListener != null) {
                    mItemInteractiveListener.onItemRowLongClicked(getAdapterPosition(), mMenu);
                }

                // Returning true consumes the long press, so a normal click does not fire after
                // it.
                return true;
            }
        });
    }

    /**
     * Expose listener method for any instances want to user interacts with discrete item.
     */
    public interface OnItemInteractiveListener {
        /**
         * Return the index of menu item has been clicked and menu object.
         *
         * @param position Index of item
         * @param menu     Menu object
         */
        void onItemRowClicked(int position, MenuObject menu);

        /**
         * Return the index of menu item has been long clicked and menu object.
         *
         * @param position Index of item
         * @param menu     Menu object
         */
        void onItemRowLongClicked(int position, MenuObject menu);

        void onDeleteClicked(int position, MenuObject menu);
    }
}
