package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.reputation.OrspCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for rows that each show an icon, a label and a checkbox. It keeps the list it is given
 * rather than a copy, so later changes to that list show up after notifyDataSetChanged.
 */
public class IconCheckBoxListAdapter extends BaseAdapter {

    private final Context ctx;
    private final int checkBoxResId;
    private final List<? extends ListItem> items;

    /**
     * Default constructor that simply stores references to a few supporting object, for later use
     */
    public IconCheckBoxListAdapter(Context ctx, List<? extends ListItem> items, int checkBoxResId) {
        this.ctx = ctx;
        this.items = items;
        this.checkBoxResId = checkBoxResId;
    }

    /**
     * Simply return the count of items
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Return the item at the index that has been requested
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Return the position as the row id
     */
    @Override
    public long getItemId(int position) {
        // The row id is only the position, so ids are not stable when the list is reordered.
        return position;
    }

    static class WebCategoryListItem extends ListItem {
        final OrspCommon.OrspCategory category;
        final ArrayList<OrspCommon.OrspCategory> categories;

        public WebCategoryListItem(OrspCommon.OrspCategory category,
                String text, Drawable icon, OrspCommon.OrspCategory... categories) {
            super(icon, text);
            this.category = category;

            // The varargs are copied into a new list; passing no extra categories leaves it empty.
            this.categories = new ArrayList<>();
            Collections.addAll(this.categories, categories);
        }
    }

    static class AppControlListItem extends ListItem {
        final String packageName;
        final String activityName;

        public AppControlListItem(String packageName, String activityName,
                Drawable icon, String text) {
            super(icon, text);
            this.packageName = packageName;
            this.activityName = activityName;
        }
    }

    /**
     * Items sort by text, ignoring case, with Locale.US so the order does not change with the
     * device language. A non-ListItem compares as equal (0), and a null text on either side
     * throws.
     */
    public static class ListItem implements Comparable<Object> {
        Drawable icon;
        String text;
        boolean checked = false;
        boolean disabled; // Skip enabling this item

        public ListItem(Drawable icon, String text) {
            this.icon = icon;
            this.text = text;
            checked = false;
            disabled = false;
        }

        @Override
        public int compareTo(Object ocompare) {
            if ((ocompare instanceof ListItem)) {
                ListItem o = (ListItem)ocompare;
                return this.text.toLowerCase(Locale.US)
                        .compareTo(o.text.toLowerCase(Locale.US));
            } else {
                return 0;
            }
        }
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        final ViewHolder holder;
        // Inflate only when there is no view to recycle; the holder rides in the tag so later
        // binds skip the findViewById lookups.
        if (view == null) {
            view = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_cb_icon_list_item, parent, false);

            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Every field is set on each bind, because a recycled view still carries the previous
        // row's icon, text and check state.
        final ListItem listItem = items.get(pos);

        // Setup the icon
        holder.icon.setImageDrawable(listItem.icon);

        // Setup the text
        holder.label.setText(listItem.text);

        // Setup the checkbox drawable
        holder.checkBox.setButtonDrawable(checkBoxResId);

        // Enable the checkbox unless the item is disabled
        holder.checkBox.setEnabled(listItem.disabled == false);
        holder.checkBox.setChecked(listItem.checked);

        // Lastly return the inflated (or previously set up view)
        return view;
    }

    class ViewHolder {
        ImageView icon;
        TextView label;
        CheckBox checkBox;

        ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            label = (TextView) view.findViewById(R.id.label);
            // The layout must contain all three ids, or a field stays null and getView throws.
            checkBox = (CheckBox) view.findViewById(R.id.countryListCheckbox);
        }
    }
}
