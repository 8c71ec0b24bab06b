package com.pelnemex.screenrecord.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.SelectablePresenter;

/**
 * Single-choice list dialog. A tapped item is reported through the config's listener when the
 * dialog closes; closing it without a tap reports nothing.
 */
public class SettingDialog extends Dialog implements View.OnClickListener {

    DialogConfig info;
    TextView titleView;
    TextView tipsView;
    ImageView closeIcon;
    ListView listView;
    SelectablePresenter adapter;
    int selectedIndex;
    boolean picked;
    private final String tag = "SetNormalDialog";

    public SettingDialog(Context context, DialogConfig info) {
        super(context);
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting);

        titleView = (TextView)findViewById(R.id.tv_dialog_title);
        tipsView = (TextView)findViewById(R.id.tv_dialog_tips);
        closeIcon = (ImageView)findViewById(R.id.iv_dialog_close);
        listView = (ListView)findViewById(R.id.lv_list);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        initViews();
    }

    private void initViews() {
        // With a null config, the views stay blank and no dismiss listener is installed, so
        // nothing is reported.
        if(info == null){
            return;
        }

        adapter = new SelectablePresenter();
        selectedIndex = info.getSelectedIndex();
        adapter.addItems(info.getItems());
        adapter.setSelectedPosition(selectedIndex);

        titleView.setText(info.getTitle());
        tipsView.setText(info.getMessage());
        closeIcon.setOnClickListener(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is refreshed before dismissing, so the highlight updates for as long
                // as the list stays visible.
                selectedIndex = position;
                picked = true;
                adapter.setSelectedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
                dismiss();
            }
        });

        // Item taps, the close icon, back and outside touches all end here. Only a tap is reported,
        // so closing the dialog changes nothing.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(tag, "onDismiss");
                if(picked && info != null && info.getListener() != null){
                    info.getListener().onSelected(selectedIndex);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The only click source is the close icon. Dismissing it goes through the dismiss listener
        // like the other exits, and reports nothing.
        if(v.getId() == R.id.iv_dialog_close){
            dismiss();
        }
    }
}
