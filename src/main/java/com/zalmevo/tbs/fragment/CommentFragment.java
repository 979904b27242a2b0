/*
 * Shows comments for one channel and program and polls the server for new ones while the list is
 * expanded. setProgramId resets the list and starts or stops a TimerTask, which calls
 * fetchComments every fetchIntervalSecs only while isExpanded is true. fetchComments asks
 * RemoteRepository for comments newer than lastCommentDate. The result feeds onCommentsFetched,
 * which on a first load fills up to 30 rows and otherwise appends new comments, then keeps the
 * newest date as the next cursor. Reported comment ids, kept per day, and blocked user ids are
 * saved per logged-in user as JSON arrays in SharedPreferences and reloaded in onResume.
 */
package com.zalmevo.tbs.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.adapter.BbsCommentAdapter;
import com.zalmevo.tbs.model.BbsComment;
import com.zalmevo.tbs.network2.RemoteRepository;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.ListUtils;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.views.CustomAlertDialog;
import com.zalmevo.tbs.views.CustomTouchRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CommentFragment extends BaseFragment implements CustomTouchRecyclerView.TouchDispatcher {
    private BbsCommentAdapter adapter;
    private CustomTouchRecyclerView commentList;
    private TextView emptyView;

    /**
     * Buffer for a first-load batch: only the first 30 move into the adapter and the rest stay
     * here.
     */
    private List<BbsComment> pendingComments = new ArrayList<>();
    private String programId;
    /**
     * Fetch cursor. While null, the next result is treated as a full reload; otherwise results are
     * appended as newer comments.
     */
    private String lastCommentDate;
    /**
     * Year-month-day digits set in onCreateView; report ids are stored under it, so each day
     * starts a new report list.
     */
    private String todayKey;
    /**
     * Null means not polling, which setProgramId checks before restarting.
     */
    private TimerTask pollTask;
    /** 신고한 댓글의 ID 리스트 */
    private ArrayList<String> reportedCommentIds = new ArrayList<>();
    /** 차단한 사용자(userId)의 ID 리스트 */
    private ArrayList<String> blockedUserIds = new ArrayList<>();
    /**
     * The timer runs its tasks on its own background thread, not the main thread, until
     * onDestroy cancels it.
     */
    private Timer pollTimer = new Timer();
    private OnCommentListTouchListener touchListener;
    private MediaType channel = MediaType.FM_CHANNEL;
    /**
     * Read on the timer thread; polls fetch only while this is true.
     */
    private boolean isExpanded = false;
    /** 댓글 가져오기 주기(초) */
    private int fetchIntervalSecs = FETCH_INTERVAL_IN_SECS;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A comment color change redraws the rows that are already loaded.
            if (key.equals("comment_color")) {
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    };

    /** 최신 댓글을 로딩하기 위한 polling 주기, 단위는 초 */
    public static final int FETCH_INTERVAL_IN_SECS = 20;

    public CommentFragment() {
        // Required empty public constructor
    }

    public static CommentFragment newInstance(MediaType channel) {
        CommentFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        // Read back in onCreate through readChannelArg.
        args.putSerializable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the channel keeps its FM default.
        ListUtils.let(getArguments(), this::readChannelArg);
        // Paired with the unregister call in onDestroy.
        PrefStore.registerSharedPreferenceChangedListener(requireContext(), prefListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);

        commentList = view.findViewById(R.id.rcv_comment);
        emptyView = view.findViewById(R.id.tv_no_comment);
        commentList.setCustomTouchDispatcher(this);
        commentList.setVerticalScrollBarEnabled(false);
        commentList.setOverScrollMode(CustomTouchRecyclerView.OVER_SCROLL_NEVER);

        // The container must be non-null, since its context builds the layout manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());
        commentList.setLayoutManager(layoutManager);

        adapter = new BbsCommentAdapter(this);
        commentList.setAdapter(adapter);

        // With a null cursor, this clears the adapter and shows the empty view until the first
        // fetch.
        onCommentsFetched(null);
        todayKey = (new SimpleDateFormat("yyyyMMdd", Locale.getDefault())).format(new Date());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A logged-out or incomplete profile gets empty lists, so nothing is hidden as reported or
        // blocked.
        if (!isProfileIncomplete()) {
            reportedCommentIds = loadIdList(todayKey);
            blockedUserIds = loadIdList("blocked-id-list");
        } else {
            reportedCommentIds = new ArrayList<>();
            blockedUserIds = new ArrayList<>();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PrefStore.unregisterSharedPreferenceChangedListener(requireContext(), prefListener);
        // Stops the timer thread after the task is already cancelled in onDetach.
        pollTimer.cancel();
    }

    @Override
    public boolean dispatchTouch(MotionEvent ev) {
        boolean consumed = false;

        // Only ACTION_UP is forwarded, and the listener's answer decides whether the list consumes
        // the event.
        if (touchListener != null && ev.getAction() == MotionEvent.ACTION_UP) {
            consumed = touchListener.onCommentListTouched();
        }

        return consumed;
    }

    @Override
    public void onDetach() {
        cancelPolling();
        super.onDetach();
    }

    void setTouchListener(OnCommentListTouchListener listener) {
        touchListener = listener;
    }

    /**
     * 댓글을 주기적으로 polling하는 작업을 시작한다.
     * 이것은 주기적으로 fetchComments를 호출한다.
     */
    void startPolling() {
        // Cancelling first keeps this method from leaving two tasks scheduled.
        cancelPolling();

        pollTask = new TimerTask() {
            public void run() {
                if (isExpanded) {
                    Log.d("POLL", "Fetch comment is executed with " + fetchIntervalSecs + " secs");
                    fetchComments();
                } else {
                    Log.d("POLL", "Fetch comment not executed because of isExpanded == false");
                }
            }
        };

        // First run after 500 ms, then every interval; 20 seconds gives a 20000 ms period.
        pollTimer.schedule(pollTask, 500, fetchIntervalSecs * 1000);
    }

    void cancelPolling() {
        Log.d("POLL", "Fetch comment timer is canceled");
        if (pollTask != null) pollTask.cancel();
        pollTask = null;
    }

    /**
     * 현재 방송국과 방송 프로의 댓글을 가져온다.
     */
    void fetchComments() {
        // Without a context, channel or program, no request is made.
        if (getContext() == null) return;
        if (channel == null) return;
        if (programId == null) return;

        // Posted to the list so the indicator changes on the UI thread even when called from the
        // timer thread.
        commentList.post(this::showLoadingIndicator);

        // Passes the cursor so only comments newer than the last one shown are requested.
        RemoteRepository.fetchComment(getContext(), this,
                channel, programId, lastCommentDate,
                this::onCommentsFetched,
                this::onFetchFailed);
    }

    /**
     * 댓글 리스트의 처음 부분으로 스크롤한다.
     */
    void scrollToTop() {
        commentList.smoothScrollToPosition(0);
    }

    /**
     * Expanding with refresh fetches at once and restarts polling. Expanding without it only sets
     * the flag, so an existing task resumes fetching, and collapsing cancels the task.
     */
    public void setCommentListExpanded(boolean value, boolean refresh) {
        isExpanded = value;

        if (isExpanded) {
            if (refresh) {
                fetchComments();
                startPolling();
            }
        } else {
            cancelPolling();
        }
    }

    /**
     * 본 메소드를 이용하여 새로운 프로그램 ID를 지정함으로써
     * fragment의 콘텐츠를 다시 로딩할 수 있다.
     *
     * @param newProgramId
     *            방송 Program ID이다.
     * @param refresh
     *            programId가 같을 때, true이면 타이머가 없는 경우 다시 시작하고,
     *            false이면 타이머를 멈춘다.
     */
    public void setProgramId(String newProgramId, Boolean refresh) {
        // A new program resets the cursor and buffer, clears the list, and then polls only if the
        // id is non-null. The same program restarts polling only when refresh is true and no task
        // exists, and stops it when refresh is false.
        if (AppUtils.equals(newProgramId, programId) == false) {
            programId = newProgramId;
            lastCommentDate = null;
            pendingComments.clear();
            onCommentsFetched(null);

            if (programId == null) {
                cancelPolling();
            } else {
                startPolling();
            }
        } else {
            if (refresh && pollTask == null) {
                startPolling();
            } else if (!refresh) {
                cancelPolling();
            }
        }
    }

    public boolean isBlockedUsrId(String userId) {
        return blockedUserIds.contains(userId);
    }

    public void unblock(String userId) {
        // Saved only when the list changed, but the whole list is redrawn either way, because
        // every comment from that user may change.
        if (blockedUserIds.contains(userId)) {
            blockedUserIds.remove(userId);
            saveIdList("blocked-id-list", blockedUserIds);
        }
        adapter.notifyDataSetChanged();
    }

    public void block(String userId) {
        if (!blockedUserIds.contains(userId)) {
            blockedUserIds.add(userId);
            saveIdList("blocked-id-list", blockedUserIds);
        }
        adapter.notifyDataSetChanged();
    }

    public boolean isReportedComment(String idx) {
        return reportedCommentIds.contains(idx);
    }

    public void report(String commentIdx, int position) {
        // A duplicate report is not saved again, and only the reported row is redrawn.
        if (!reportedCommentIds.contains(commentIdx)) {
            reportedCommentIds.add(commentIdx);
            saveIdList(todayKey, reportedCommentIds);
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Returns true when it showed the login prompt, meaning the caller should stop; this is the
     * reverse sense of requireLogin.
     */
    public boolean checkLogin() {
        if (isProfileIncomplete()) {
            CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(getContext());
            builder.setTitle(getString(R.string.alert_title));
            builder.setMessage(getString(R.string.login_require_msg_for_report));
            builder.setPositiveButton(getString(R.string.action_confirm),
                    (dialog, which) -> this.goToLogin(dialog, which));
            builder.setNegativeButton(getString(R.string.action_cancel), null);
            builder.show();
            return true;
        }

        return false;
    }

    public void adJustFetchCommentPolling(int interval) {
        fetchIntervalSecs = interval;
    }

    /**
     * 가져온 댓글을 어댑터에 반영한다.
     * 처음 로딩이면 목록을 새로 채우고, 아니면 새 댓글을 추가한다.
     */
    private void onCommentsFetched(List<BbsComment> commentList) {
        // Called for both first and incremental results, and also on failure with null, so it
        // always clears the loading row.
        adapter.setShowLoading(false);

        if (lastCommentDate == null) {
            adapter.clear();
            pendingComments.clear();

            if (commentList != null) {
                pendingComments.addAll(commentList);
            }

            addPendingComments();
        } else {
            if (commentList != null) {
                // Walks the batch from last to first and adds each comment with a non-empty
                // message at position -1. The first-load path instead passes 1 and does not
                // filter.
                for (int i = commentList.size() - 1; i >= 0; i--) {
                    BbsComment comment = commentList.get(i);

                    if (comment.isNotEmptyMessage()) {
                        adapter.addComment(commentList.get(i), -1);
                    }
                }
            }
        }

        // Taken from the adapter, so an empty list keeps the cursor at whatever the adapter
        // reports.
        lastCommentDate = adapter.getRecentCommentDate();

        if (!adapter.hasComments()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    private void onFetchFailed(Exception e) {
        // A failure is handled like an empty result: the loading row goes away and the list stays
        // as it is.
        onCommentsFetched(null);
    }

    private void addPendingComments() {
        final int PAGE_SIZE = 30;

        // For example, 45 pending gives 30 added in order and 15 left in the buffer.
        int maxPostCount = Math.min(PAGE_SIZE, pendingComments.size());

        for (int i = 0; i < maxPostCount; i++) {
            BbsComment comment = pendingComments.remove(0);
            adapter.addComment(comment, 1);
        }
    }

    private void showLoadingIndicator() {
        adapter.setShowLoading(true);
    }

    private void readChannelArg(Bundle args) {
        channel = (MediaType)args.getSerializable("channel");
    }

    /**
     * Returns an empty list when there is no user id, no stored value, malformed JSON, or no
     * context (requireContext throws IllegalStateException).
     */
    private ArrayList<String> loadIdList(String key) {
        ArrayList<String> idList = new ArrayList<>();

        try {
            String loginKey = PrefStore.getUserId(requireContext());

            if (TextUtils.isEmpty(loginKey) == false) {
                // Spaces are stripped from the id, so "a b" and "ab" share the file
                // "pref_comment_ab".
                final String prefKey = String.format("pref_comment_%s", loginKey.replaceAll(" ", ""));
                SharedPreferences pref = requireContext().getSharedPreferences(prefKey, android.content.Context.MODE_PRIVATE);
                String idArrayStr = pref.getString(key, "");

                if (!TextUtils.isEmpty(idArrayStr)) {
                    try {
                        org.json.JSONArray idArray = new org.json.JSONArray(idArrayStr);

                        for (int i = 0; i < idArray.length(); i++) {
                            idList.add(idArray.optString(i));
                        }
                    }
                    catch (org.json.JSONException e) { }
                }
            }
        }
        catch (IllegalStateException e) { }

        return idList;
    }

    private void saveIdList(String key, ArrayList<String> idList) {
        try {
            String loginID = PrefStore.getUserId(requireContext());
            // Nothing is saved for a logged-out user.
            if (TextUtils.isEmpty(loginID)) return;

            final String prefKey = String.format("pref_comment_%s", loginID.replaceAll(" ", ""));
            SharedPreferences pref = requireContext().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            org.json.JSONArray idArray = new org.json.JSONArray();

            for (int i = 0; i < idList.size(); i++) {
                idArray.put(idList.get(i));
            }

            if (idList.isEmpty() == false) {
                editor.putString(key, idArray.toString());
            } else {
                // An empty list is stored as "", which loadIdList reads back as an empty list.
                editor.putString(key, "");
            }

            editor.apply();
        } catch (IllegalStateException e) { }
    }

    private void goToLogin(DialogInterface dialog, int which) {
        // Opens the login screen only when the host is TBSMainActivity.
        ListUtils.let(getActivity(), (e) -> {
            if (e instanceof TBSMainActivity) {
                ((TBSMainActivity) e).showChildScreen(new LoginFragment(), true);
            }
        });
    }

    /**
     * Its return value decides whether an ACTION_UP on the list is consumed.
     */
    public interface OnCommentListTouchListener {
        boolean onCommentListTouched();
    }
}
