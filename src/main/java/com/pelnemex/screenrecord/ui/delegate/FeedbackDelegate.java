/*
 * Feedback form screen with email, title and content fields chained through the keyboard's action
 * key, plus a log toggle, a send button and a group link. Every click is forwarded to the
 * inherited viewClickListener. The public main-looper handler receives MSG_SEND_SUCCESS or
 * MSG_SEND_FAIL; either one shows a toast and clears isSending, and success also finishes the
 * activity. During setup the email field is pushed down in proportion to the screen height, and
 * the keyboard is requested 200 ms later through MSG_SHOW_KEYBOARD.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.util.DensityUtils;

public class FeedbackDelegate extends BaseDelegate implements View.OnClickListener {
    RelativeLayout allLayout;
    LinearLayout backLayout;
    TextView titleTv;
    public EditText emailEdit, titleEdit, contentEdit;
    LinearLayout logLayout;
    public ImageView logImg;
    Button sendBtn;
    TextView qqGroupTv;
    public InputMethodManager inputMethodManager;

    /**
     * Reset to false when either send-result message is handled.
     */
    public boolean isSending = false;
    public final int MSG_SEND_SUCCESS = 0;
    public final int MSG_SEND_FAIL = 1;
    final int MSG_UNUSED_2 = 2;
    final int MSG_UNUSED_3 = 3;
    final int MSG_SHOW_KEYBOARD = 4;

    /**
     * Bound to the main looper, so the toasts, finish() and keyboard calls run on the UI thread
     * whichever thread sends the message.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_SUCCESS:
                    Toast.makeText(GlobalApplication.getInstance(), R.string.feedback_send_suc, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    isSending = false;
                    break;
                case MSG_SEND_FAIL:
                    isSending = false;
                    Toast.makeText(GlobalApplication.getInstance(), R.string.feedback_send_fail, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SHOW_KEYBOARD:
                    // This message is posted only at the end of initViews, so inputMethodManager
                    // and emailEdit already exist when it is handled.
                    inputMethodManager.showSoftInput(emailEdit, 0);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onInit() {
        super.onInit();
        // Obtained before initViews because the content field's action listener and the keyboard
        // message both use it.
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews();
    }

    private void initViews() {
        allLayout = (RelativeLayout) findView(R.id.all_layout);
        allLayout.setOnClickListener(this);

        backLayout = (LinearLayout) findView(R.id.back_layout);
        backLayout.setOnClickListener(this);

        titleTv = (TextView) findView(R.id.title_tv);
        titleTv.setText(R.string.mainMenu_feedback);

        emailEdit = (EditText) findView(R.id.feedback_email_edit);
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = ((WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int height = outMetrics.heightPixels;
        RelativeLayout.LayoutParams emailLp = (RelativeLayout.LayoutParams) emailEdit.getLayoutParams();
        // The top margin is the screen height × 400 / 1160 plus 30 dp converted to pixels. For
        // example, a 2320 px screen gives 800 px plus the 30 dp value. The multiplication happens
        // first in integer math, so the result is truncated only once.
        emailLp.topMargin = height * 400 / 1160 + DensityUtils.dp2px(getActivity(), 30);
        emailEdit.setLayoutParams(emailLp);
        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An unspecified or Done action moves focus to the title field and consumes the
                // event. Other actions, such as Next, return false and are left to the system.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                    titleEdit.requestFocus();
                    return true;
                } else {
                    return false;
                }

            }
        });
        titleEdit = (EditText) findView(R.id.feedback_title_edit);
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same rule as the email field, but focus moves on to the content field.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                    contentEdit.requestFocus();
                    return true;
                } else {
                    return false;
                }

            }
        });
        contentEdit = (EditText) findView(R.id.feedback_edit);
        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the last field, the action hides the keyboard instead of moving focus.
                // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                    inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                } else {
                    return false;
                }

            }
        });

        logLayout = (LinearLayout) findView(R.id.feedback_log_layout);
        logLayout.setOnClickListener(this);

        logImg = (ImageView) findView(R.id.feedback_log_img);
        // The log toggle starts in the selected state.
        logImg.setSelected(true);

        sendBtn = (Button) findView(R.id.feedback_send_btn);
        sendBtn.setOnClickListener(this);

        qqGroupTv = (TextView) findView(R.id.tv_join_qq_group);
        qqGroupTv.setOnClickListener(this);

        // Posted last, after every field has been found, so the handler can show the keyboard for
        // emailEdit.
        handler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, 200);
    }

    @Override
    public void onClick(View v) {
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_feedback;
    }
}
