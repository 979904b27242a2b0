/*
 * Checks the comment area of the FM and TV on-air tabs with native graphics on a 360x800 dp
 * screen. OnAirScreen.open takes the logged-in user id and nickname, or nulls for no login.
 * putComments replaces the host's "comments" data that the list and its polling read. The host
 * records every request by reqId, so tests can check what was sent, or that "[]" shows nothing
 * was. rows() and row() read only the RecyclerView's attached children, top first. Report and
 * block state is checked in the per-user preferences file.
 */
package com.zalmevo.tbs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.activity.TBSMainActivity;
import com.zalmevo.tbs.host.Host;
import com.zalmevo.tbs.host.HostRunner;
import com.zalmevo.tbs.host.Screens;
import com.zalmevo.tbs.views.CustomAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Comments in the FM and TV tabs: the list, polling, posting and a row's report, block and unblock. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class CommentFragmentTest {

    /**
     * The values are spliced into the JSON text as they are, so they must hold no quote or
     * backslash. The programme id decides which tab's list shows a comment.
     */
    private static String comment(String channel, String programId, String userId, String nick, String text, String regTime) {
        return "{\"channel\":\"" + channel + "\",\"programId\":\"" + programId + "\",\"userId\":\"" + userId + "\",\"userNick\":\""
                + nick + "\",\"contents\":\"" + text + "\",\"regTime\":\"" + regTime + "\"}";
    }

    private static void putComments(String... comments) throws Exception {
        // Each call replaces the whole list, so a later call must repeat every earlier comment
        // that should still be served.
        Host.putData("comments", "{\"comments\":[" + String.join(",", comments) + "]}");
    }

    /**
     * The write button opens the comment panel. settle() lets that transaction finish before the
     * list is read.
     */
    private static FmRadioFragment openFmComments(TBSMainActivity activity) throws Exception {
        FmRadioFragment fm = OnAirScreen.fragment(activity, FmRadioFragment.class);
        fm.getView().findViewById(R.id.btn_bbs_write).performClick();
        OnAirScreen.settle();
        return fm;
    }

    /** The text each row of the tab's comment list shows, top first. */
    private static List<String> rows(Fragment tab) {
        // Only rows that are laid out are counted, so a long list would show just its visible
        // part.
        RecyclerView list = OnAirScreen.comments(tab).getView().findViewById(R.id.rcv_comment);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_bbs_content)).getText().toString());
        }
        return rows;
    }

    @Test
    public void fmListShowsTheFirstPageThenPollsForNewerOnes() throws Exception {
        TBSMainActivity activity = OnAirScreen.open(null, null);
        putComments(comment("CH_A", OnAirScreen.FM_PROGRAMME, "listener1", "Morning Bird", "Good morning from Mapo!", "2024-05-06 07:10:00"),
                comment("CH_A", OnAirScreen.FM_PROGRAMME, "driver7", "Taxi Kim", "Traffic is slow.", "2024-05-06 07:25:30"),
                comment("CH_A", "FM_DAY", "driver7", "Taxi Kim", "Another programme.", "2024-05-06 13:00:00"));
        FmRadioFragment fm = openFmComments(activity);
        assertTrue(Host.waitFor(() -> !rows(fm).isEmpty(), 10000));
        // Only the two FM_PROGRAMME comments show, newest regTime first. The comment with
        // programme id FM_DAY is left out.
        assertEquals(List.of("Traffic is slow.", "Good morning from Mapo!"), rows(fm));

        // The same two comments plus a newer one. The list has to pick it up by polling within 30
        // s, with no user action.
        putComments(comment("CH_A", OnAirScreen.FM_PROGRAMME, "listener1", "Morning Bird", "Good morning from Mapo!", "2024-05-06 07:10:00"),
                comment("CH_A", OnAirScreen.FM_PROGRAMME, "driver7", "Taxi Kim", "Traffic is slow.", "2024-05-06 07:25:30"),
                comment("CH_A", OnAirScreen.FM_PROGRAMME, "listener1", "Morning Bird", "Now it moves.", "2024-05-06 07:40:00"));
        assertTrue(Host.waitFor(() -> rows(fm).contains("Now it moves."), 30000));
        assertEquals(List.of("Now it moves.", "Traffic is slow."), rows(fm).subList(0, 2));
        // The poll asks CUD002S for comments newer than the newest one shown. Its recentDate is
        // that comment's regTime, with the space form-encoded as "+".
        assertTrue(Host.requests("reqId=CUD002S&recentDate=2024-05-06+07:25:30").contains("CUD002S"));
        Screens.screenshot(activity, "comments-fm");
    }

    private static View row(Fragment tab, String text) {
        RecyclerView list = OnAirScreen.comments(tab).getView().findViewById(R.id.rcv_comment);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_bbs_content)).getText().toString().equals(text)) return row;
        }
        // Fails with the current row texts, so a missing row shows what the list held instead.
        throw new AssertionError("no row " + text + " in " + rows(tab));
    }

    @Test
    public void postFromTheFmTabInputShowsTheNewComment() throws Exception {
        TBSMainActivity activity = OnAirScreen.open("listener1", "Morning Bird");
        putComments(comment("CH_A", OnAirScreen.FM_PROGRAMME, "driver7", "Taxi Kim", "Traffic is slow.", "2024-05-06 07:25:30"));
        FmRadioFragment fm = openFmComments(activity);
        assertTrue(Host.waitFor(() -> !rows(fm).isEmpty(), 10000));

        ((EditText) fm.getView().findViewById(R.id.edit_bbs)).setText("Hello from Mapo");
        // A post makes two requests: CHB001S with the user id, and CUD001I with the comment.
        fm.getView().findViewById(R.id.regist_writting).performClick();

        assertTrue(Host.waitFor(() -> rows(fm).contains("Hello from Mapo"), 10000));
        // The posted comment must be on top and the input must be cleared after it.
        assertEquals("Hello from Mapo", rows(fm).get(0));
        assertEquals("", ((EditText) fm.getView().findViewById(R.id.edit_bbs)).getText().toString());
        String posted = Host.requests("reqId=CUD001I");
        // These checks match the body's exact spacing of "key": "value", so a change in how the
        // body is written would break them without any change in content.
        assertTrue(posted, posted.contains("\"channel\": \"CH_A\"") && posted.contains("\"programId\": \"FM_MORNING\"")
                && posted.contains("\"userId\": \"listener1\"") && posted.contains("\"userNick\": \"Morning Bird\""));
        assertTrue(Host.requests("reqId=CHB001S&userId=listener1").contains("CHB001S"));
    }

    @Test
    public void postFromTheMainScreenBarOnTheTvTab() throws Exception {
        TBSMainActivity activity = OnAirScreen.open("driver7", "Taxi Kim");
        putComments(comment("CH_B", OnAirScreen.TV_PROGRAMME, "listener1", "Morning Bird", "Thanks for the report.", "2024-05-06 19:30:00"));
        // Switches to the TV tab, which has its own comment panel opened the same way as FM.
        activity.findViewById(R.id.btn_tv_channel).performClick();
        TvFragment tv = OnAirScreen.fragment(activity, TvFragment.class);
        tv.getView().findViewById(R.id.btn_bbs_write).performClick();
        OnAirScreen.settle();
        assertTrue(Host.waitFor(() -> rows(tv).contains("Thanks for the report."), 10000));

        // The input bar on the main screen posts to the visible TV tab, so the body carries
        // channel CH_B and programme TV_NEWS.
        View bar = OnAirScreen.mainBar(activity);
        ((EditText) bar.findViewById(R.id.edit_bbs)).setText("Watching from Gangnam");
        bar.findViewById(R.id.regist_writting).performClick();

        assertTrue(Host.waitFor(() -> rows(tv).contains("Watching from Gangnam"), 10000));
        assertEquals("", ((EditText) bar.findViewById(R.id.edit_bbs)).getText().toString());
        String posted = Host.requests("reqId=CUD001I");
        assertTrue(posted, posted.contains("\"channel\": \"CH_B\"") && posted.contains("\"programId\": \"TV_NEWS\""));
    }

    @Test
    public void aCommentIsOneTo349CharactersLong() throws Exception {
        TBSMainActivity activity = OnAirScreen.open("listener1", "Morning Bird");
        FmRadioFragment fm = openFmComments(activity);
        EditText input = fm.getView().findViewById(R.id.edit_bbs);
        View send = fm.getView().findViewById(R.id.regist_writting);

        // An empty text gives the empty-message toast and a 350-character text the too-long toast.
        // After 1 s neither has sent CHB001S, so both are rejected before any request.
        input.setText("");
        send.performClick();
        assertEquals(activity.getString(R.string.bbs_content_empty_message), ShadowToast.getTextOfLatestToast());
        input.setText("x".repeat(350));
        send.performClick();
        assertEquals(activity.getString(R.string.bbs_content_long_message), ShadowToast.getTextOfLatestToast());
        Host.idle(1000);
        assertEquals("[]", Host.requests("reqId=CHB001S"));

        // 349 characters is the longest accepted text, and it is posted and listed in full.
        input.setText("y".repeat(349));
        send.performClick();
        assertTrue(Host.waitFor(() -> rows(fm).contains("y".repeat(349)), 10000));
    }

    @Test
    public void aBlockedUserSeesTheTemporaryOrPermanentBlockAlertAndNothingIsPosted() throws Exception {
        // Posting as troll1 shows a CustomAlertDialog. Its message is the temporary-block warning
        // with start date, reason and end date, and the positive button closes it.
        TBSMainActivity activity = OnAirScreen.open("troll1", "Troll");
        FmRadioFragment fm = openFmComments(activity);
        ((EditText) fm.getView().findViewById(R.id.edit_bbs)).setText("Buy now!");
        fm.getView().findViewById(R.id.regist_writting).performClick();

        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog, 10000));
        Dialog temporary = ShadowDialog.getLatestDialog();
        TextView message = temporary.findViewById(R.id.tv_dialog_message);
        assertEquals(activity.getString(R.string.bbs_content_user_block_warning, "2024-01-01", "Spam", "2099-12-31"), message.getText().toString());
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);

        // The replaced block entry, with userClass 1160, must produce the permanent-block message,
        // which holds only the start date and reason.
        Host.putData("blocked", "{\"blocked\":[{\"userId\":\"troll1\",\"reson\":\"Abuse\",\"startDate\":\"2024-02-01\","
                + "\"endDate\":\"2099-12-31\",\"userClass\":\"1160\",\"blockCount\":1}]}");
        fm.getView().findViewById(R.id.regist_writting).performClick();
        // A waiting dialog must be a new object, because the first alert is still the latest
        // dialog until another opens.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog && ShadowDialog.getLatestDialog() != temporary, 10000));
        message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message);
        assertEquals(activity.getString(R.string.bbs_content_user_block_forever, "2024-02-01", "Abuse"), message.getText().toString());
        Host.idle(1000);
        // Neither blocked attempt sent CUD001I.
        assertEquals("[]", Host.requests("reqId=CUD001I"));
    }

    @Test
    public void postingAndReportingWithoutLoginAskForItAndOpenLogin() throws Exception {
        TBSMainActivity activity = OnAirScreen.open(null, null);
        putComments(comment("CH_A", OnAirScreen.FM_PROGRAMME, "driver7", "Taxi Kim", "Traffic is slow.", "2024-05-06 07:25:30"));
        FmRadioFragment fm = openFmComments(activity);
        assertTrue(Host.waitFor(() -> !rows(fm).isEmpty(), 10000));

        ((EditText) fm.getView().findViewById(R.id.edit_bbs)).setText("Hello");
        // Logged out, the post opens the login-required dialog at once, with no request. Its
        // positive button opens LoginFragment, and back removes it again.
        fm.getView().findViewById(R.id.regist_writting).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message);
        assertEquals(activity.getString(R.string.login_require_msg), message.getText().toString());
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);
        assertTrue(OnAirScreen.fragment(activity, LoginFragment.class).isAdded());
        activity.onBackPressed();
        OnAirScreen.settle();
        assertEquals(null, OnAirScreen.fragment(activity, LoginFragment.class));

        // Reporting asks for login too, with its own message, and still no CHB001S is sent.
        row(fm, "Traffic is slow.").findViewById(R.id.bbs_report_button).performClick();
        message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message);
        assertEquals(activity.getString(R.string.login_require_msg_for_report), message.getText().toString());
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);
        assertTrue(OnAirScreen.fragment(activity, LoginFragment.class).isAdded());
        assertEquals("[]", Host.requests("reqId=CHB001S"));
    }

    @Test
    public void reportBlockAndUnblockShowAtOnceAndAreKeptForTheUser() throws Exception {
        TBSMainActivity activity = OnAirScreen.open("listener1", "Morning Bird");
        putComments(comment("CH_A", OnAirScreen.FM_PROGRAMME, "driver7", "Taxi Kim", "Traffic is slow.", "2024-05-06 07:25:30"),
                comment("CH_A", OnAirScreen.FM_PROGRAMME, "driver7", "Taxi Kim", "Still slow.", "2024-05-06 07:35:00"),
                comment("CH_A", OnAirScreen.FM_PROGRAMME, "listener1", "Morning Bird", "Mine.", "2024-05-06 07:40:00"));
        FmRadioFragment fm = openFmComments(activity);
        assertTrue(Host.waitFor(() -> rows(fm).size() == 3, 10000));
        // The user's own comment has no report button (GONE).
        assertEquals(View.GONE, row(fm, "Mine.").findViewById(R.id.bbs_report_button).getVisibility());
        String reported = activity.getString(R.string.reported_comment);
        String blocked = activity.getString(R.string.blocked_comment);
        // Report and block state for listener1 is kept in a preferences file named after that user
        // id.
        SharedPreferences kept = activity.getSharedPreferences("pref_comment_listener1", Context.MODE_PRIVATE);

        row(fm, "Traffic is slow.").findViewById(R.id.bbs_report_button).performClick();
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);
        OnAirScreen.settle();
        // The reported row keeps its place, the bottom as the oldest, and shows the reported
        // label.
        assertEquals(List.of("Mine.", "Still slow.", reported), rows(fm));
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        // The report is stored under today's yyyyMMdd key as a JSON array of "<userId>_<regTime>"
        // strings.
        assertEquals("[\"driver7_2024-05-06 07:25:30\"]", kept.getString(today, ""));

        row(fm, "Still slow.").findViewById(R.id.bbs_block_button).performClick();
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);
        OnAirScreen.settle();
        // Blocking a user hides all of that user's rows, the already reported one included, behind
        // the blocked label. The user id is stored in "blocked-id-list".
        assertEquals(List.of("Mine.", blocked, blocked), rows(fm));
        assertEquals("[\"driver7\"]", kept.getString("blocked-id-list", ""));

        // Unblocking uses the block button of a blocked row. driver7's rows come back, and the
        // reported one is still shown as reported from today's key.
        row(fm, blocked).findViewById(R.id.bbs_block_button).performClick();
        OnAirScreen.tapDialog(R.id.btn_dialog_positive);
        OnAirScreen.settle();
        assertEquals(List.of("Mine.", "Still slow.", reported), rows(fm));
        // The default "x" shows that the key is still present with an empty string, not removed.
        assertEquals("", kept.getString("blocked-id-list", "x"));
    }
}
