/*
 * ListView adapter that shows GalleryItem rows, each with a Glide-loaded thumbnail and a title.
 * Row views are reused through a view holder kept in each view's tag.
 */
package com.zalmevo.tbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.model.GalleryItem;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends ArrayAdapter<GalleryItem> {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<GalleryItem> photos;

    public PhotoListAdapter(Context context, int textViewResourceId, List<GalleryItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // The cast throws ClassCastException for any List that is not an ArrayList.
        photos = (ArrayList<GalleryItem>) objects;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return photos.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PhotoListAdapter.PhotoViewHolder holder = null;
        View v = convertView;

        // A null convertView means there is no recycled row. A new row is inflated and its holder
        // attached as the tag; otherwise the holder is read back from the recycled row's tag.
        if (v == null) {
            v = inflater.inflate(R.layout.view_photo_list, null);

            holder = new PhotoListAdapter.PhotoViewHolder();
            holder.thumbnailView = v.findViewById(R.id.image_photo_thumbnail);
            holder.titleView = v.findViewById(R.id.text_photo_title);

            v.setTag(holder);
        } else {
            holder = (PhotoViewHolder) v.getTag();
        }

        GalleryItem item = photos.get(position);

        // The default image shows while loading and when the load fails. Loading into a recycled
        // ImageView replaces Glide's earlier request for that view.
        Glide.with(context)
                .load(item.getThumnailUrl())
                .placeholder(R.drawable.img_photodefault)
                .error(R.drawable.img_photodefault)
                .into(holder.thumbnailView);

        holder.titleView.setText(item.getTitle());

        return v;
    }

    class PhotoViewHolder {
        ImageView thumbnailView;
        TextView titleView;

    }

}
