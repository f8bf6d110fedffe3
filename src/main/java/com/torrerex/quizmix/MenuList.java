/*
 * Turns two parallel arrays into drawer rows: labels[i] gives the text of row i and images[i] its
 * drawable resource, where NO_IMAGE hides the icon. Each call inflates a fresh row and applies the
 * regular typeface to its label.
 */
package com.torrerex.quizmix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The menu's rows: a label with its icon, or with no icon where the image is NO_IMAGE.
 */
public class MenuList extends ArrayAdapter<String> {

    /**
     * Resource id 0 is never a valid drawable, so it can mark a row with no icon.
     */
    public static final int NO_IMAGE = 0;

    private final Activity context;
    private final String[] labels;
    private final Integer[] images;

    public MenuList(Activity context, String[] labels, Integer[] images) {
        // Only labels go to the superclass, so the row count is labels.length; images must be at
        // least that long.
        super(context, R.layout.menu_row, labels);
        this.context = context;
        this.labels = labels;
        this.images = images;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = context.getLayoutInflater().inflate(R.layout.menu_row, parent, false);
        TextView txtLabel = (TextView) row.findViewById(R.id.txtMenuLabel);
        ImageView imgIcon = (ImageView) row.findViewById(R.id.imgMenuIcon);

        txtLabel.setText(labels[position]);
        if (images[position] == NO_IMAGE) {
            // INVISIBLE rather than GONE keeps the icon's space, so the label lines up with rows
            // that have icons.
            imgIcon.setVisibility(View.INVISIBLE);
        } else {
            imgIcon.setImageResource(images[position]);
        }
        new Utils(context).SetRegularTypeface(new TextView[]{txtLabel});
        return row;
    }
}
