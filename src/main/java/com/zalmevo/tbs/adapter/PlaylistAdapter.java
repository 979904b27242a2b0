/*
 * ListView adapter that lists SongItem titles. Tapping a row sends the song's URL in an
 * ACTION_VIEW intent, so the system chooses an app to open it. Rows reuse their views through a
 * holder kept in the view tag.
 */
package com.zalmevo.tbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.model.SongItem;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends ArrayAdapter<SongItem> {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<SongItem> playlists;

    public PlaylistAdapter(Context context, int textViewResourceId, List<SongItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // The cast throws ClassCastException for any List that is not an ArrayList.
        playlists = (ArrayList<SongItem>) objects;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return playlists.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlaylistViewHolder holder = null;
        View v = convertView;

        // Inflates and tags a holder only when no recycled row was given; recycled rows reuse
        // their tagged holder.
        if (v == null) {
            v = inflater.inflate(R.layout.view_playlist, null);

            holder = new PlaylistViewHolder();
            holder.titleView = v.findViewById(R.id.text_playlist_title);

            v.setTag(holder);
        } else {
            holder = (PlaylistViewHolder) v.getTag();
        }

        SongItem item = playlists.get(position);
        holder.titleView.setText(item.getTitle());
        // The click listener is set again on each bind, so a recycled row opens the song now at
        // its position, not the song it first showed.
        v.setOnClickListener(view -> openSong(item, view));
        return v;
    }

    private void openSong(SongItem songItem, View view) {
        String songUrl = songItem.getSongUrl();
        // Rows with a null or empty URL do nothing when tapped.
        if (TextUtils.isEmpty(songUrl)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(songUrl));
        getContext().startActivity(intent);
    }

    class PlaylistViewHolder {
        TextView titleView;
    }
}
