/*
 * The feedback screen is driven by taps on the delegate's views. send reads the form on the
 * calling thread, guards with the delegate's isSending flag, and posts the upload to TaskExecutor.
 * The worker picks between a plain message post and a post with the log file, then reports only
 * success or failure to the delegate's handler by message code.
 */
package com.pelnemex.screenrecord.activity;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelnemex.errorinfo.UploadErrorManager;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.net.HttpPostLog;
import com.pelnemex.screenrecord.ui.delegate.FeedbackDelegate;
import com.pelnemex.screenrecord.util.ShareUtil;

/**
 * Feedback form (menu item 1): e-mail, title and content go to the support server through
 * HttpPostLog, with the running log attached while the log switch is on. The delegate shows the
 * result (feedback_send_suc and close, or feedback_send_fail) and clears isSending.
 */
public class FeedBackActivity extends BaseActivity<FeedbackDelegate> {

    /**
     * BaseActivity creates viewDelegate from this class.
     */
    @Override
    protected Class<FeedbackDelegate> getPresenterClass() {
        return FeedbackDelegate.class;
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        viewDelegate.setClickListener(clickListener);
    }

    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.all_layout:
                    // A tap anywhere on the background closes the keyboard.
                    viewDelegate.inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                case R.id.feedback_log_layout:
                    // The log switch is only a selection state, and send reads it when the form is
                    // submitted.
                    viewDelegate.logImg.setSelected(!viewDelegate.logImg.isSelected());
                    break;
                case R.id.feedback_send_btn:
                    send();
                    break;
                case R.id.tv_join_qq_group:
                    ShareUtil.openQqQrLink(FeedBackActivity.this, AboutUsActivity.QQ_GROUP_KEY);
                    break;
            }
        }
    };

    /**
     * Sends on a worker unless a send is under way. The title leads the description, since the
     * feedback data has only contact and description.
     */
    private void send() {
        final FeedbackDelegate form = viewDelegate;
        // Repeated taps are ignored while a send is running. Because the flag is set before the
        // worker starts, two quick taps still produce a single upload.
        if (form.isSending) {
            return;
        }
        form.isSending = true;
        // All texts are read here and captured as finals, so the worker only handles plain
        // strings.
        final String email = form.emailEdit.getText().toString().trim();
        String title = form.titleEdit.getText().toString().trim();
        String content = form.contentEdit.getText().toString().trim();
        // For example, title "Crash" and content "on start" give "Crash\non start". An empty title
        // gives the content alone.
        final String description = title.length() > 0 ? title + "\n" + content : content;
        // A null path means no file is attached and the plain message post is used.
        final String logPath = form.logImg.isSelected() ? GlobalApplication.runningLogPath : null;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String result;
                if (logPath != null) {
                    result = HttpPostLog.postMsgAndFile(email, description, logPath, false);
                } else {
                    result = HttpPostLog.postMsg(email, description, false);
                }
                // Only the isOk verdict on the server reply is passed on, as one of two message
                // codes to the delegate's handler.
                form.handler.sendEmptyMessage(UploadErrorManager.isOk(result) ? form.MSG_SEND_SUCCESS : form.MSG_SEND_FAIL);
            }
        });
    }
}
