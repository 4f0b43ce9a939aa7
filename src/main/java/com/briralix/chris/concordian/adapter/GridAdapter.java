/*
 * Feeds a grid from a list of menu JSONObjects given through setMenuList. getView builds a fresh
 * GridItemView for each position, filling in the title, the icon and a badge chosen by the host of
 * the entry's url field. getItem and getItemId always return null and 0.
 */
package com.briralix.chris.concordian.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.briralix.chris.concordian.entities.MenuObject;
import com.briralix.chris.concordian.view.GridItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GridAdapter extends BaseAdapter {
	private List<JSONObject> menuList;
	private Context mContext;

	public GridAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * setMenuList must run before the grid asks for a count, because menuList starts null.
	 */
	public int getCount() {
		return menuList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new GridItemView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject item = menuList.get(position);
		MenuObject menu = new MenuObject(item);
		GridItemView gridItem = new GridItemView(mContext);

		if (item == null) {
			return gridItem;
		}

		String img = item.optString("iconUrl");
		Uri u = Uri.parse(item.optString("url"));

		gridItem.setInfo(menu);
        gridItem.setTitle(item.optString("title"));

		// Hosts update, asaRegister and notification each turn on their own badge, while any other
		// host, or a url with no host, clears the plain badge. convertView is never reused, so no
		// badge state carries over between positions.
		if (u != null && u.getHost() != null) {
			if (u.getHost().equals("update")) {
				gridItem.showBadge(true);
			} else if (u.getHost().equals("asaRegister")) {
				gridItem.showBadgeRegister(true);
			} else if (u.getHost().equals("notification")) {
				gridItem.showBadgeNotification(true);
			} else {
				gridItem.showBadge(false);
			}
		} else {
			gridItem.showBadge(false);
		}

		// optString gives an empty string for a missing key, so entries without iconUrl get no
		// setImage call.
		if (img != null && img.length() > 0) {
			gridItem.setImage(item.optString("iconUrl"));
		}

		return gridItem;
	}

	public void setMenuList(ArrayList<JSONObject> menuList) {
		this.menuList = menuList;
	}
}
