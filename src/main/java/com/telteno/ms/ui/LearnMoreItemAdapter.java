/*
 * Feeds a list of up to four "learn more" entries, each with a title, a body and an id that
 * getItem returns. loadItems fills all three lists at construction and on every
 * notifyDataSetChanged, so they keep equal length and stay aligned by position. For each slot,
 * configured links found for the current locale replace the bundled string arrays. Slots that the
 * configuration marks as having no links are left out.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.List;

import app.core.LearnMoreConfig;
import app.core.LearnMoreLinks;

public class LearnMoreItemAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String[] titles;
    private final String[] bodies;
    private final String[] ids;
    private final List<String> titleList;
    private final List<String> bodyList;
    private final List<String> idList;
    private final int padding;

    public LearnMoreItemAdapter(Activity ctx) {
        this.inflater = ctx.getLayoutInflater();
        // The three arrays are read with the same index, so their entries must line up; only the
        // length of titles is checked.
        this.titles = ctx.getResources().getStringArray(R.array.learnmore_link_titles);
        this.bodies = ctx.getResources().getStringArray(R.array.learnmore_link_labels);
        this.ids = ctx.getResources().getStringArray(R.array.learnmore_link_urls);
        this.titleList = new ArrayList<>();
        this.bodyList = new ArrayList<>();
        this.idList = new ArrayList<>();
        // getDimension returns pixels as a float; the cast drops the fraction.
        this.padding = (int) ctx.getResources().getDimension(R.dimen.padding);

        loadItems();
    }

    @Override
    public int getCount() {
        return titleList.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is the id or url, not the title shown in the row.
        return idList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Viewholder holder;
        if(view == null) {
            view = inflater.inflate(R.layout.layout_learnmore_list_item, parent, false);
            holder = new Viewholder(view);
            view.setTag(holder);
        } else {
            holder = (Viewholder) view.getTag(
            );
        }

        holder.titleView.setText(titleList.get(position));
        holder.bodyView.setText(bodyList.get(position));
        int horPadding = 0;

        // Rows get no horizontal padding and the dimen value above and below.
        view.setPadding(horPadding, padding, horPadding, padding);

        return view;
    }

    /**
     * Refresh content of {@code titleList}, {@code bodyList} and {@code idList}.
     */
    @Override
    public void notifyDataSetChanged() {
        // Each notification first rebuilds the three lists from the current link configuration.
        loadItems();
        super.notifyDataSetChanged();
    }

    /**
     * Example: if slot 0 has no links it is skipped; slot 1 with configured links takes title,
     * hint and url from findLink; slot 2 with neither takes titles[2]. Skipped slots shift later
     * entries up, so slot 1 shows at position 0.
     */
    private void loadItems() {
        String locale = LearnMoreConfig.getLocaleTag(MobileSecurityApplication.getAppContext());
        MobileSecurityApplication.getAppContext();
        LearnMoreLinks linksConfig = new LearnMoreLinks();
        // Clearing first keeps repeated notifications from adding duplicate rows.
        titleList.clear();
        bodyList.clear();
        idList.clear();
        for (int i = 0; i < 4; i++) {
            if (! linksConfig.hasNoLinks(i)) {
                if (linksConfig.hasLinks(i)) {
                    // Configured links take the place of the bundled ones
                    String title = null;
                    // Each field is looked up on its own. A null link list or no match for the
                    // locale still adds null, so the three lists stay aligned.
                    if (linksConfig.links != null) {
                        LearnMoreLinks.LinkGroup.Link link = linksConfig.findLink(i, locale);
                        if (link != null) {
                            title = link.title;
                        }
                    }
                    titleList.add(title);
                    String hint = null;
                    if (linksConfig.links != null) {
                        LearnMoreLinks.LinkGroup.Link link = linksConfig.findLink(i, locale);
                        if (link != null) {
                            hint = link.hint;
                        }
                    }
                    bodyList.add(hint);
                    String url = null;
                    if (linksConfig.links != null) {
                        LearnMoreLinks.LinkGroup.Link link = linksConfig.findLink(i, locale);
                        if (link != null) {
                            url = link.url;
                        }
                    }
                    idList.add(url);
                }
                else if (i < titles.length) {
                    // A slot past the end of the bundled arrays with no configured link is
                    // dropped.
                    titleList.add(titles[i]);
                    bodyList.add(bodies[i]);
                    idList.add(ids[i]);
                }
            }
        }
    }

    final class Viewholder {
        TextView titleView;
        TextView bodyView;

        Viewholder(View row) {
            titleView = (TextView) row.findViewById(R.id.textview_title);
            bodyView = (TextView) row.findViewById(R.id.textview_body);
        }
    }
}
