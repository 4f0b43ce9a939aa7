/*
 * Edits one MenuObject in place. The title, link and colour fields are copied into it by keep,
 * while the icon picker and the grade checkboxes write into it at once. Saving checks the title
 * and colour, copies the fields and calls saveData. On success it reports to the host activity
 * through addedMenu for a create and through changedMenu otherwise.
 */
package com.briralix.chris.concordian;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.briralix.chris.concordian.entities.IconFile;
import com.briralix.chris.concordian.entities.Link;
import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.view.SelectLinkDialog;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/**
 * The form of a menu entry: title, link, icon, colour and the roles and grades that see it; saves
 * through updateMenu and tells its host. An empty title or a colour that cannot be read is
 * refused.
 */
public class NewMenuFragment extends Fragment {

    public static final int MODE_CREATE = 0;
    public static final int MODE_EDIT = 1;

    /**
     * Implemented by the host activity; save casts getActivity() to this type, so any other host
     * throws ClassCastException on a successful save.
     */
    public interface NewMenuCallback {
        void addedMenu(MenuObject menuObject);

        void changedMenu(MenuObject menuObject, int mode);
    }

    /**
     * Shared with the caller and changed directly; in edit mode from NewMenuActivity it is the
     * same object as Concordian.editingMenu, so unsaved icon or checkbox changes already show
     * there.
     */
    private MenuObject menu;
    private int mode;

    /**
     * menu and mode are kept in fields, not in the fragment arguments, so they are set only on
     * instances made here.
     */
    public static NewMenuFragment newInstance(MenuObject menu, int mode) {
        NewMenuFragment fragment = new NewMenuFragment();
        fragment.menu = menu;
        fragment.mode = mode;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_menu, container, false);
        final EditText title = view.findViewById(R.id.menuTitleEditText);
        final EditText url = view.findViewById(R.id.menuUrlEditText);
        title.setText(menu.getTitle());
        url.setText(menu.getUrl());
        // A chosen link only fills the URL field; it reaches the menu when keep runs.
        view.findViewById(R.id.selectLinkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectLinkDialog dialog = new SelectLinkDialog(getContext());
                dialog.setOnLinkClickedListener(new SelectLinkDialog.OnItemClick() {
                    @Override
                    public void clicked(Link link) {
                        url.setText(link.getUrl());
                    }
                });
                dialog.showDialog();
            }
        });
        final ImageView icon = view.findViewById(R.id.menuIconImageView);
        // Picasso rejects an empty path with IllegalArgumentException, so a menu without an icon
        // keeps the layout's image.
        if (menu.getIconUrl().length() > 0) {
            Picasso.with(getContext()).load(menu.getIconUrl()).into(icon);
        }
        final EditText color = view.findViewById(R.id.menuColorEditText);
        view.findViewById(R.id.selectIconButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keep(title, url, color); // the form is built again from the menu when the picker closes
                SelectIconFragment picker = SelectIconFragment.newInstance();
                picker.setInterface(new SelectIconFragment.OnFragmentInteractionListener() {
                    @Override
                    public void onIconSelected(IconFile file, String name) {
                        // The icon is stored with an address under the app's assets, built from
                        // the file's asset id, and drawn at once.
                        menu.setIcon(file.getIcon(), "file:///android_asset/" + file.getAssetId());
                        Picasso.with(getContext()).load(menu.getIconUrl()).into(icon);
                    }
                });
                // Put on the back stack, so back returns to this form, whose view is then built
                // again from menu.
                getFragmentManager().beginTransaction().replace(R.id.container, picker).addToBackStack(null).commit();
            }
        });
        color.setText(menu.getColor());
        LinearLayout flags = view.findViewById(R.id.menuFlagsLayout);
        // Adds one checkbox per key in CELL_KEYS, labelled by the entry at the same index in
        // CELL_TITLE, so that array must be at least as long.
        for (int i = 0; i < MenuObject.CELL_KEYS.length; i++) {
            CheckBox flag = new CheckBox(getContext());
            flag.setText(MenuObject.CELL_TITLE[i]);
            // A key absent from the menu's JSON reads as false and starts unchecked.
            flag.setChecked(menu.getJSONObject().optBoolean(MenuObject.CELL_KEYS[i]));
            final int index = i;
            flag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Each toggle is written into menu immediately, not on save.
                    menu.setGradeMenu(index, checked);
                }
            });
            flags.addView(flag);
        }
        Button save = view.findViewById(R.id.saveMenuButton);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (title.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getContext(), "Please enter a title", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Only tests the text: parseColor throws for text it cannot read, so "#37A8FB"
                    // passes while "37A8FB", which has no hash and is not a colour name, is
                    // refused.
                    Color.parseColor(color.getText().toString());
                } catch (IllegalArgumentException e) {
                    Toast.makeText(getContext(), "Please enter a colour such as #37A8FB", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Copies the checked fields into menu before saveData sends it.
                keep(title, url, color);
                save();
            }
        });
        return view;
    }

    private void keep(EditText title, EditText url, EditText color) {
        menu.setTitle(title.getText().toString());
        menu.setUrl(url.getText().toString());
        menu.setColor(color.getText().toString());
    }

    private void save() {
        menu.saveData(new Concordian.JSONObjectCallback() {
            @Override
            public void done(JSONObject object) {
                NewMenuCallback host = (NewMenuCallback) getActivity();
                if (mode == MODE_CREATE) {
                    host.addedMenu(menu);
                } else {
                    host.changedMenu(menu, mode);
                }
            }

            @Override
            public void error(String message) {
                // On failure the form stays open with its contents, so the user can try again.
                Concordian.showToastRed(getContext(), null, message);
            }
        });
    }
}
