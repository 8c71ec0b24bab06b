/*
 * Shows the storage choice for the output folder. loadStoragePaths turns the paths from
 * StorageManager into at most two StorageInfo entries: phone memory first, then the SD card. Each
 * entry holds its sizes and whether the saved output folder lies on it. initViews fills the
 * internal and external rows from that list by index and hides rows that have no entry. It marks
 * the row that holds the output folder and draws used space as a percentage bar. Row and back
 * clicks go to the shared view click listener, and the public views and storagePaths are open to
 * the code that handles those clicks.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.StorageInfo;
import com.pelnemex.screenrecord.util.StorageUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StoragePathDelegate extends BaseDelegate implements View.OnClickListener {
    LinearLayout backLayout;
    TextView titleTv;
    public TextView savePathBtn;
    RelativeLayout internalLayout;
    RelativeLayout externalLayout;
    public ImageView pathImgIn ,pathImgEx ,checkedImgIn ,checkedImgEx;
    ProgressBar blockBarIn ,blockBarEx;
    TextView blockTvIn,blockTvEx;
    /**
     * Entries are in the order loadStoragePaths adds them. initViews shows index 0 in the internal
     * row and index 1 in the external row.
     */
    public List<StorageInfo> storagePaths = new ArrayList<>();

    @Override
    public void onInit() {
        super.onInit();
        initViews();
    }

    /**
     * Returns an empty list when StorageManager gives null or when neither path exists. If reading
     * sizes throws, the error is logged and the entries built so far are kept.
     */
    public List<StorageInfo> loadStoragePaths(Context context) {
        List<String> paths = StorageManager.getStoragePaths();
        List<StorageInfo> newPaths = new ArrayList<>();
        if (paths != null) {
            String strSecondPathString = "";
            // At first the path at index 1 is the SD card candidate and the one at index 0 is
            // phone memory. A missing entry stays as the empty string.
            if (paths.size() > 1) {
                strSecondPathString = paths.get(1);
                Log.i("strSecondPathString", strSecondPathString);
            }
            String strExternlPahtString = "";
            if (paths.size() > 0) {
                strExternlPahtString = paths.get(0);
                Log.i("strExternlPahtString", strExternlPahtString);
            }
            // The path that holds the app's log directory is treated as the internal storage
            if (!"".equals(strSecondPathString) && !TextUtils.isEmpty(strSecondPathString) && StorageUtil.logPath.startsWith(strSecondPathString)) {
                String tem = strSecondPathString;
                strSecondPathString = strExternlPahtString;
                strExternlPahtString = tem;
            }
            try {
                File ExternlPath = new File(strExternlPahtString);
                File SecondPath = new File(strSecondPathString);
                DecimalFormat decimalFormat = new DecimalFormat("##0.00");

                if (ExternlPath.exists()) {
                    StorageInfo storageInfo = new StorageInfo();
                    // StatFs gives the block size, free blocks and total blocks of the mount.
                    // Bytes are blocks times block size.
                    StatFs statfs = new StatFs(ExternlPath.getPath());
                    long nBlocSize = statfs.getBlockSize();
                    int nAvailaBlock = statfs.getAvailableBlocks();
                    long nTotalBlocks = statfs.getBlockCount();
                    // The int block count times the long block size is computed in long before it
                    // becomes a double. For example, 1,000,000 free blocks of 4096 bytes give
                    // 4,096,000,000 bytes.
                    double availableExternlPathSize = (nAvailaBlock * nBlocSize);
                    double totalExternlPathSize = (nTotalBlocks * nBlocSize);
                    Logger.debug("ExternlPahtSize", totalExternlPathSize + "");
                    // The entry is selected when the saved output folder starts with this mount
                    // path, a plain string prefix test.
                    if (SettingManager.getInstance().getOutFolder().startsWith(strExternlPahtString)) {
                        storageInfo.setSelected(true);
                    } else {
                        storageInfo.setSelected(false);
                    }
                    Log.i("ExternlPath", strExternlPahtString);
                    Log.i("shareutil path", SettingManager.getInstance().getOutFolder());
                    storageInfo.setTotalSize(totalExternlPathSize);
                    storageInfo.setAvailableSize(availableExternlPathSize);
                    storageInfo.setPath(strExternlPahtString);
                    // Sizes are shown in GB of 1024^3 bytes with two decimals, so 4,096,000,000
                    // bytes shows as 3.81GB.
                    storageInfo.setSizeText(String.format(context.getString(R.string.save_pic_path_block), decimalFormat.format(availableExternlPathSize / (1024 * 1024 * 1024)) + "GB", decimalFormat.format(totalExternlPathSize / (1024 * 1024 * 1024)) + "GB"));
                    storageInfo.setName(context.getString(R.string.phone_memory));
                    newPaths.add(storageInfo);
                }
                // After the swap, the first path is always labelled phone memory and this second
                // one the SD card.
                if (SecondPath.exists()) {
                    StorageInfo storageInfo = new StorageInfo();
                    StatFs statfs = new StatFs(SecondPath.getPath());
                    long nBlocSize = statfs.getBlockSize();
                    long nTotalBlocks = statfs.getBlockCount();
                    long nAvailaBlock = statfs.getAvailableBlocks();
                    double totalSecondPathSize = nTotalBlocks * nBlocSize;
                    double availableSecondPathSize = nAvailaBlock * nBlocSize;
                    Logger.debug("SecondPathSize", totalSecondPathSize + "");
                    Log.i("availableSecondPathSize", availableSecondPathSize + "");
                    if (SettingManager.getInstance().getOutFolder().startsWith(strSecondPathString)) {
                        storageInfo.setSelected(true);
                    } else {
                        storageInfo.setSelected(false);
                    }
                    storageInfo.setTotalSize(totalSecondPathSize);
                    storageInfo.setAvailableSize(availableSecondPathSize);
                    storageInfo.setSizeText(String.format(context.getString(R.string.save_pic_path_block), decimalFormat.format(availableSecondPathSize / (1024 * 1024 * 1024)) + "GB", decimalFormat.format(totalSecondPathSize / (1024 * 1024 * 1024)) + "GB"));
                    storageInfo.setPath(strSecondPathString);
                    storageInfo.setName(context.getString(R.string.sdcard));
                    newPaths.add(storageInfo);
                }
            } catch (Exception e) {
                Logger.error(e, "设置路径界面 获取SD卡路径大小出错！");

            }
        }

        return newPaths;
    }

    private void initViews(){
        storagePaths = loadStoragePaths(getActivity());
        // Sizes get two decimals here because initViews builds its own size text instead of using
        // each entry's sizeText.
        DecimalFormat sizeFormat=new DecimalFormat("###0.00");
        titleTv=(TextView)findView(R.id.title_tv);
        titleTv.setText(R.string.set_out_folder);
        backLayout =(LinearLayout)findView(R.id.back_layout);
        backLayout.setOnClickListener(this);
        pathImgIn=(ImageView)findView(R.id.path_img_in);
        pathImgEx=(ImageView)findView(R.id.path_img_ex);
        checkedImgIn=(ImageView)findView(R.id.checked_img_in);
        checkedImgEx=(ImageView)findView(R.id.checked_img_ex);
        blockBarIn=(ProgressBar)findView(R.id.Block_bar_in);
        blockBarEx=(ProgressBar)findView(R.id.Block_bar_ex);
        blockTvIn=(TextView)findView(R.id.Block_tv_in);
        blockTvEx=(TextView)findView(R.id.Block_tv_ex);
        savePathBtn =(TextView)findView(R.id.savePath_btn);
        internalLayout =(RelativeLayout)findView(R.id.internal_layout);
        internalLayout.setOnClickListener(this);
        externalLayout =(RelativeLayout)findView(R.id.external_layout);
        externalLayout.setOnClickListener(this);
        // With exactly one entry, the external row and the internal divider are hidden. With none,
        // the internal row and the external divider are hidden. With two, both rows keep their
        // layout visibility.
        if (storagePaths.size()<2&&storagePaths.size()>0){
            externalLayout.setVisibility(View.GONE);
           findView(R.id.in_driverLine).setVisibility(View.GONE);
        }else if(storagePaths.size()<1){
                internalLayout.setVisibility(View.GONE);
            findView(R.id.ex_driverLine).setVisibility(View.GONE);
        }
        if (storagePaths.size()>0){
            // When the output folder does not start with this path, the row marks keep their
            // layout state.
            if (SettingManager.getInstance().getOutFolder().startsWith(storagePaths.get(0).getPath())){
                pathImgIn.setSelected(true);
                pathImgEx.setSelected(false);
                checkedImgIn.setVisibility(View.VISIBLE);
                checkedImgEx.setVisibility(View.GONE);
            }
            blockTvIn.setText(String.format(getActivity().getString(R.string.save_pic_path_block),sizeFormat.format(storagePaths.get(0).getAvailableSize()/ (1024 * 1024 * 1024))+"GB",sizeFormat.format(storagePaths.get(0).getTotalSize()/ (1024 * 1024 * 1024))+"GB"));
            blockBarIn.setMax(100);
            double usedInSize=storagePaths.get(0).getTotalSize()-storagePaths.get(0).getAvailableSize();
            // Used space becomes an integer percent on a 0 to 100 bar. 64 GB total with 16 GB free
            // gives 48/64*100 = 75. A total size of 0 gives NaN, which the int cast turns into 0.
            blockBarIn.setProgress((int)(usedInSize/storagePaths.get(0).getTotalSize()*100));
        }
        if (storagePaths.size()>1){
            // This check runs after the internal one, so if both paths prefix the output folder,
            // the external row ends up marked.
            if (SettingManager.getInstance().getOutFolder().startsWith(storagePaths.get(1).getPath())){
                pathImgEx.setSelected(true);
                pathImgIn.setSelected(false);
                checkedImgEx.setVisibility(View.VISIBLE);
                checkedImgIn.setVisibility(View.GONE);
            }
            blockTvEx.setText(String.format(getActivity().getString(R.string.save_pic_path_block),sizeFormat.format(storagePaths.get(1).getAvailableSize()/ (1024 * 1024 * 1024))+"GB",sizeFormat.format(storagePaths.get(1).getTotalSize()/ (1024 * 1024 * 1024))+"GB"));
            double usedExSize=storagePaths.get(1).getTotalSize()-storagePaths.get(1).getAvailableSize();
            // setMax is not called for this bar, so the percentage is drawn against the maximum
            // the bar already has; a ProgressBar's default maximum is 100.
            blockBarEx.setProgress((int)(usedExSize/storagePaths.get(1).getTotalSize()*100));
        }
        // The button text is the dialog_folder label followed by the current output folder path.
        savePathBtn.setText(getActivity().getString(R.string.dialog_folder)+SettingManager.getInstance().getOutFolder());
    }

    @Override
    public void onClick(View v) {
        // Forwards back and row clicks to the shared view click listener when one is set.
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }

    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_mainpath;
    }
}
