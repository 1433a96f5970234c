/*
 * Shows a list of option names for a dialog, each beside an icon. ArrayAdapter holds the names,
 * and the icons are matched to them by position.
 */
package com.elberio.photoslide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberio.picextractor.R;

import java.util.List;

/**
 * Rows of an options dialog: each name with the icon at the same index of icons.
 */
public class AudioOptionAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    private List<Integer> icons;

    public AudioOptionAdapter(Context context, List<String> names, List<Integer> icons) {
        super(context, R.layout.item_option, names);
        inflater = LayoutInflater.from(context);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates item_option only otherwise.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_option, parent, false);
        }
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        // icons must be at least as long as names; a shorter list throws IndexOutOfBoundsException
        // for the later rows.
        imgIcon.setImageResource(icons.get(position));
        txtName.setText(getItem(position));
        return view;
    }
}
