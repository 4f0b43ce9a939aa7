/*
 * Describes an icon asset by file name, asset id and color. The first time the icon is requested,
 * it is turned into a local File through Concordian.getFileFromAsset, and that File is reused on
 * later calls.
 */
package com.briralix.chris.concordian.entities;

import android.content.Context;

import com.briralix.chris.concordian.Concordian;

import java.io.File;

public class IconFile{
    private Context context;
    private File icon;
    private String assetId;
    private String fileName;
    private String iconColor;

    /**
     * With this constructor, fileName, assetId and iconColor stay null until their setters are
     * called.
     */
    public IconFile(Context context){
        this.context = context;
    }
    public IconFile(Context context, String fileName, String assetId, String iconColor) {
        this.assetId = assetId;
        this.fileName = fileName;
        this.iconColor = iconColor;
        this.context = context;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public File getIcon() {
        // The lookup runs only while icon is null. If getFileFromAsset returns null, the lookup is
        // tried again on the next call. setIcon can preset the cached File or clear it.
        if(icon == null){
            icon = Concordian.getFileFromAsset(context, this);
        }
        return icon;
    }

    public void setIcon(File icon) {
        this.icon = icon;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
