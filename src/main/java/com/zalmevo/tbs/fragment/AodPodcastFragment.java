/*
 * Hosts two child lists in one frame, FM replays and podcast episodes, and switches between them
 * with a type spinner. A second spinner picks the program whose items the visible child loads.
 * Choosing a type runs refreshProgramSpinner, which makes sure both children exist, shows one and
 * hides the other, then binds that type's adapter. It then either fetches that type's programs or
 * restores the kept position. When a replay item asks to play, onMediaPlay reads ad settings from
 * PrefStore, may request an ad through TBSMainActivity while hiding aodWrapper for the ad's
 * length, and plays or toggles the replay on PlayerService. It registers this fragment for player
 * events, which are forwarded to the FM child.
 */
package com.zalmevo.tbs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.TbsApplication;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.adapter.DropDownAdapter;
import com.zalmevo.tbs.adapter.ReplayAdapter;
import com.zalmevo.tbs.config.DiloAdType;
import com.zalmevo.tbs.model.ProgramItem;
import com.zalmevo.tbs.model.ProgramSummary;
import com.zalmevo.tbs.model.ReplayProgram;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.network2.RemoteRepository;
import com.zalmevo.tbs.permission.AppConstants.PlaybackState;
import com.zalmevo.tbs.service.PlayerEventListener;
import com.zalmevo.tbs.service.PlayerService;
import com.zalmevo.tbs.util.FragmentUtils;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;

import com.google.android.exoplayer2.ExoPlaybackException;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AodPodcastFragment extends BaseFragment implements ReplayAdapter.OnMediaPlayListener, PlayerEventListener {
    private DropDownAdapter<ProgramSummary> fmProgramAdapter;
    private DropDownAdapter<ProgramItem> podcastAdapter;
    private ProgramReplayListFragment fmFragment;
    private PodcastEpisodeListFragment podcastFragment;
    private AppCompatSpinner programSpinner;
    private AppCompatSpinner typeSpinner;
    /**
     * Positions restored in the program spinner when its adapter already has items; only
     * refreshProgramSpinner changes them, resetting to 0 when out of range.
     */
    private int fmSelection = 0;
    private int podcastSelection = 0;
    // 0 = AOD screen, 1 = podcast screen
    private int screenType = 0;

    /**
     * Static, so callDiloFmEnd and setAodWrapper can reach it without an instance. It holds the
     * view from the most recent onCreateView, so both methods need a view to have been created.
     */
    private static ConstraintLayout aodWrapper;


    /**
     * The order of the items added here defines the screenType values: position 0 is the replay
     * list and position 1 is podcasts.
     */
    private void setupTypeSpinner(final Context context) {
        List<String> typeDataSet = new ArrayList<>();
        typeDataSet.add(context.getString(R.string.replay_aod_activity));
        typeDataSet.add(context.getString(R.string.podcast_activity));

        DropDownAdapter<String> typeAdapter = new DropDownAdapter<>(context, typeDataSet);
        typeAdapter.setDropDownArrow(R.drawable.ic_drop_down_white);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                screenType = position;
                refreshProgramSpinner(context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts the spinner on the type read from the arguments, so the shown position and
        // screenType agree.
        typeSpinner.setSelection(screenType);
    }

    /**
     * Both children are created and added to the same frame on first use only. After that they are
     * only shown and hidden, so each keeps its loaded list across type switches.
     */
    private void updateFragments() {
        if (fmFragment == null) {
            fmFragment = ProgramReplayListFragment.newInstance(MediaType.FM_CHANNEL);
            FragmentUtils.addFragment(getChildFragmentManager(), fmFragment, R.id.frame_aod_podcast);
        }
        if (podcastFragment == null) {
            podcastFragment = new PodcastEpisodeListFragment();
            FragmentUtils.addFragment(getChildFragmentManager(), podcastFragment, R.id.frame_aod_podcast);
        }

        FragmentUtils.hideFragment(getChildFragmentManager(), isPodcastScreen() ? fmFragment : podcastFragment);
        FragmentUtils.showFragment(getChildFragmentManager(), isPodcastScreen() ? podcastFragment : fmFragment);
    }

    private void setupTopRightButton(View layout) {
        ImageButton button = layout.findViewById(R.id.btn_top_right);
        button.setVisibility(View.VISIBLE);
        // The English icon is used when the default locale's language is "en", and the other icon
        // for every other language.
        button.setImageResource("en".equalsIgnoreCase(Locale.getDefault().getLanguage())
                ? R.drawable.ic_my_podcast_en
                : R.drawable.ic_my_podcast_ko);
        button.setOnClickListener(view -> openMyPodcast(view));
    }

    private void setupProgramSpinner() {
        // One listener serves both adapters that refreshProgramSpinner swaps in. It dispatches on
        // the item's class: ProgramSummary goes to the replay child and ProgramItem to the podcast
        // child.
        programSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Object item = parent.getAdapter().getItem(position);
                if (item instanceof ProgramSummary) {
                    onFmProgramSelected((ProgramSummary) item);
                } else if (item instanceof ProgramItem) {
                    onPodcastSelected((ProgramItem) item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Must run after programSpinner is found, because it binds an adapter to it. Each adapter
     * starts empty; an empty one triggers a network fetch whose callback opens the first program,
     * while a filled one just restores the kept position. For example, with fmSelection 5 and only
     * 3 FM programs, position 0 is selected.
     */
    private void refreshProgramSpinner(Context context) {
        updateFragments();

        if (isPodcastScreen()) {
            if (podcastAdapter == null) {
                podcastAdapter = new DropDownAdapter<>(context, new ArrayList<>());
            }
            programSpinner.setAdapter(podcastAdapter);
            if (podcastAdapter.getCount() == 0) {
                fetchPodcastPrograms(context);
            } else {
                podcastSelection = (fmSelection < podcastAdapter.getCount()) ? podcastSelection : 0;
                programSpinner.setSelection(podcastSelection);
            }
        } else {
            if (fmProgramAdapter == null) {
                fmProgramAdapter = new DropDownAdapter<>(context, new ArrayList<>());
            }
            programSpinner.setAdapter(fmProgramAdapter);
            if (fmProgramAdapter.getCount() == 0) {
                fetchFmPrograms(context);
            } else {
                fmSelection = (fmSelection < fmProgramAdapter.getCount()) ? fmSelection : 0;
                programSpinner.setSelection(fmSelection);
            }
        }
    }

    private boolean isPodcastScreen() {
        return screenType == 1;
    }

    private void openMyPodcast(View view) {
        final FragmentActivity activity = getActivity();
        // The click only has an effect when the fragment is hosted by TBSMainActivity; in any
        // other activity it does nothing.
        if (activity instanceof TBSMainActivity) {
            ((TBSMainActivity) activity).showChildScreen(new MyPodCastFragment());
        }
    }

    private void readScreenType(Bundle args) {
        // A missing key gives 0, the replay screen.
        screenType = args.getInt("screen_type", 0);
    }

    private void detachFromService(PlayerService service) {
        service.removeListener(this);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Playback state goes to the FM child only; the podcast child gets nothing from this
        // fragment.
        if (fmFragment != null) fmFragment.updatePlayingState(isPlaying);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayInfoChanged(String playingTitle, String playingUrl) {
        fmFragment.updateCurrentReplay(playingTitle, playingUrl);
    }

    @Override
    public void onPlayError(ExoPlaybackException error) {
    }

    /**
     * The screen type travels in the arguments bundle, so it is still there when the fragment is
     * recreated and onCreate reads it back.
     */
    static AodPodcastFragment createInstance(int screenType) {
        final AodPodcastFragment fragment = new AodPodcastFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("screen_type", screenType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * When the replay-end ad setting is not "NONE", this asks TBSMainActivity for the end ad and
     * hides aodWrapper. Only setAodWrapper or a delayed task in onMediaPlay make it visible again.
     */
    public static void callDiloFmEnd() {
        DiloAdType diloAdType = PrefStore.getDiloAdType(TbsApplication.getAppContext());
        String fmReplayEndAdRun = diloAdType.getFmReplayEnd().getDiloAdRun();
        if (!fmReplayEndAdRun.equals("NONE")) {
            TBSMainActivity.diloTBSAdType = "FM_REPLAY_END";
            TBSMainActivity.onDiloAdRequest(PlaybackState.FM_REPLAY_END.toString(), "", "");

            aodWrapper.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Empties the adapter and redraws before the request, so the spinner shows nothing while
     * loading. On success, programList replaces the adapter's items and the first program's
     * episodes are requested. A missing key throws JSONException out of success.
     */
    private void fetchPodcastPrograms(final Context context) {
        podcastAdapter.clear();
        podcastAdapter.notifyDataSetChanged();

        HashMap<String, String> params = new HashMap<>();
        params.put("method", "appController");
        params.put("reqId", "CUC003S");
        params.put("channel", "CH_A");

        HttpRequests.httpGetRequest(context, "https://radio.example/app2.do", params, new HttpTask.HttpCallback() {
            @Override
            public void fail() {
                // The fragment may be gone by the time the request fails. The toast is skipped
                // then, because getString needs an attached fragment.
                if (getActivity() != null && isAdded()) {
                    Toast.makeText(getContext(), getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void success(String result) throws org.json.JSONException {
                JSONObject root = new JSONObject(result);
                org.json.JSONArray programArray = root.getJSONArray("programList");
                podcastAdapter.clear();
                for (int i = 0; i < programArray.length(); i++) {
                    JSONObject item = programArray.getJSONObject(i);
                    ProgramItem program = new ProgramItem();
                    program.setProgramTitle(item.getString("programTitle"));
                    program.setProgramId(item.getString("programId"));
                    podcastAdapter.add(program);

                }
                podcastAdapter.notifyDataSetChanged();
                if (podcastAdapter.getCount() > 0) {
                    onPodcastSelected(podcastAdapter.getItem(0));
                }
            }
        }, this);
    }

    /**
     * Follows the same pattern for replay programs through RemoteRepository: results go to
     * onFmListLoaded and errors to showLoadError.
     */
    private void fetchFmPrograms(Context context) {
        fmProgramAdapter.clear();
        fmProgramAdapter.notifyDataSetChanged();

        RemoteRepository.fetchOnDemandData(context, MediaType.FM_CHANNEL, this,
                list -> onFmListLoaded(list), e -> showLoadError(context, e));
    }

    /**
     * Replaces the spinner's items and opens the first program in the FM child; the count check
     * makes sure item 0 exists.
     */
    private void onFmListLoaded(List<ProgramSummary> items) {
        fmProgramAdapter.clearAndAddAll(items);
        fmProgramAdapter.notifyDataSetChanged();
        if (fmProgramAdapter.getCount() > 0) {
            ListUtils.let(fmProgramAdapter.getItem(0), i -> onFmProgramSelected(i));
        }
    }

    private void showLoadError(Context context, Exception e) {
        Toast.makeText(context, getString(R.string.app_exit_error_message_2), Toast.LENGTH_LONG).show();
    }

    /**
     * updateFragments runs before any adapter is bound or any fetch starts, so both children exist
     * whenever the spinner or a fetch callback calls this or onFmProgramSelected.
     */
    private void onPodcastSelected(ProgramItem item) {
        podcastFragment.requestPodCastList(item);
    }

    private void onFmProgramSelected(ProgramSummary item) {
        fmFragment.requestProgram(item.getProgramId(), item.getProgramTableId());
    }

    /**
     * Acts on the view of the most recently created instance; it shows the list again after an ad
     * has hidden it.
     */
    public static void setAodWrapper() {
        aodWrapper.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the replay ad type as soon as the screen is created, before any play request.
        TBSMainActivity.diloTBSAdType = "FM_REPLAY";
        // getArguments is null when the fragment was built without createInstance; screenType then
        // stays 0.
        ListUtils.let(getArguments(), v -> readScreenType(v));
    }

    /**
     * Order matters: aodWrapper and both spinners must be found, and the program listener
     * attached, before refreshProgramSpinner binds an adapter and may fetch programs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_aod_podcast, container, false);

        setupTopBar(layout, R.string.replay_aod_activity);

        aodWrapper = layout.findViewById(R.id.aod_wrapper);

        programSpinner = layout.findViewById(R.id.spinner_program);
        setupProgramSpinner();

        typeSpinner = layout.findViewById(R.id.spinner_type);
        setupTypeSpinner(container.getContext());

        setupTopRightButton(layout);

        refreshProgramSpinner(container.getContext());

        return layout;
    }

    @Override
    public void onDetach() {
        // The listener is removed only when a player service is present.
        ListUtils.let(getPlayerService(), service -> detachFromService(service));

        super.onDetach();
    }

    /**
     * Decides from the fmReplay ad setting whether an ad comes before the replay. "NONE" plays at
     * once. "ONCE" requests an ad only while the stored marker lacks "ONCE". "ANY" requests one
     * when no marker exists or the last ad is more than the interval in minutes old. Any other
     * value requests an ad on every call. On every path that requests an ad, the replay is not
     * started here, and aodWrapper stays hidden for the ad's length plus its request delay.
     */
    @Override
    public void onMediaPlay(final ReplayProgram item) {
        PlayerService mService = getPlayerService();
        if (mService == null) {
            return;
        }

        DiloAdType diloAdType = PrefStore.getDiloAdType(TbsApplication.getAppContext());
        String diloAdRun = diloAdType.getFmReplay().getDiloAdRun();
        String diloAdFmReplay = PrefStore.getDiloAdFmReplay(getContext());
        Long adIntervalMinutes = diloAdType.getFmReplay().getDuration();
        int adDuration = diloAdType.getFmReplay().getDiloAdDuration();
        int adRequestDelay = diloAdType.getFmReplay().getAdRequestDelay();

        // These statics tell TBSMainActivity which item the ad belongs to. They are set before any
        // branch, so every path sees the tapped item.
        TBSMainActivity.diloAdPgmId = item.getProgramId();
        TBSMainActivity.diloAdSendTitle = item.getTitle();
        TBSMainActivity.diloTBSAdType = "FM_REPLAY";
        TBSMainActivity.diloAdSendUrl = item.getReplayUrl();

        if (diloAdRun.equals("NONE")) {
            ensureDataUseAllowed((v) -> playReplay(mService, item, v));
        } else if (diloAdRun.equals("ONCE")) {
            // Once the marker written below is stored, later calls take this branch and play with
            // no ad.
            if (diloAdFmReplay.indexOf("ONCE") > -1) {
                ensureDataUseAllowed((v) -> playReplayOnce(mService, item, v));
            } else {
                Date date = new Date(System.currentTimeMillis());

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm");
                PrefStore.setDiloAdFmReplay(getContext(), "ONCE|" + simpleDateFormat.format(date));
                // The request passes the service's current title and URL; the tapped item reaches
                // TBSMainActivity through the statics set above.
                TBSMainActivity.onDiloAdRequest(PlaybackState.FM_REPLAY.toString(), mService.getPlayingTitle(), mService.getPlayingUrl());
                aodWrapper.setVisibility(View.INVISIBLE);

                // Shows the list again after the ad. For example, an ad of 15 seconds with a
                // 2-second request delay gives (15 + 2) * 1000 + 100 = 17100 ms.
                TBSMainActivity.diloHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        aodWrapper.setVisibility(View.VISIBLE);
                    }
                }, (adDuration + adRequestDelay) * 1000 + 100); //ms
            }
        } else if (diloAdRun.equals("ANY")) {
            // A stored "ANY" marker means an ad has already run. Without one, the else branch
            // below stores the current time and requests the first ad.
            if (diloAdFmReplay.indexOf("ANY") > -1) {
                // The stored value is "ANY|yyyyMMddHHmm"; element 1 is the time of the last ad.
                String[] fmReplayList = diloAdFmReplay.split("\\|");
                String fmReplayTime = fmReplayList[1];
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                String nowTime = simpleDateFormat.format(date);
                Date lastAdDate;
                Date nowDate;
                try {
                    // Both times parse with their date. For example, a stored 202405060930 and a
                    // current time of 202405060945 give 15 minutes, and a stored 202405062350 and
                    // a current time of 202405070010 give 20.
                    lastAdDate = simpleDateFormat.parse(fmReplayTime);
                    nowDate = simpleDateFormat.parse(nowTime);
                    long diff = nowDate.getTime() - lastAdDate.getTime();
                    long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

                    // At or under the interval the replay plays without an ad. With an interval of
                    // 30, a gap of 30 minutes plays directly, while 31 stores the new time and
                    // requests an ad. The interval is a Long, so a null value throws on unboxing,
                    // and the catch below handles that.
                    if (diffMinutes <= adIntervalMinutes) {
                        ensureDataUseAllowed((v) -> playReplayWithinWindow(mService, item, v));
                    } else {
                        PrefStore.setDiloAdFmReplay(getContext(), "ANY|" + simpleDateFormat.format(date));
                        TBSMainActivity.onDiloAdRequest(PlaybackState.FM_REPLAY.toString(), mService.getPlayingTitle(), mService.getPlayingUrl());
                        aodWrapper.setVisibility(View.INVISIBLE);

                        TBSMainActivity.diloHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                aodWrapper.setVisibility(View.VISIBLE);
                            }
                        }, (adDuration + adRequestDelay) * 1000 + 100); //ms
                    }
                } catch (Exception e) {
                    // A stored time that fails to parse, or any other error in the try, plays the
                    // replay without an ad and leaves the marker as it was.
                    ensureDataUseAllowed((v) -> playReplayFallback(mService, item, v));
                }
            } else {
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                PrefStore.setDiloAdFmReplay(getContext(), "ANY|" + simpleDateFormat.format(date));
                TBSMainActivity.onDiloAdRequest(PlaybackState.FM_REPLAY.toString(), mService.getPlayingTitle(), mService.getPlayingUrl());
                aodWrapper.setVisibility(View.INVISIBLE);

                TBSMainActivity.diloHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        aodWrapper.setVisibility(View.VISIBLE);
                    }
                }, (adDuration + adRequestDelay) * 1000 + 100); //ms
            }
        } else {
            // Any other setting requests an ad on every play.
            TBSMainActivity.onDiloAdRequest(PlaybackState.FM_REPLAY.toString(), mService.getPlayingTitle(), mService.getPlayingUrl());
            aodWrapper.setVisibility(View.INVISIBLE);

            // scheduleAodShow runs only through ensureDataUseAllowed, so that callback decides
            // whether the list is shown again.
            ensureDataUseAllowed((v) -> scheduleAodShow(adDuration, adRequestDelay, v));
        }
    }

    /**
     * Tapping the item that is already playing pauses or resumes it. Any other item registers this
     * fragment for player events, starts its URL as MediaType.PLAY_AOD, and sets its title.
     */
    private void playReplay(PlayerService service, ReplayProgram item, Boolean allowed) {
        if (service.isPlayingThisUrl(item.getReplayUrl())) {
            service.pauseOrResume();
        } else {
            service.addListener(this);
            service.play(item.getReplayUrl(), true, MediaType.PLAY_AOD);
            service.setPlayingTitle(item.getTitle());
        }
    }

    /**
     * Same steps as playReplay; reached when "ONCE" is set and the marker is already stored.
     */
    private void playReplayOnce(PlayerService service, ReplayProgram item, Boolean allowed) {
        if (service.isPlayingThisUrl(item.getReplayUrl())) {
            service.pauseOrResume();
        } else {
            service.addListener(this);
            service.play(item.getReplayUrl(), true, MediaType.PLAY_AOD);
            service.setPlayingTitle(item.getTitle());
        }
    }

    /**
     * Same steps as playReplay; reached when the last "ANY" ad is within the interval.
     */
    private void playReplayWithinWindow(PlayerService service, ReplayProgram item, Boolean allowed) {
        if (service.isPlayingThisUrl(item.getReplayUrl())) {
            service.pauseOrResume();
        } else {
            service.addListener(this);
            service.play(item.getReplayUrl(), true, MediaType.PLAY_AOD);
            service.setPlayingTitle(item.getTitle());
        }
    }

    /**
     * Same steps as playReplay; reached when the "ANY" time check throws.
     */
    private void playReplayFallback(PlayerService service, ReplayProgram item, Boolean allowed) {
        if (service.isPlayingThisUrl(item.getReplayUrl())) {
            service.pauseOrResume();
        } else {
            service.addListener(this);
            service.play(item.getReplayUrl(), true, MediaType.PLAY_AOD);
            service.setPlayingTitle(item.getTitle());
        }
    }

    /**
     * Only shows aodWrapper again after the ad time; it never starts playback.
     */
    private void scheduleAodShow(int adDuration, int adRequestDelay, Boolean allowed) {
        TBSMainActivity.diloHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                aodWrapper.setVisibility(View.VISIBLE);
            }
        }, (adDuration + adRequestDelay) * 1000 + 100); //ms
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the AOD screen for type 0 and the podcast screen for any other value.
        TbsApplication.setCurrentScreen(getActivity(), screenType == 0 ? ScreenNames.SCREEN_AOD : ScreenNames.SCREEN_PODCAST);
    }

}
