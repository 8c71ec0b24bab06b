/*
 * Runs the app-protection screen. A spinning loader shows while a TaskExecutor task reads the
 * installed apps and the stored protected packages. A main-looper handler then fills a list whose
 * rows can be toggled. A switch image shows and saves the protect-on flag in SettingManager, and
 * row taps count only while the switch is on. selectedApps is filled on the worker thread, handed
 * to the adapter as its starting selection, and turned into package names by getSelectedPackages.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.ProItemAdapter;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.FileEntry;
import com.pelnemex.screenrecord.util.DisplayUtil;
import com.pelnemex.screenrecord.util.NameOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProtectDelegate extends BaseDelegate implements View.OnClickListener{
    private final String tag="ProtectDelegate";
    /**
     * The worker posts this message code once appList and selectedApps are filled.
     */
    private final int MSG_APPS_LOADED=0;
    View topView;
    List<FileEntry> appList;
    ListView protectListView;
    LinearLayout backLayout;
    RelativeLayout listLayout;
    public ImageView switchImg;
    ImageView loadingImg;
    ProItemAdapter protectAdapter;
    private List<String> selectedPackages;
    /**
     * Holds the apps whose package name is in the stored protect list. It is filled by the loader
     * task before the list is shown.
     */
    private List<FileEntry> selectedApps = new ArrayList<>();

    @Override
    public void onInit() {
        super.onInit();
        initViews();
        loadAppsAsync();
    }

    private void initViews(){
        topView=findView(R.id.v_top_view);
        listLayout=(RelativeLayout)findView(R.id.list_layout);
        // The list stays hidden behind the spinning loader until setupList runs.
        listLayout.setVisibility(View.GONE);
        loadingImg=(ImageView)findView(R.id.loading_img);
        // Turns the image once about its own centre every 600 ms, repeating until setupList clears
        // the animation.
        RotateAnimation rotateAnimation = new RotateAnimation(0 ,360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(600);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        loadingImg.startAnimation(rotateAnimation);
        protectListView=(ListView)findView(R.id.pro_listview);
        backLayout=(LinearLayout)findView(R.id.back_layout);
        switchImg =(ImageView)findView(R.id.pro_switch_img);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        Log.i(tag,"isProtectToggle:"+ SettingManager.getInstance().isProtectApp());
        // When protection is already on, the switch starts selected and topView is hidden.
        // Otherwise both keep their layout state.
        if( SettingManager.getInstance().isProtectApp()){
            Log.i(tag,"ProtectToggle init ");
            switchImg.setSelected(true);
            topView.setVisibility(View.GONE);
        }

    }

    private void loadAppsAsync(){
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                appList= DisplayUtil.getAppList(getActivity());
                selectedPackages=SettingManager.getInstance().getProtectList();
                // Matching uses List.contains on package names. It runs before appList is sorted,
                // so selectedApps keeps the unsorted app order.
                for (FileEntry entry:appList){
                    if (selectedPackages.contains(entry.getPackageName()))
                        selectedApps.add(entry);
                }
                Collections.sort(appList,new NameOrderComparator());
                    // The handler is bound to the main looper, so setupList and its view changes
                    // run on the UI thread and not on the worker.
                    handler.sendEmptyMessage(MSG_APPS_LOADED);
            }
        });
    }

    Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==MSG_APPS_LOADED){
                setupList();
            }
        }
    };

    //initiate list and its adapter.
    private void setupList(){
        // Runs only after the load message, so appList is filled by the time the list is shown and
        // the loader stopped.
        listLayout.setVisibility(View.VISIBLE);
        loadingImg.clearAnimation();
        loadingImg.setVisibility(View.GONE);
        protectAdapter =new ProItemAdapter(getActivity(), appList);
        switchImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and saves it at once. Turning protection off also writes
                // back selectedPackages, the list that was read at load time.
                switchImg.setSelected(!switchImg.isSelected());
                SettingManager.getInstance().setProtectApp(switchImg.isSelected());
                if ( switchImg.isSelected()){
                    topView.setVisibility(View.GONE);
                }else {
                    topView.setVisibility(View.VISIBLE);
                    SettingManager.getInstance().setProtectList(selectedPackages);
                }
            }
        });
        // The apps matched at load become the adapter's starting selection.
        protectAdapter.setSelectedItems(selectedApps);
        protectListView.setAdapter(protectAdapter);
        protectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // Row taps are ignored while the switch is off.
               if (switchImg!=null && !switchImg.isSelected()) return;
               protectAdapter.toggleSelection(position);
            }
        });
    }

    /**
     * Builds a new list of package names. It is empty when nothing is selected. Until the list
     * has loaded it is the stored list, so leaving the screen early keeps that list.
     */
    public ArrayList<String> getSelectedPackages() {
        if (protectAdapter == null) {
            return SettingManager.getInstance().getProtectList();
        }
        ArrayList<String> protectedApps=new ArrayList<>();
        if (selectedApps!=null){
            for(FileEntry entry:selectedApps){
                protectedApps.add(entry.getPackageName());
            }
        }
        return protectedApps;
    }

    @Override
    public void onClick(View v) {
        // Forwards clicks to the shared view click listener when one is set. The back layout does
        // not come here; it finishes the activity itself.
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_protect;
    }
}
