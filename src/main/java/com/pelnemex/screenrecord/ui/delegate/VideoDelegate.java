/*
 * Runs a two-page video library screen: page 0 lists videos from the configured output folder and
 * page 1 lists every video found on the device. start() finds the views, underlines the first tab
 * and then builds the pager, and item callbacks are ignored until both list pages exist.
 * loadData() runs two background queries and posts their results to a main-thread handler, which
 * refills the page lists in place and decides whether the first-use tip overlay shows. A long
 * press or a select tap starts an edit mode with one selection list shared by both pages, and
 * changing page ends it and clears the selection. Button clicks go to an external click listener,
 * while helper methods build a rename text field and a list of the selected names for callers.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.StringListAdapter;
import com.pelnemex.screenrecord.adapter.ViewListPagerAdapter;
import com.pelnemex.screenrecord.activity.HomeActivity;
import com.pelnemex.screenrecord.activity.VideoPlayerActivity;
import com.pelnemex.screenrecord.model.VideoItem;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.ui.RecordListView;
import com.pelnemex.screenrecord.util.DensityUtils;
import com.pelnemex.screenrecord.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener only to pass clicks on to clickListener; the class handles none
 * of them itself.
 */
public class VideoDelegate extends BaseDelegate implements View.OnClickListener{
    private final String tag = "VideoDelegate";

    public TextView titleTabOne,titleTabTwo; //Tab标题
    private View selectedTab1,selectedTab2; //两个Tab的下划线，都在View中了。

    public RecordListView recordedView; //已录制
    public RecordListView allView; //全部视频
    public ViewPager viewPager; //ViewPager

    /**
     * This list object is given to the recorded page when it is built, and the handler later
     * clears and refills it in place, so the page and the delegate keep sharing the same instance.
     */
    public List<VideoItem> recordedVideos = new ArrayList<VideoItem>(); //数据，已录制
    public List<VideoItem> allVideos = new ArrayList<VideoItem>(); //数据，全部视频
    /**
     * Holds the current selection for whichever page was current when edit mode began; every item
     * in it has its selected flag set, and clearSelection resets those flags before emptying it.
     */
    public List<VideoItem> selectedVideos = new ArrayList<VideoItem>();

    public RelativeLayout shareLayout,
            renameLayout,
            deleteLayout,
            allSelectLayout;

    /**
     * Its selected state starts as the inverse of SettingManager.isLookType().
     */
    public ImageView lookWayImg;

    public LinearLayout firstTipsLayout;

    /**
     * Bound to the main looper so the loader threads in loadData can hand results to the UI.
     * Message 1 carries the loaded recorded list and message 2 the loaded full list.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The overlay is only decided when the matching page is current. If the recorded list
            // arrives while page 1 is showing, the list is refilled but the overlay is left as
            // page 1 set it.
            if (msg.what == 1){
                recordedVideos.clear();
                // The cast holds because loadData only ever sends a List<VideoItem> with what code
                // 1 or 2.
                recordedVideos.addAll((List<VideoItem>) msg.obj);
                recordedView.setLoading(false);
                recordedView.setItems(recordedVideos);
                if (viewPager.getCurrentItem() == 0){
                    if (SettingManager.getInstance().isVideoPlayerFirstTips()
                            && recordedView.layoutType == 1
                            && recordedVideos.size() > 0)
                        firstTipsLayout.setVisibility(View.VISIBLE);
                    else
                        firstTipsLayout.setVisibility(View.GONE);
                }
            }else if (msg.what == 2){
                allVideos.clear();
                allVideos.addAll((List<VideoItem>) msg.obj);
                allView.setLoading(false);
                allView.setItems(allVideos);
                if (viewPager.getCurrentItem() == 1){
                    if (SettingManager.getInstance().isVideoPlayerFirstTips()
                            && allView.layoutType == 1
                            && allVideos.size() > 0)
                        firstTipsLayout.setVisibility(View.VISIBLE);
                    else
                        firstTipsLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Slide-in banner driven by showCutSuccessTips; it is null until initViews runs, which is why
     * that method checks it.
     */
    RelativeLayout cutSuccessLayout;

    private RecordListView.RecordItemListener itemListener = new RecordListView.RecordItemListener() {
        @Override
        public void onItemLongClick(VideoItem item) {
            // Callbacks that arrive before initViewPager has built both pages are dropped.
            if (!isReady()) return;

            // A long press only starts a selection when nothing is selected yet; once something is
            // selected it does nothing, and further picks go through toggleSelect.
            if (selectedVideos.size() == 0) {
                item.setSelected(true);
                selectedVideos.add(item);
                enterEditMode();
                //选择模式，让Title显示标题
                String title = String.format(getActivity().getString(R.string.video_select_title),1);
                editTitleText.setText(title);

                // When the current page holds exactly one video, that single selection already
                // covers the page, so select-all is marked at once.
                if (currentTab == 0){
                    if (recordedVideos.size() == 1)  allSelectLayout.setSelected(true);
                }else {
                    if (allVideos.size() == 1)  allSelectLayout.setSelected(true);
                }
            }
        }

        @Override
        public void onItemClick(VideoItem item) {
            if (!isReady()) return;

            // In edit mode a tap toggles the item, and otherwise it opens the player on the item's
            // file path.
            if (editMode) {
                toggleSelect(item);
            } else {
                VideoPlayerActivity.launch(getActivity(), item.getPath());
            }
        }

        @Override
        public void onPlayClick(VideoItem item) {
            if (!isReady()) return;

            // This choice depends on whether anything is selected, not on editMode, so edit mode
            // with an empty selection still opens the player.
            if (selectedVideos.size()>0){
                toggleSelect(item);
            }else{
                VideoPlayerActivity.launch(getActivity(), item.getPath());
            }
        }

        @Override
        public void onSelectClick(VideoItem item) {
            if (!isReady()) return;
            // Always toggles; if this is the first item selected, toggleSelect also enters edit
            // mode.
            toggleSelect(item);
        }
    };


    @Override
    public void start() {
        // Order matters: updateTabs uses the underline and title views that initViews finds, and
        // the pages are built last, so isReady() stays false until initViewPager finishes.
        super.start();

        initViews();
        updateTabs(tabRecorded);
        initViewPager();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video;
    }

    private LinearLayout editBottomLayout;

    /**
     * Looks up the static views and sends their clicks to this. The edit title and bottom bar are
     * found here but only shown or hidden by enterEditMode and exitEditMode.
     */
    private void initViews() {

        //第一次进入提示层
        firstTipsLayout = (LinearLayout) findView(R.id.ll_first_tips);
        firstTipsLayout.setOnClickListener(this);
        // The tip stays hidden until a load result or a page change decides to show it.
        firstTipsLayout.setVisibility(View.GONE);


        findView(R.id.tv_i_know).setOnClickListener(this);

        cutSuccessLayout = (RelativeLayout) findView(R.id.rl_cut_suc);

        LinearLayout backLayout = (LinearLayout) findView(R.id.back_layout);
        backLayout.setOnClickListener(this);

        //底部按钮，及其点击事件
        shareLayout =  (RelativeLayout) findView(R.id.video_share_layout);
        renameLayout = (RelativeLayout) findView(R.id.video_rename_layout);
        deleteLayout = (RelativeLayout) findView(R.id.video_delete_layout);
        allSelectLayout = (RelativeLayout) findView(R.id.video_allselect_layout);

        //Tab的下划线
        selectedTab1 = findView(R.id.selected1);
        selectedTab2 = (View) findView(R.id.selected2);

        shareLayout.setOnClickListener(this);
        renameLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        allSelectLayout.setOnClickListener(this);

        //切换Tab时可以点击的Title按钮
        titleTabOne  = (TextView) findView(R.id.video_title_type_tv1);
        titleTabTwo = (TextView) findView(R.id.video_title_type_tv2);
        titleTabOne.setOnClickListener(this);
        titleTabTwo.setOnClickListener(this);

        editTitleText = (TextView)  findView(R.id.edit_title_tv);

        startRecordImg = (ImageView) findView(R.id.start_record_img);
        startRecordImg.setOnClickListener(this);

        lookWayImg = (ImageView) findView(R.id.change_lookway_img);
        lookWayImg.setOnClickListener(this);
        lookWayImg.setSelected(!SettingManager.getInstance().isLookType());

        editTitleLayout =  (RelativeLayout) findView(R.id.video_edit_title_layout);
        editBottomLayout =  (LinearLayout) findView(R.id.video_edit_bom_layout);
        // The edit title bar itself is a click target, so its clicks also reach clickListener.
        editTitleLayout.setOnClickListener(this);
    }

    public TextView editTitleText;

    /**
     * Compares the selection count with the size of the list for currentTab. Example: with 3
     * recorded videos, selecting the third makes 3 == 3 and marks select-all, and then deselecting
     * one gives 2 != 3 and clears it. An empty list with an empty selection counts as all
     * selected, since 0 == 0.
     */
    private void updateSelectAll(){
        //如果选中了所有视频，则全选按钮状态置为选中
        if(currentTab == tabRecorded && selectedVideos.size() == recordedVideos.size())
            allSelectLayout.setSelected(true);
        if(currentTab == tabAll && selectedVideos.size() == allVideos.size())
            allSelectLayout.setSelected(true);
        //如果没有全选所有视频，则全选按钮状态置为非选中
        if(currentTab == tabRecorded && selectedVideos.size() != recordedVideos.size())
            allSelectLayout.setSelected(false);
        if(currentTab == tabAll && selectedVideos.size() != allVideos.size())
            allSelectLayout.setSelected(false);
    }


    /**
     * Flips the item's flag and brings selectedVideos into line with it. The contains checks keep
     * duplicates out of the list. It then refreshes select-all and the title count, so selecting a
     * second item shows the title formatted with 2.
     */
    private void toggleSelect(VideoItem item) {

        item.setSelected(!item.isSelected());

        if (item.isSelected()) {
            if(!selectedVideos.contains(item)) {
                selectedVideos.add(item);

                //如果选中了item且不在编辑模式，开启编辑模式
                if (selectedVideos.size() > 0) {
                    // enterEditMode returns early when already editing, so only the first
                    // selection actually changes the layout.
                    enterEditMode();
                }
            }
        } else {
            if(selectedVideos.contains(item)) {
                // Removing the last item leaves edit mode on with a count of 0; only exitEditMode
                // leaves it.
                selectedVideos.remove(item);
            }
        }

        updateSelectAll();

        String title = String.format(getActivity().getString(R.string.video_select_title), selectedVideos.size());
        editTitleText.setText(title);
    }

    /**
     * ViewPager及其适配器，根据当前ViewPager的页面，更新当前Tab的状态。
     */
    private void initViewPager() {
        // Page 0 is the recorded list and page 1 the full list, which matches tabRecorded and
        // tabAll and the handler's what codes 1 and 2.
        viewPager = (ViewPager) findView(R.id.viewpager);
        List<View> list = new ArrayList<>();
        recordedView = new RecordListView(getActivity(), recordedVideos, itemListener);
        allView = new RecordListView(getActivity(), allVideos, itemListener);

        list.add(recordedView);
        list.add(allView);
        ViewListPagerAdapter adapter = new ViewListPagerAdapter(list);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int page) {
            }

            @Override
            public void onPageSelected(int page) {
                // Leaving edit mode on every page change keeps a selection from spanning both
                // lists and clears the selected flags.
                exitEditMode();

                if (page == 0){
                    updateTabs(tabRecorded);
                    // Uses the page's own getData() rather than the delegate's list to decide the
                    // overlay.
                    if (SettingManager.getInstance().isVideoPlayerFirstTips()
                            && recordedView.layoutType == 1
                            && recordedView.getData().size() > 0){
                        VideoDelegate.this.firstTipsLayout.setVisibility(View.VISIBLE);
                    }else
                        VideoDelegate.this.firstTipsLayout.setVisibility(View.GONE);
                }else{
                    updateTabs(tabAll);
                    if (SettingManager.getInstance().isVideoPlayerFirstTips()
                            && allView.layoutType == 1
                            && allView.getData().size() > 0){
                        VideoDelegate.this.firstTipsLayout.setVisibility(View.VISIBLE);
                    }else
                        VideoDelegate.this.firstTipsLayout.setVisibility(View.GONE);
                }

            }
        });

        viewPager.setAdapter(adapter);
    }

    /**
     * These values equal the pager indices, and updateTabs switches on the same 0 and 1.
     */
    public final int tabRecorded = 0;
    public final int tabAll = 1;

    public boolean editMode = false; //是否处于编辑模式
    /**
     * Only enterEditMode assigns this, so it records the page where the current selection began
     * and can differ from the pager outside edit mode.
     */
    public int currentTab = 0; //0表示 已录制，1表示全部视频。

    /**
     * 　进行列表的编辑操作，和取消列表的编辑操作时调用这两个方法。
     * 　前提条件：列表可以进行编辑操作
     */
    private void enterEditMode() {
        // Repeat calls do nothing, so currentTab keeps the page captured when editing began.
        if (editMode || !isReady()) return;

        currentTab = viewPager.getCurrentItem();
        // Both pages switch to edit mode even though only the current page can hold selections.
        recordedView.setEditMode(true);
        allView.setEditMode(true);


        editMode = true;
        editTitleLayout.setVisibility(View.VISIBLE);
        editBottomLayout.setVisibility(View.VISIBLE);

    }

    public void exitEditMode() {
        // Outside edit mode this returns at once, and the selection is left as it is.
        if (!editMode || !isReady()) return;

        recordedView.setEditMode(false);
        allView.setEditMode(false);

        editMode = false;
        editTitleLayout.setVisibility(View.GONE);
        editBottomLayout.setVisibility(View.GONE);

        clearSelection();
        // Select-all is cleared by hand because clearSelection only resets the items.
        allSelectLayout.setSelected(false);
    }

    /**
     * 清除当前选中的item。
     */
    public void clearSelection() {
        // The flags are reset on the items themselves so the lists stop showing them as checked
        // once the list is emptied.
        for (VideoItem item : selectedVideos)
            item.setSelected(false);
        selectedVideos.clear();
    }

    /**
     * 切换页面时，更新Tab下划线的颜色及Tab标题的选中状态。
     * @param currentItem   页面位置。
     */
    private void updateTabs(int currentItem) {
        // Any value other than 0 or 1 leaves the tabs unchanged.
        switch (currentItem) {
            case 0:
                selectedTab1.setBackgroundColor(getActivity().getResources().getColor(R.color.textcolor_purple));
                selectedTab2.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                titleTabOne.setSelected(true);
                titleTabTwo.setSelected(false);
                break;
            case 1:
                selectedTab1.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                selectedTab2.setBackgroundColor(getActivity().getResources().getColor(R.color.textcolor_purple));
                titleTabTwo.setSelected(true);
                titleTabOne.setSelected(false);
                break;
            default:
                break;
        }
    }
    /**
     * Builds an unattached EditText whose RelativeLayout.LayoutParams suit a RelativeLayout
     * parent. It is 35dp high and full width, with 18dp left, right and top margins and an 80dp
     * bottom margin.
     */
    public EditText createRenameEditText() {
        EditText nameET = new EditText(getActivity());
        nameET.setBackgroundResource(R.drawable.edit_shape_white);
        nameET.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
        // The later setPadding call replaces this one, so the final padding is 12dp on the left
        // and right and 0 on the top and bottom.
        nameET.setPadding(DensityUtils.dp2px(getActivity(),5),0,0,
                DensityUtils.dp2px(getActivity(),5));
        int topMargin = DensityUtils.dp2px(getActivity(),80);
        int sideMargin = DensityUtils.dp2px(getActivity(),18);
        RelativeLayout.LayoutParams editParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtils.dp2px(getActivity(),35));
        // The value named topMargin is the 80dp used as the bottom margin, and sideMargin supplies
        // the other three.
        editParams.bottomMargin = topMargin;
        editParams.leftMargin = sideMargin;
        editParams.rightMargin = sideMargin;
        editParams.topMargin = sideMargin;
        nameET.setHint(R.string.video_rename_dialog_edit_hint);
        nameET.setHintTextColor(getActivity().getResources().getColor(R.color.textcolor_edit_hint_gray));
        nameET.setPadding(DensityUtils.dp2px(getActivity(),12),0,DensityUtils.dp2px(getActivity(),12),0);
        // Converts 38 px to sp for the text size.
        nameET.setTextSize(DensityUtils.px2sp(getActivity(),38f));
        nameET.setCursorVisible(true);
        // Rejects a whole inserted chunk if any character is not a letter, digit, underscore or
        // hyphen. Typing or pasting "my video" inserts nothing because the space fails and "" is
        // returned, while "clip_01" passes and null keeps it as typed. Character.isLetterOrDigit
        // also accepts non-ASCII letters. The LengthFilter that follows caps the name at 30
        // characters.
        nameET.setFilters(new InputFilter[] { new InputFilter() {
                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            if (!Character.isLetterOrDigit(source.charAt(i))
                                    && !Character.toString(source.charAt(i)).equals("_")
                                    && !Character.toString(source.charAt(i)).equals("-")) {
                                return "";
                            }
                        }
                        return null;
                    }
                }, new InputFilter.LengthFilter(30) });
        DensityUtils.setCursorColor(nameET,getActivity().getResources().getColor(R.color.black));
        nameET.setTextColor(getActivity().getResources().getColor(R.color.textcolor_drakBlack));
        nameET.setLayoutParams(editParams);
        return nameET;
    }

    /**
     * 两个列表都已经初始化了，才可以接受点击事件。
     * @return 返回列表是否都已经初始化。
     */
    public boolean isReady(){
        // Both pages are created together in initViewPager, so this is false only before that
        // runs.
        return recordedView != null && allView !=null;
    }

    /**
     * Snapshots the names of selectedVideos at call time into a white, divider-free list that has
     * 18dp padding on every side and a height taken from the delete_dialog_height dimension.
     */
    public ListView createDeleteListView() {
        ListView listView = new ListView(getActivity());
        listView.setDivider(null);
        int topMargin = DensityUtils.dp2px(getActivity(),18);
        int sideMargin = DensityUtils.dp2px(getActivity(),18);
        RelativeLayout.LayoutParams editParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getActivity().getResources().getDimensionPixelSize(R.dimen.delete_dialog_height));
        listView.setPadding(sideMargin,topMargin,sideMargin,topMargin);
        listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        List<String> strings = new ArrayList<>();
        for (VideoItem selectedVideo : selectedVideos) {
            strings.add(selectedVideo.getName());
        }
        listView.setAdapter(new StringListAdapter(getActivity(), strings));
        listView.setLayoutParams(editParams);
        return listView;
    }

    /**
     * 返回主页
     */
    public void goToMainUi() {
        // Starts HomeActivity, applies the slide transition, then finishes this activity so that
        // going back does not return here.
        Log.i(tag, "toMainUI");
        Intent i = new Intent(getActivity(), HomeActivity.class);
        getActivity().startActivity(i);
        getActivity().overridePendingTransition(R.anim.translate_left_in,
                R.anim.translate_right_out);
        getActivity().finish();
    }

    ImageView startRecordImg;


    private RelativeLayout editTitleLayout;

    /**
     * Both loading spinners are posted to the main looper so that setLoading runs on the UI
     * thread, and pages that are not built yet are skipped. The two queries run on separate named
     * executors, so their results can arrive in either order, and each page updates on its own.
     */
    public void loadData(){
        Logger.log(tag, "loadData()!");
        if (recordedView != null)
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordedView.setLoading(true);
                }
            },1);
        if (allView != null)
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    allView.setLoading(true);
                }
            },1);
        TaskExecutor.getNamed("video_load_part").execute(new Runnable() {
            @Override
            public void run() {
                String savePath = SettingManager.getInstance().getOutFolder();
                String sdRoot = StorageManager.getSdcardPath();
                // The app-private data folder under the sdcard root; save paths below it are
                // treated like paths off the sdcard.
                String sdPrivatePath = new File(StorageManager.getSdcardPath(),"/Android/data/").getAbsolutePath();
                Log.d(tag,"fileDirPath:" + sdPrivatePath);
                // An empty output folder shows a toast and sends no message 1, so the recorded
                // page keeps the loading state set above.
                if (TextUtils.isEmpty(savePath)){
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoDelegate.this.getActivity(), R.string.save_path_error, Toast.LENGTH_SHORT).show();
                        }
                    },10);
                    return;
                }
                List<VideoItem> recordVideos;
                // Paths under the sdcard root but outside Android/data use queryVideosInDir, and
                // every other path uses queryVideosWithMetadata. For example, <sdcard>/Movies/rec
                // takes the first query and <sdcard>/Android/data/pkg/files takes the second.
                if (savePath.startsWith(sdRoot) && !savePath.startsWith(sdPrivatePath)) {
                    recordVideos = MediaUtils.queryVideosInDir(getActivity(), SettingManager.getInstance().getOutFolder());
                } else {
                    recordVideos = MediaUtils.queryVideosWithMetadata(getActivity(), SettingManager.getInstance().getOutFolder());
                }
                Log.d(tag,"savePath:" + SettingManager.getInstance().getOutFolder() + " recordVideos:" + recordVideos.size());
                // The main thread refills recordedVideos in place (message 1), since the screen
                // reads it there.
                uiHandler.obtainMessage(1, recordVideos).sendToTarget();
            }
        });
        TaskExecutor.getNamed("video_load_all").execute(new Runnable() {
            @Override
            public void run() {
                // The full-device query carries no path check, and its result goes to the handler
                // as message 2.
                List<VideoItem> localVideos = MediaUtils.getAllVideos(getActivity());
                uiHandler.obtainMessage(2, localVideos).sendToTarget();
            }
        });
    }

    /**
     * Works only when the banner is not already visible, so calls while it is showing, including
     * during the slide-out, are ignored. It slides up from 300px below over 300ms, waits 4000ms
     * from the start, slides back down 300px and is set to GONE when that animation ends.
     */
    public void showCutSuccessTips(){
        if (cutSuccessLayout != null && cutSuccessLayout.getVisibility() != View.VISIBLE){
            cutSuccessLayout.setVisibility(View.VISIBLE);
            // Clearing first stops any animation still attached before the new slide-in starts.
            cutSuccessLayout.clearAnimation();
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 300, 0);
            translateAnimation.setDuration(300);
            cutSuccessLayout.startAnimation(translateAnimation);

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cutSuccessLayout.clearAnimation();
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 300);
                    translateAnimation.setDuration(300);
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            cutSuccessLayout.clearAnimation();
                            cutSuccessLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    cutSuccessLayout.startAnimation(translateAnimation);
                }
            },4000);
        }
    }

    @Override
    public void onClick(View v) {
        if (clickListener!=null)
            clickListener.onViewClick(v);
    }
}
