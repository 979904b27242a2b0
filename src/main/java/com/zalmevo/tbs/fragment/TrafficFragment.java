/*
 * Shows traffic information in two parts. A spinner of traffic items loads the selected entry's
 * background image into a zoomable PhotoView, and a list below shows accident messages. Both
 * requests start in onAttach, before any view exists, and their RemoteRepository callbacks use
 * views set in onCreateView, so the replies are expected after the view is created. Selecting a
 * spinner entry loads its image through Glide, with a progress bar that is hidden whether the load
 * succeeds or fails.
 */
package com.zalmevo.tbs.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.adapter.DropDownAdapter;
import com.zalmevo.tbs.permission.TrafficAccident;
import com.zalmevo.tbs.permission.TrafficItem;
import com.zalmevo.tbs.network2.RemoteRepository;
import com.zalmevo.tbs.util.ListUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

public class TrafficFragment extends BaseFragment {
    /**
     * Shows each accident entry as one text line built from its toString.
     */
    class TrafficInfoAdapter extends RecyclerView.Adapter<TrafficInfoAdapter.TrafficMsgHolder> {
        class TrafficMsgHolder extends RecyclerView.ViewHolder {
            TextView label;

            TrafficMsgHolder(View v) {
                super(v);
                label = v.findViewById(R.id.tv_traffic_msg);
            }
        }

        /**
         * Final and changed in place: the fragment appends to it directly and then notifies the
         * adapter.
         */
        final List<TrafficAccident> items = new ArrayList<>();

        TrafficInfoAdapter() {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public TrafficMsgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrafficMsgHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_traffic_info, parent, false));
        }

        @Override
        public void onBindViewHolder(TrafficMsgHolder holder, int position) {
            holder.label.setText(items.get(position).toString());
        }
    }

    private AppCompatSpinner trafficSpinner;
    private FrameLayout imageLayout;
    private PhotoView trafficImage;
    private ProgressBar loadingBar;
    private ProgressBar trafficBar;
    /**
     * Created with the fragment rather than the view, so a recreated view is bound to the same
     * adapter and its rows.
     */
    private TrafficInfoAdapter infoAdapter = new TrafficInfoAdapter();

    /**
     * Error path of the accident fetch: it only hides the list's progress bar and shows no
     * message.
     */
    private void hideProgress(Exception e) {
        trafficBar.setVisibility(View.GONE);
    }

    /**
     * Each reply creates a new adapter, which replaces whatever the spinner held before.
     */
    private void populateSpinner(Context context, List<TrafficItem> data) {
        DropDownAdapter<TrafficItem> adapter = new DropDownAdapter<>(context, data);
        trafficSpinner.setAdapter(adapter);
    }

    private void showErrorToast(Context context) {
        Toast.makeText(context, getString(R.string.traffic_error_message), Toast.LENGTH_LONG).show();
    }

    private void showError(Exception e) {
        // getContext can be null once the fragment is detached, so the context is passed through
        // ListUtils.let.
        ListUtils.let(getContext(), context -> showErrorToast(context));
    }

    /**
     * Both Glide callbacks return false, so Glide still puts the image or the error into
     * trafficImage itself. Each callback hides loadingBar, so the progress bar shown here ends on
     * success and on failure.
     */
    private void loadTrafficImage(TrafficItem item) {
        loadingBar.setVisibility(View.VISIBLE);

        Glide.with(getContext())
                .load(item.getTrfBgImg())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        loadingBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable>
                            target, DataSource dataSource, boolean isFirstResource) {
                        loadingBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(trafficImage);
    }

    private void fetchBreakout(Context context) {
        RemoteRepository.fetchTrafficBreakout(context, this, list -> updateInfoList(list), e -> hideProgress(e));
    }

    private void fetchTrafficInfo(Context context) {
        RemoteRepository.fetchTrafficInfo(context, this, list -> populateSpinner(context, list), e -> showError(e));
    }

    /**
     * Appends rather than replaces, so each reply adds rows to whatever the adapter already holds.
     */
    private void updateInfoList(List<TrafficAccident> items) {
        trafficBar.setVisibility(View.GONE);
        infoAdapter.items.addAll(items);
        infoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The requests start as soon as the fragment has a context, ahead of view creation.
        fetchTrafficInfo(context);
        fetchBreakout(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_traffic, container, false);

        setupTopBar(layout, R.string.traffic_info_activity);

        trafficSpinner = layout.findViewById(R.id.spinner_traffic);
        trafficSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                // Only TrafficItem entries load an image; any other value is ignored.
                if (item instanceof TrafficItem) {
                    loadTrafficImage((TrafficItem) item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        imageLayout = layout.findViewById(R.id.layout_traffic_image);
        trafficImage = layout.findViewById(R.id.img_traffic);
        loadingBar = layout.findViewById(R.id.progress_loading);
        trafficBar = layout.findViewById(R.id.progress_traffic);

        // Uses the shared infoAdapter, so rows added before this view was created appear once the
        // adapter is bound.
        final RecyclerView infoList = layout.findViewById(R.id.rcv_traffic_info);
        infoList.setLayoutManager(new LinearLayoutManager(container.getContext()));
        infoList.setAdapter(infoAdapter);

        return layout;
    }
}
