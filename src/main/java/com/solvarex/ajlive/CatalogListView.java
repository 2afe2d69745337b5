/*
 * Maps catalog item operations onto a ListView backed by an ArrayAdapter of Items: reset, insert
 * and remove edit the adapter, and the adapter rebuilds rows on demand. Each row view carries its
 * Item as its tag, set again whenever the row is bound, so rows can be mapped back to items. The
 * list's selection, click and long-click callbacks are passed on to the base class's
 * onSelectionChanged, onItemActivated and updateContextmenuListener.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * List-style implementation of {@link CatalogViewBase}. This is basically a thin-wrapper around
 * {@link android.widget.ListView}, with the extra support for hiding the vertical scroll bar
 * while the list is not scrolling.
 */
class CatalogListView extends CatalogViewBase implements
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener {

    private class Items extends ArrayAdapter<Item> {
        Items(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater layout = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layout.inflate(R.layout.catalog_list_view_item, null);
                View title = view.findViewWithTag("catalog_view_item_title");
                if (title != null) {
                    Typeface font = getAppli().getArabicFont();
                    if (font != null) {
                        ((TextView)title).setTypeface(font);
                    }
                }
            }
            Item item = getItem(position);
            // The tag is reset on every bind because a recycled row may still carry the Item of
            // another position.
            view.setTag(item);
            item.fillView(view);
            return view;
        }
    }

    private Items items = null;

    CatalogListView(Activity activity, Ad.BannerHandler bannerAdHandler, StatusView statusView) {
        super(activity, R.layout.catalog_list_view_item, bannerAdHandler, statusView);
        items = new Items(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final ListView listView = (ListView)inflater.inflate(R.layout.catalog_list_view, null);
        listView.setAdapter(items);
        listView.setOnItemClickListener(this);
        listView.setOnItemSelectedListener(this);
        listView.setOnItemLongClickListener(this);
        setContentView(listView);
        // Call ListView.setScrollbarFadingEnabled() through reflection; where it is not available,
        // show the scrollbar only while scrolling.
        try {
            Method method = listView.getClass().getMethod("setScrollbarFadingEnabled", boolean.class);
            method.invoke(listView, new Boolean(true));
        } catch (Exception e) {
            // Fallback: the scrollbar is hidden at rest and shown in any non-idle scroll state.
            listView.setVerticalScrollBarEnabled(false);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    boolean state = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                    listView.setVerticalScrollBarEnabled(state);
                }
            });
        }
    }

    @Override
    protected int getItemCount() {
        return items.getCount();
    }

    @Override
    protected Item getItem(int index) {
        return items.getItem(index);
    }

    @Override
    protected Item getItem(View itemView) {
        return (Item)itemView.getTag();
    }

    @Override
    protected int getItemIndex(Item item) {
        return items.getPosition(item);
    }

    @Override
    protected View getItemView(Item item) {
        return findViewWithTag(item);
    }

    @Override
    protected void doReset() {
        items.clear();
    }

    @Override
    protected int doInsert(Item item, int index) {
        items.insert(item, index);
        return items.getCount();
    }

    @Override
    protected int doRemove(int index) {
        // The Item is fetched before removal so its row, if one exists, can be found and its tag
        // cleared.
        final Item item = items.getItem(index);
        items.remove(item);
        View view = getItemView(item);
        if (view != null) {
            view.setTag(null);
        }
        return items.getCount();
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        onSelectionChanged(position);
        updateContextmenuListener(contentView, view);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        onSelectionChanged(-1);
        updateContextmenuListener(contentView, null);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemActivated(position);
    }

    /**
     * Returns false so the long click is not consumed and the list's default long-press handling
     * still runs.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        updateContextmenuListener(contentView, view);
        return false;
    }

}
