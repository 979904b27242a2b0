/*
 * Renders a bulletin-board comment list in a RecyclerView and lets the user report a comment or
 * block and unblock its author. Comments come in through addComment, which keeps at most 30
 * entries, and CommentViewHolder.bind draws each one. The holder asks the CommentFragment listener
 * whether the comment is reported or its author blocked, and that decides both the buttons and the
 * text shown. Each action first passes the listener's checkLogin gate, then shows a confirmation
 * dialog with a masked nickname, and on confirm calls the listener's unblock, report or block
 * method.
 */
package com.zalmevo.tbs.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jnhstudio.tbs_AndroidApp.R;
import com.zalmevo.tbs.fragment.CommentFragment;
import com.zalmevo.tbs.model.BbsComment;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.views.CustomAlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BbsCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Upper bound enforced by addComment; entries past index 29 are cut from the end of the list.
     */
    private static final int MAX_COMMENT_SIZE = 30;

    /**
     * getItemViewType returns this for every position inside the comment list and the loading type
     * for the single extra row past its end.
     */
    private static final int ITEM_VIEW_TYPE_COMMENT = 1;
    private static final int ITEM_VIEW_TYPE_LOADING = 0;

    private final List<BbsComment> comments;
    private boolean showLoading;

    /**
     * bind uses this format for comments dated today and dateTimeFormat for any other day.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final DateFormat dateTimeFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());

    class CommentViewHolder extends RecyclerView.ViewHolder {

        TextView dateView;
        TextView contentView;
        TextView nicknameView;
        TextView reportButton;
        TextView blockButton;

        public CommentViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.text_bbs_date);
            contentView = itemView.findViewById(R.id.tv_bbs_content);
            nicknameView = itemView.findViewById(R.id.text_bbs_nickname);
            reportButton = itemView.findViewById(R.id.bbs_report_button);
            blockButton = itemView.findViewById(R.id.bbs_block_button);
        }

        /**
         * Keeps the first two characters and replaces each later one with '*', so "abcde" becomes
         * "ab***" and "ab" stays "ab". A one-character name makes substring throw, and because the
         * exception is caught it comes back unmasked.
         */
        private String maskName (String name) {
            if (TextUtils.isEmpty(name)) {
                return "";
            }

            try {
                StringBuilder newName = new StringBuilder(name.substring(0,2));
                for (int idx = 2; idx < name.length(); idx++) {
                    newName.append("*");
                }
                name = newName.toString();
            } catch (Exception exception) {
                // do nothing
            }
            return name;
        }

        /**
         * Does nothing when listener.checkLogin() returns true. Otherwise it fills the unblock_msg
         * template with the masked name. Confirm calls onUnblockConfirmed, and cancel has no
         * listener, so it only closes the dialog.
         */
        private void showUnblockDialog(String name, Context context, BbsComment comment, View ignored) {
            if (listener.checkLogin()) {
                return;
            }
            String maskedName = maskName(name);
            String displayMessage = String.format(context.getString(R.string.unblock_msg), maskedName);
            CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(context);
            builder.setTitle(context.getString(R.string.alert_title));
            builder.setMessage(displayMessage);
            builder.setPositiveButton(context.getString(R.string.action_confirm), (dialog, action) -> {
                onUnblockConfirmed(comment, dialog, action);
            });
            builder.setNegativeButton(context.getString(R.string.action_cancel), null);
            builder.show();
        }

        /**
         * Only the comment's user id is passed on; the dialog and button arguments are not read.
         */
        private void onUnblockConfirmed(BbsComment comment, DialogInterface dialog, int action) {
            listener.unblock(comment.getUserId());
        }

        /**
         * Same gate and dialog flow as showUnblockDialog, but it also carries the adapter position
         * so the report can be tied to this row.
         */
        private void showReportDialog(String name, Context context, BbsComment comment, int position, View ignored) {
            if (listener.checkLogin()) {
                return;
            }
            String maskedName = maskName(name);
            String displayMessage = String.format(context.getString(R.string.report_msg), maskedName);
            CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(context);
            builder.setTitle(context.getString(R.string.alert_title));
            builder.setMessage(displayMessage);
            builder.setPositiveButton(context.getString(R.string.action_confirm), (dialog, action) -> {
                reportComment(comment, position, dialog, action);
            });
            builder.setNegativeButton(context.getString(R.string.action_cancel), null);
            builder.show();

        }

        /**
         * Reports by comment number rather than user id, together with the row position captured
         * when the row was bound.
         */
        private void reportComment(BbsComment comment, int position, DialogInterface dialog, int action) {
            listener.report(comment.getNo(), position);
        }

        /**
         * Same flow as the other dialogs; confirm leads to blockUser with the comment's author id.
         */
        private void showBlockDialog(String name, Context context, BbsComment comment, View ignored) {
            if (listener.checkLogin()) {
                return;
            }
            String maskedName = maskName(name);
            String displayMessage = String.format(context.getString(R.string.block_msg), maskedName);
            CustomAlertDialog.AlertDialogBuilder builder = new CustomAlertDialog.AlertDialogBuilder(context);
            builder.setTitle(context.getString(R.string.alert_title));
            builder.setMessage(displayMessage);
            builder.setPositiveButton(context.getString(R.string.action_confirm), (dialog, action) -> {
                blockUser(comment, dialog, action);
            });
            builder.setNegativeButton(context.getString(R.string.action_cancel), null);
            builder.show();
        }

        private void blockUser(BbsComment comment, DialogInterface dialog, int action) {
            listener.block(comment.getUserId());
        }

        /**
         * Every branch below sets visibility, text and colour, because recycled holders would
         * otherwise keep the previous comment's state. The date shows only the time when year and
         * day-of-year both match today: 14:05 today is shown as "14:05", and the same time on
         * another day as "03/02 14:05". An unparseable date leaves the field blank.
         */
        void bind(BbsComment comment, int position) {

            Calendar commentDate = AppUtils.parseDateString(comment.getDate());
            if (commentDate != null) {
                Calendar current = Calendar.getInstance();
                DateFormat dateFormat;
                if (current.get(Calendar.YEAR) == commentDate.get(Calendar.YEAR)
                        && current.get(Calendar.DAY_OF_YEAR) == commentDate.get(Calendar.DAY_OF_YEAR)) {
                    dateFormat = timeFormat;
                } else {
                    dateFormat = dateTimeFormat;
                }
                dateView.setText(dateFormat.format(commentDate.getTime()));
            } else {
                dateView.setText("");
            }

            String nickname = comment.getUser();
            // The "User" fallback is used both for display and for the own-comment check against
            // the stored nickname.
            if (TextUtils.isEmpty(nickname)) {
                nickname = "User";
            }
            final Context context = itemView.getContext();
            final String appUser = PrefStore.getUserNick(context);
            boolean reported = listener.isReportedComment(comment.getNo());
            boolean blocked = listener.isBlockedUsrId(comment.getUserId());
            // A blocked author takes priority and shows only the unblock button. The user's own
            // comment, or one already reported, hides both buttons. Any other comment shows report
            // and block.
            if (blocked) {
                reportButton.setVisibility(View.GONE);
                blockButton.setVisibility(View.VISIBLE);
                blockButton.setText(R.string.unblock);
                // nickname is reassigned above, so the lambdas need this final copy.
                final String name = nickname;
                blockButton.setOnClickListener(v -> {
                    showUnblockDialog(name, context, comment, v);
                });
            } else if (nickname.equals(appUser) || reported) {
                reportButton.setVisibility(View.GONE);
                blockButton.setVisibility(View.GONE);
            } else {
                reportButton.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.VISIBLE);
                blockButton.setText(R.string.block);
                final String name = nickname;
                reportButton.setOnClickListener(v -> {
                    showReportDialog(name, context, comment, position, v);
                });
                blockButton.setOnClickListener(v -> {
                    showBlockDialog(name, context, comment, v);
                });
            }
            nicknameView.setText(nickname);
            // Blocked and reported comments are replaced by a placeholder in the reported colour;
            // other comments use the colour preference from PrefStore.
            if (blocked) {
                contentView.setTextColor(context.getResources().getColor(R.color.reported_comment_color, null));
                contentView.setText(context.getString(R.string.blocked_comment));
            } else if (reported) {
                contentView.setTextColor(context.getResources().getColor(R.color.reported_comment_color, null));
                contentView.setText(context.getString(R.string.reported_comment));
            } else {
                contentView.setTextColor(PrefStore.getCommentTextColor(context));
                contentView.setText(comment.getContentMessage());
            }

        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Skips null and any comment already present by equals. page > 0 appends to the end, while
     * page 0 or below inserts at the front. The list is then trimmed from the end, so 32 entries
     * lose indexes 31 and 30. No notify is sent, so the caller must refresh the RecyclerView.
     */
    public void addComment(BbsComment comment, int page) {
        if (comment != null && !comments.contains(comment)) {
            if (page > 0) {
                comments.add(comment);
            } else {
                comments.add(0, comment);
            }
        }

        if (comments.size() > MAX_COMMENT_SIZE) {
            for (int idx = comments.size() - 1; idx >= MAX_COMMENT_SIZE; idx--) {
                comments.remove(idx);
            }
        }

    }

    /**
     * Unlike addComment, this notifies the view right away.
     */
    public void clear() {
        comments.clear();

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return comments.size() + (showLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < comments.size() ? ITEM_VIEW_TYPE_COMMENT : ITEM_VIEW_TYPE_LOADING;
    }

    /**
     * Returns the date at index 0, where page-0 additions are inserted, or null for an empty list.
     */
    public String getRecentCommentDate() {
        if (!comments.isEmpty()) {
            return comments.get(0).getDate();
        }
        return null;
    }

    public boolean hasComments() {
        return !comments.isEmpty();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position check means the extra loading row is never bound.
        if (holder instanceof CommentViewHolder && position < comments.size()) {
            ((CommentViewHolder) holder).bind(comments.get(position), position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than the comment type gets the small loading layout.
        if (viewType == ITEM_VIEW_TYPE_COMMENT) {
            View itemView = inflater.inflate(R.layout.view_bbs_list_item, parent, false);
            return new CommentViewHolder(itemView);
        }

        View itemView = inflater.inflate(R.layout.view_loading_small, parent, false);
        return new LoadingViewHolder(itemView);
    }

    public void setShowLoading(boolean showLoading) {
        // The loading row is not shown; the flag is ignored.
    }

    /**
     * Fragment that supplies the login gate, the reported and blocked lookups, and the report,
     * block and unblock actions.
     */
    private CommentFragment listener;


    public BbsCommentAdapter(CommentFragment listener) {
        comments = new ArrayList<>();
        this.listener = listener;
    }

}
