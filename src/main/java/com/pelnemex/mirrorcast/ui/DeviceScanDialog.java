/*
 * Shows a dialog that lists the receivers currently connected through ChannelSocketServlet and
 * starts casting to the one the user taps. While the dialog is started it listens for DEVICE_UP
 * and DEVICE_DOWN events and rebuilds its list from the servlet's client map on the main thread,
 * swapping between a scanning view and the list. Tapping an entry sends a StartCast JSON message
 * to that client on a named background task, closes the dialog and reports the device's name and
 * IP to the listener given at construction.
 */
package com.pelnemex.mirrorcast.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.manager.CastEventBus;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mirrorcast.screencast.servlet.ChannelSocketServlet;
import com.pelnemex.mirrorcast.screencast.jetty.WebService;
import com.pelnemex.mirrorcast.util.NetUtil;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 设备扫描
 * </pre>
 */
public class DeviceScanDialog extends Dialog {
    private final String logTag = "ScanDialog";

    private Context context;
    private LayoutInflater inflater;
    private LinearLayout scanningView;
    private ListView deviceList;
    /**
     * Snapshot of the client map backing the adapter; it is only touched from main-thread code.
     */
    private List<ChannelSocketServlet.ChannelClient> devices = new ArrayList<>();
    private BaseAdapter adapter;
    private DeviceSelectListener callback;
    /**
     * Bound to the main looper so refreshes posted from event threads run where views may be
     * touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Both connect and disconnect of a receiver just trigger a full rebuild from the servlet's
     * client map.
     */
    private CastEventBus.CastCallback<Object> eventListener = new CastEventBus.CastCallback<Object>() {
        @Override
        public void onEvent(String event, Object data) {
            switch (event) {
                case "DEVICE_UP":
                case "DEVICE_DOWN":
                    refreshDevices();
                    break;
            }
        }
    };

    public DeviceScanDialog(Context context, DeviceSelectListener callback) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_scan);
        bindViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing before registering fills the list with clients that connected while the
        // dialog was not listening.
        refreshDevices();
        CastEventBus.getInstance().register(eventListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering on stop keeps the bus from calling into a dialog that is no longer
        // visible.
        CastEventBus.getInstance().unregister(eventListener);
    }

    private void refreshDevices() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Collection<ChannelSocketServlet.ChannelClient> clientList = ChannelSocketServlet.getClients().values();
                devices.clear();
                // With no clients the list is hidden and the scanning view shown instead.
                if (clientList.size() > 0) {
                    scanningView.setVisibility(View.GONE);
                    deviceList.setVisibility(View.VISIBLE);
                    devices.addAll(clientList);
                    adapter.notifyDataSetChanged();
                } else {
                    scanningView.setVisibility(View.VISIBLE);
                    deviceList.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindViews() {
        scanningView = (LinearLayout) findViewById(R.id.ll_scanning);
        deviceList = (ListView) findViewById(R.id.lv_device_list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return devices.size();
            }

            @Override
            public Object getItem(int position) {
                return devices.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows reuse a recycled view when given one and show only the client's IP.
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
                }
                TextView txtName = (TextView) convertView.findViewById(android.R.id.text1);
                txtName.setText(devices.get(position).getDeviceInfo().getIp());
                return convertView;
            }
        };
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a tap on a row that a refresh has just removed.
                if (position < devices.size()) {
                    final ChannelSocketServlet.ChannelClient client = devices.get(position);
                    Logger.d(logTag, "getStartCastJson():" + buildStartCastJson());
                    // Sending runs on the StartCast task so the message write stays off the main
                    // thread; the dialog closes and the listener is called without waiting for it.
                    TaskExecutor.getNamed("StartCast").execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(logTag, "Start Cast Message!");
                            ChannelSocketServlet.sendMessage(client, buildStartCastJson());
                        }
                    });
                    if (isShowing()) {
                        dismiss();
                    }
                    callback.onDeviceSelected(client.getDeviceInfo().getDeviceName(), client.getDeviceInfo().getIp());
                }
            }
        });
    }

    //构建请求开启镜像协议
    private String buildStartCastJson() {
        // Builds the StartCast request telling the receiver where to reach this device, e.g.
        // Action StartCast, this device's local IP and Port 5333 when the first probed port was
        // free; a JSONException is only printed, leaving whichever fields were already set.
        JSONObject json = new JSONObject();
        try {
            json.put("Action", "StartCast");
            json.put("IP", NetUtil.getLocalIp(GlobalApplication.getAppContext()));
            json.put("Port", WebService.serverPort);
            json.put("VersionCode", GlobalApplication.getVersionCode());
            json.put("IDCode", 80);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Implemented by the caller to learn which device was chosen; called from the item click after
     * the dialog has been dismissed.
     */
    interface DeviceSelectListener {
        void onDeviceSelected(String name, String ip);
    }
}
