/*
 * Shows infected-file entries in a list, one row for each InfectedFile added to this ArrayAdapter.
 * Each row gets an icon, a display name and a detail hint picked by the entry's category. The
 * display name is worked out once and cached in the entry's note field, so later binds reuse it.
 * Resources and system services come from the application context, not the constructor's context.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;

class InfectionListAdapter extends ArrayAdapter<InfectedFile> {
    private final LayoutInflater inflater;

    InfectionListAdapter(final Context context) {
        // A resource id of 0 is enough here because getView inflates its own row layout.
        super(context, 0);
        inflater = (LayoutInflater) MobileSecurityApplication.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // A recycled view is reused only if its id equals infection_list; any other view gets a
        // newly inflated row and a new holder.
        if (convertView != null && convertView.getId() == R.id.infection_list) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.threat_list_item, parent, false);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.view_status);
            holder.nameView = (TextView) convertView.findViewById(R.id.infection_name);
            holder.detailView = (TextView) convertView.findViewById(R.id.infection_detail);
            convertView.setTag(holder);
        }

        // A null entry leaves the row's views as they were and the row is still returned.
        final InfectedFile infection = getItem(position);
        if (infection != null) {
            // Category 2 gets its own icon, detail text and colour
            int iconResId = R.drawable.quarantine;
            int detailResId = R.string.tap_to_list_quarantined;
            int textColorResId = R.color.text_warning;
            if (infection.category == 2) {
                iconResId = R.drawable.donate_threat;
                detailResId = R.string.tap_to_learn_about_donate;
                textColorResId = R.color.text;
            }

            final Resources resources = MobileSecurityApplication.getAppContext().getResources();
            holder.iconView.setImageDrawable(resources.getDrawable(iconResId));

            // The name is resolved only while note is unset. Archive entries first try the
            // installed package's label, using path as the package name. A missing package or an
            // empty label falls back to the last path segment of name, for example
            // "/sdcard/x/app.apk" gives "app.apk".
            if (infection.note == null) {
                if (infection.inArchive) {
                    final PackageManager pm = MobileSecurityApplication.getAppContext().getPackageManager();
                    try {
                        infection.note = pm.getPackageInfo(infection.path, 0)
                                .applicationInfo.loadLabel(pm).toString();
                    } catch (final PackageManager.NameNotFoundException ignored) {
                    }
                }
                if (infection.note == null || infection.note.length() == 0) {
                    infection.note = new File(infection.name).getName();
                }
            }
            holder.nameView.setText(infection.note);
            holder.nameView.setTextColor(resources.getColor(textColorResId));
            holder.detailView.setText(resources.getString(detailResId));
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView detailView;
    }
}
