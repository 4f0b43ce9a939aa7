/*
 * Lists one parent's menus as rows bound from a JSONArray of menu objects, and turns the row
 * events reported by ManageMenuItemViewHolder into menu edits. A tap opens NewMenuActivity in edit
 * mode, a long press opens a dialog that moves the row to a new 1-based order, and delete asks for
 * confirmation before removing the menu on the server. Reordering and deletion rewrite the rows'
 * order fields through MenuObject.saveData. Around these writes the ManageMenuListAdapterListener
 * is told to show or hide loading and to reload the list.
 */
package com.briralix.chris.concordian.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.Concordian;
import com.briralix.chris.concordian.NewMenuActivity;
import com.briralix.chris.concordian.R;
import com.briralix.chris.concordian.Utilities.DialogHelper;
import com.briralix.chris.concordian.entities.CustomMenuParam;
import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.view.ManageMenuItemViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageMenuListAdapter extends RecyclerView.Adapter<ManageMenuItemViewHolder> implements ManageMenuItemViewHolder.OnItemInteractiveListener {
    private static final String TAG = "ManageMenuListAdapter";

    private Context context;
    private Activity activity;
    private JSONArray list;
    private CustomMenuParam param;
    /**
     * Defaults to empty; onItemRowClicked adds a parentId extra only when this is non-empty.
     */
    private String parentId = "";
    ManageMenuListAdapterListener manageMenuListAdapterListener;

    public ManageMenuListAdapter(Context context, String parentId, JSONArray data, Activity activity, ManageMenuListAdapterListener manageMenuListAdapterListener) {
        this.context = context;
        this.list = data;
        this.parentId = parentId;
        this.param = new CustomMenuParam();
        this.activity = activity;
        this.manageMenuListAdapterListener = manageMenuListAdapterListener;
    }

    @Override
    public ManageMenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.list_manage_menu_layout, parent, false);
        return new ManageMenuItemViewHolder(convertView);
    }

    /**
     * The caller passes the array with the new menu appended, and only the last index is
     * announced; for example, growing from 3 to 4 menus notifies index 3.
     */
    public void updateInsertDataset(JSONArray data) {
        this.list = data;
        notifyItemInserted(list.length() - 1);
    }

    /**
     * The caller passes the array already without the menu, together with the menu's former
     * position.
     */
    public void updateRemovedDataset(JSONArray data, int pos) {
        this.list = data;
        notifyItemRemoved(pos);
    }

    public void updateDataset(JSONArray data) {
        this.list = data;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ManageMenuItemViewHolder holder, int position) {
        MenuObject menu = null;
        try {
            // A non-object entry aborts the bind with an unchecked exception instead of showing an
            // empty row.
            menu = new MenuObject(list.getJSONObject(position));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        holder.setMenuInfo(menu, position);
        // This is set on every bind because holders are recycled across positions.
        holder.onItemInteractiveListener(this);
    }


    @Override
    public int getItemCount() {
        return list.length();
    }

    @Override
    public void onDeleteClicked(int position, MenuObject menu) {
        // Cancel leaves the list untouched; only confirm reaches removeMenu.
        DialogHelper.getInstance(context).showConfirmDialog("Delete Menu", "Confirm to delete selected menu", new DialogHelper.ConfirmDialogListener() {
            @Override
            public void confirm() {
                removeMenu(position, menu);
            }

            @Override
            public void cancel() {

            }
        });
    }

    @Override
    public void onItemRowClicked(int position, MenuObject editingMenu) {
        param.setMode(CustomMenuParam.Mode.EDIT);
        // The menu being edited reaches NewMenuActivity through the Concordian singleton, while
        // the intent carries only its index, the edit mode and the parent ID.
        Concordian.getInstance().editingMenu = editingMenu;
        param.setMenuIndex(position);

        Intent i = new Intent(context, NewMenuActivity.class);
        i.putExtra("index", position);
        i.putExtra("mode", "edit");
        if (parentId.length() > 0) {
            i.putExtra("parentId", parentId);
        }
        context.startActivity(i);
    }

    @Override
    public void onItemRowLongClicked(int position, MenuObject menu) {
        showReorderDialog(position);
    }

    private void showReorderDialog(int position) {
        EditText orderEditText = new EditText(context);
        orderEditText.setTextColor(ContextCompat.getColor(context, R.color.black));
        orderEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.DialogTheme)
                .setTitle("Set order")
                .setMessage("")
                .setView(orderEditText)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String editTextValue = String.valueOf(orderEditText.getText());
                        // An empty field closes the dialog without making a change.
                        if (editTextValue.length() > 0) {
                            int order = Integer.parseInt(editTextValue);
                            // Valid orders run from 1 to the current number of menus and are
                            // checked before the row is taken out; with 4 menus, 0 or 5 shows the
                            // toast.
                            if (order > 0 && order <= list.length()) {
                                MenuObject menu = null;
                                try {
                                    menu = new MenuObject(list.getJSONObject(position));
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                list.remove(position);
                                try {
                                    // shift the following items so the menu is inserted, not overwritten
                                    for (int j = list.length(); j > order - 1; j--) {
                                        list.put(j, list.get(j - 1));
                                    }
                                    // Moving index 3 of [A,B,C,D] to order 1 first removes D,
                                    // leaving [A,B,C]. The loop then runs j over 3, 2 and 1,
                                    // giving [A,B,C,C], [A,B,B,C] and [A,A,B,C], and this put
                                    // yields [D,A,B,C]. Moving to the last order skips the loop
                                    // and simply appends.
                                    list.put(order - 1, menu.getJSONObject());
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }

                                // Only the in-memory array has changed so far; saveMenuOrder
                                // writes the new positions to the server.
                                saveMenuOrder();
                            } else {
                                Toast.makeText(context, "Order must be more than 0 and less than " + list.length(), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    /**
     * Writes order i + 1 into each row whose stored order differs and saves only those rows. Each
     * save shows loading and, on success or error, hides it and asks for a reload. Moving D to the
     * front of [A1,B2,C3,D4] therefore gives four saves and four reloads, and if nothing differs
     * nothing is saved. A row without an integer order field raises an unchecked exception.
     */
    private void saveMenuOrder() {
        for (int i = 0; i < list.length(); i++) {
            try {
                if (list.getJSONObject(i).getInt("order") != i + 1) {
                    manageMenuListAdapterListener.showLoading();
                    list.getJSONObject(i).put("order", i + 1);
                    MenuObject menu = new MenuObject(list.getJSONObject(i));
                    menu.saveData(new Concordian.JSONObjectCallback() {
                        @Override
                        public void done(JSONObject object) {
                            manageMenuListAdapterListener.hideLoading();
                            manageMenuListAdapterListener.shouldReloadData();
                        }

                        @Override
                        public void error(String errorMsg) {
                            Concordian.showToastRed(context, "Error", errorMsg);
                            manageMenuListAdapterListener.hideLoading();
                            manageMenuListAdapterListener.shouldReloadData();
                        }
                    });
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Takes the row out of the local array, starts the server delete and then notifies the list.
     * On success, every remaining row gets order i + 1 and is saved, with a toast for each failed
     * save. Loading is hidden and a reload requested as soon as these saves are issued, without
     * waiting on their callbacks.
     */
    private void removeMenu(int position, MenuObject menu) {
        manageMenuListAdapterListener.showLoading();
        list.remove(position);
        menu.deleteData(new Concordian.Callback() {
            @Override
            public void done() {
                for (int i = 0; i < list.length(); i++) {
                    MenuObject remaining = null;
                    try {
                        remaining = new MenuObject(list.getJSONObject(i));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    // Deleting B from menus ordered 1 to 4 renumbers A, C and D to 1, 2 and 3;
                    // every remaining row is saved, whether its order changed or not.
                    remaining.setOrder(i + 1);
                    remaining.saveData(new Concordian.JSONObjectCallback() {
                        @Override
                        public void done(JSONObject object) {

                        }

                        @Override
                        public void error(String errorMsg) {
                            Concordian.showToastRed(context, "Error", errorMsg);
                        }
                    });
                }
                manageMenuListAdapterListener.hideLoading();
                manageMenuListAdapterListener.shouldReloadData();

            }

            @Override
            public void error(String errorMsg) {
                // On a failed delete the list is reloaded from the server, which still has the row.
                Concordian.showToastRed(context, "Error", errorMsg);
                manageMenuListAdapterListener.hideLoading();
                manageMenuListAdapterListener.shouldReloadData();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Implemented by the adapter's owner. showLoading and hideLoading bracket the server writes,
     * and shouldReloadData asks the owner to fetch the menus again.
     */
    public interface ManageMenuListAdapterListener {
        void shouldReloadData();

        void showLoading();

        void hideLoading();
    }
}
