/*
 * Shows a titled list of strings with OK and cancel buttons, using SelectableStringAdapter to mark
 * the current choice. Tapping an item only moves the pending selection in both the dialog and the
 * adapter. OK reports the chosen string and index, cancel reports no choice, and both then
 * dismiss. The listener is called without a null check, so it must be supplied.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.SelectableStringAdapter;

import java.util.List;

public class SelectDialog extends Dialog{

    String title;
    List<String> items;
    SelectableStringAdapter adapter;
    SelectListener listener;
    Context context;
    /**
     * Pending choice, starting at the constructor value; it must be a valid index into items by
     * the time OK is tapped, since OK reads items.get(selectedIndex).
     */
    int selectedIndex;


    public interface SelectListener{
        void onConfirm(String value, int index);
        void onCancel();
    }

    public SelectDialog(Context context, String title, List<String> items, int selectedIndex, SelectListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_set_normal);
        initViews();
    }

    private void initViews() {
        TextView title_tv = (TextView) findViewById(R.id.dialog_title);
        title_tv.setText(title);

        Button ok_btn = (Button) findViewById(R.id.dialog_ok_btn);
        Button cancel_btn = (Button) findViewById(R.id.dialog_cancel_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Example: start at 2, tap item 0, then OK gives onConfirm(items.get(0), 0).
               // Tapping cancel instead would call only onCancel.
               listener.onConfirm(items.get(selectedIndex), selectedIndex);
               dismiss();
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //取消操作
                listener.onCancel();
                dismiss();
            }
        });

        ListView listView = (ListView)findViewById(R.id.dialog_listview);
        // The adapter gets the same list and the starting index, so it marks the initial choice
        // before any tap.
        adapter = new SelectableStringAdapter(context,items, selectedIndex);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    selectedIndex = position;
                    adapter.setSelectedIndex(selectedIndex);
                }
            }
        });
    }
}
