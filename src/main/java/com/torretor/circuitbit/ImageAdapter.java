/*
 * Binds a list of ImageItem to grid cells: each cell shows the item's title, and Glide loads the
 * item's image URL into the cell's image, with a placeholder while loading and an error drawable
 * on failure. Cells are reused through convertView, so every call of getView sets both the title
 * and the image anew.
 */
package com.torretor.circuitbit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Grid tiles of ImageViewActivity: the image over its title. It shows the list it is given, so
 * changes to that list appear after notifyDataSetChanged.
 */
public class ImageAdapter extends BaseAdapter {
    private final Context context;
    private final List<ImageItem> items;

    public ImageAdapter(Context context, List<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the row's place in the list rather than
        // the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The false argument lets the parent's layout params apply without attaching the view,
            // since AdapterView adds the returned view itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.image_grid_item, parent, false);
        }
        ImageItem item = items.get(position);
        ImageView imageView = convertView.findViewById(R.id.grid_image);
        ((TextView) convertView.findViewById(R.id.grid_title)).setText(item.getTitle());

        Glide.with(context)
                .load(item.getImageUrl())
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.error)
                .into(imageView);
        return convertView;
    }
}
