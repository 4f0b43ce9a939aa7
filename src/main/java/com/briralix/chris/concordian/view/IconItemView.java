package com.briralix.chris.concordian.view;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.R;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * This class is used for holding an image view that displays an icon file.
 *
 * @see RecyclerView.ViewHolder
 *
 */
public class IconItemView extends RecyclerView.ViewHolder {

    /**
     * The image view has been displayed.
     */
    public ImageView imageIcon;

    /**
     * The view was bound to this item view instance. It will be used for getting device's context.
     */
    private View view;

    /**
     * The icon file.
     */
    private File file;

    /**
     * Initiates a new IconItemView instance with a view already inflated. The image view will
     * given based on view's content view.
     * @param v The view is already inflated
     */
    public IconItemView(View v) {
        // v must contain an ImageView with id icon.
        super(v);
        view = v;
        imageIcon = (ImageView) v.findViewById(R.id.icon);
    }

    /**
     * Set the image icon to this view
     * @param file File
     */
    public void setIcon(File file) {
        // The file is kept so that getFile() can return the icon currently shown.
        this.file = file;
        // Picasso.with is the older Picasso entry point; the load runs asynchronously into
        // imageIcon.
        Picasso.with(view.getContext()).load(file).into(imageIcon);

    }

    public File getFile() {
        return file;
    }
}
