/*
 * Splits a flat list of menu entries into ViewPager pages, each a GridView whose columns and rows
 * are sized from the screen's width and height in dp. The constructor works out columns, rows and
 * items per page from the display metrics. It also works out the side padding from the width left
 * over after the columns. instantiateItem then builds one GridView per page with a MenuAdapter
 * that copies that page's slice of the list. Each built page is kept by position in mHolderArray
 * so that destroyItem can remove the same view later. Cells are 115 by 142 dp, the same figures
 * the column and row calculations use.
 */
package com.briralix.chris.concordian;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class MenuPagerAdapter extends PagerAdapter{

    private final Random random = new Random();
    /**
     * Pages currently attached to the container, keyed by page position; filled in instantiateItem
     * and read in destroyItem.
     */
    private final SparseArray<GridView> mHolderArray = new SparseArray<>();
    private int mSize;
    private ViewPager viewPager;
    private List menuList;
    public MenuListener mMenuListener;
    private int itemPerPage;
    private int numberOfCol;
    private int numberOfRow;
    private int spaceX = 2;
    /**
     * Width in dp left over after placing the columns and their gaps; it is passed as the left and
     * right padding of every page grid.
     */
    private float offsetX = 0;

    public MenuPagerAdapter()
    {
        super();
        // Only mSize is set here; the list, the pager and the grid size stay unset, and only the
        // four-argument constructor prepares the adapter for paging.
        mSize = 5;
    }
    public MenuPagerAdapter(int size, List menuList, ViewPager viewPager, MenuListener listener)
    {
        super();
        mSize = size;
        this.viewPager = viewPager;
        this.menuList = menuList;
        this.mMenuListener = listener;
        // Columns and rows must be known before itemPerPage, which getCount and MenuAdapter use to
        // slice the list.
        numberOfCol = calculateCol();
        numberOfRow = calculateRow();
        itemPerPage = numberOfCol * numberOfRow;
        Log.d("MenuPagerAdapter", " getWidth = " + viewPager.getWidth() + " getHeight = " + viewPager.getHeight());
        Log.d("MenuPagerAdapter", "numberOfCol = " + numberOfCol
        + " numberOfRow = " + numberOfRow + " itemPerPage = " + itemPerPage);

        //calculate offset
        DisplayMetrics displayMetrics = Concordian.getInstance().app.getResources().getDisplayMetrics();

        float logicalWidth =  (displayMetrics.widthPixels / displayMetrics.density);

        float itemWidth = 115;

        // Example: a 360 dp wide screen gives 2 columns, so the offset is 360 - (2 * 115 + 1 * 2)
        // = 128.
        offsetX = logicalWidth - (numberOfCol * itemWidth + (numberOfCol - 1) * spaceX);

    }
    /**
     * Rounds up so a partial last page still counts; 13 entries at 6 per page gives 3 pages.
     */
    public int getCount() 
    {
        return (int) Math.ceil(menuList.size() * 1.0 / itemPerPage);
    }
    /**
     * Removes the view stored under this position rather than the passed object; both are the same
     * GridView that instantiateItem returned.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        View mHolder = mHolderArray.get(position);
        container.removeView(mHolder);
    }
    public int getItemPosition(Object obj) {
        // Reporting every page as gone makes ViewPager destroy and rebuild all pages after
        // notifyDataSetChanged, so the pages pick up a changed list.
        return POSITION_NONE;
    } 

    public Object instantiateItem(ViewGroup container, int position) 
    {
        // Each page gets its own grid and adapter, so a rebuilt page re-reads the list from
        // scratch.
        GridView menuGV = new GridView(container.getContext());
        MenuAdapter menuAdapter = new MenuAdapter(position);
        menuGV.setAdapter(menuAdapter);
        menuGV.setNumColumns(numberOfCol);
        menuGV.setPadding((int) offsetX, 229,(int) offsetX,0);

        container.addView(menuGV, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mHolderArray.put(position, menuGV);
        return menuGV;

    }

    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the GridView itself as the page key, so an identity check is the
        // match.
        return view == object;
    }
    /**
     * Adapter for one page's grid. It holds a copy of that page's slice of menuList taken at
     * construction, so later list changes reach it only when the page is rebuilt.
     */
    public class MenuAdapter extends BaseAdapter{

        int page;
        int maxItemPerPage;
        ArrayList menuListInPage;
        public MenuAdapter(int page)
        {
            this.page = page;
            this.menuListInPage = new ArrayList();
            // Copies indices from itemPerPage * page up to, but not including, itemPerPage * (page
            // + 1), stopping early at the end of the list; with 13 entries and 6 per page, page 2
            // gets only index 12.
            for (int i = itemPerPage * this.page ; i < menuList.size() && i < itemPerPage * (this.page + 1); i ++)
            {
                menuListInPage.add(menuList.get(i));
            }
            Log.d("MenuAdapter", "Create menu list in page = " + this.page + " amount = " + menuListInPage.size());
        }
        @Override
        public int getCount() {
            return menuListInPage.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View vi = view;

            // A recycled cell is reused as it is, but it is rebound below, so its tag, icon and
            // title never keep the previous entry's values.
            if (vi == null) {
                LayoutInflater inflater = (LayoutInflater) Concordian.getInstance().app.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.menu_item_view, null);
            }
            JSONObject jsonObject = (JSONObject) menuListInPage.get(i);
            // The tag carries the entry's JSON so that a click handler can read which menu item
            // the cell shows.
            vi.setTag(jsonObject);
            ImageView iconImageView = (ImageView) vi.findViewById(R.id.icon_imageview);

            // A missing or empty icon URL reaches Picasso as null, which it loads as no image.
            Picasso.with(Concordian.getInstance().app.getBaseContext()).load(jsonObject.optString("iconUrl").length() > 0 ? jsonObject.optString("iconUrl") : null).into(iconImageView);
            TextView labelTextView = (TextView)vi.findViewById(R.id.title_textview);
            labelTextView.setText(jsonObject.optString("title"));

            float itemWidth = 115;
            float itemHeight = 142;

            int widthSpec = 0;
            int heightSpec = 0;

            DisplayMetrics displayMetrics = Concordian.getInstance().app.getResources().getDisplayMetrics();

             // Converts the 115 by 142 dp cell to pixels; at density 2 that is 230 by 284.
             widthSpec = (int) (itemWidth * displayMetrics.density);
             heightSpec = (int) (itemHeight * displayMetrics.density);

            vi.setLayoutParams(new AbsListView.LayoutParams(widthSpec,heightSpec));
            return vi;
        }
    }
    public int calculateCol(){
        //Get number of col
        DisplayMetrics displayMetrics = Concordian.getInstance().app.getResources().getDisplayMetrics();
        // 26 dp of width are held back before fitting 115 dp columns; a 360 dp screen gives
        // floor(334 / 115) = 2.
        float logicalWidth =  (displayMetrics.widthPixels / displayMetrics.density) - 26;
        float itemWidth = 115;

        return  (int)Math.floor(logicalWidth / itemWidth);
    }
    /**
     * Rows fit into screen height in dp less 346 reserved; a 640 dp screen gives floor(294 / 142)
     * = 2. Short screens still get one row.
     */
    public int calculateRow(){
        //Get number of rows
        DisplayMetrics displayMetrics = Concordian.getInstance().app.getResources().getDisplayMetrics();
        float logicalHeight =  displayMetrics.heightPixels/displayMetrics.density;
        logicalHeight = logicalHeight - 346;

        float itemHeight = 142;

        return  Math.max(1, (int)Math.floor(logicalHeight / itemHeight));
    }
    public interface MenuListener
    {
        public void onSelectMenu(JSONObject menuObject);
    }
}
