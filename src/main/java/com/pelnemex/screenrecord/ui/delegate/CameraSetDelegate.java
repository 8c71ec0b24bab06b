/*
 * Shows the camera overlay settings. Each row's label is derived from a value stored in
 * SettingManager, and rows are locked or unlocked according to whether RecordController reports an
 * active recording. onInit builds the views first and then applies that lock. When idle with shape
 * 1, it also forces the scale to 2 and locks the scale row. On a device whose model lowercases to
 * "xt1079", the facing is saved as 0 and the facing row stays locked, because updateRecordingState
 * skips that row for the same model. All clicks are forwarded to the inherited viewClickListener.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;

public class CameraSetDelegate extends BaseDelegate implements View.OnClickListener {
    private final String TAG = "CameraSetDelegate";
    public ImageView moveSwitchImg;
    public TextView cmaTv, scaleTv, sizeTv, tranTv, shapeTv;
    public RelativeLayout cmaLayout, scaleLayout, sizeLayout, shapeLayout;

    @Override
    public void onInit() {
        super.onInit();
        initViews();
        Log.i(TAG, "是否在录制：" + RecordController.getInstance().isRecording());
        // During a recording, the facing and shape rows are locked; the scale and size rows are
        // locked only when the shape is 1.
        if (RecordController.getInstance().isRecording()) {
            updateRecordingState(true);
        } else {
            updateRecordingState(false);
            // This must run after updateRecordingState(false), which has just unlocked the scale
            // row. With shape 1 the scale is saved as 2, which getScaleText shows as 1:1, and the
            // row is locked again. Any other shape leaves the row open.
            if (SettingManager.getInstance().getCameraShape() == 1) {
                SettingManager.getInstance().setCameraScale(getActivity(), 2);
                scaleTv.setText(getScaleText());
                scaleLayout.setEnabled(false);
                scaleLayout.setClickable(false);
                setChildrenLocked(scaleLayout, true);
            } else {
                scaleLayout.setEnabled(true);
                scaleLayout.setClickable(true);
                setChildrenLocked(scaleLayout, false);
            }
        }
    }

    /**
     * Locks the rows while recording and unlocks them otherwise. The child views follow the same
     * state through setChildrenLocked.
     */
    public void updateRecordingState(boolean isRecording) {
        // The empty branch leaves the facing row exactly as initViews set it on this model, so it
        // is never unlocked there.
        if (Build.MODEL.toLowerCase().equals("xt1079")) {
        } else {
            cmaLayout.setEnabled(!isRecording);
            cmaLayout.setClickable(!isRecording);
            setChildrenLocked(cmaLayout, isRecording);
        }
        shapeLayout.setEnabled(!isRecording);
        shapeLayout.setClickable(!isRecording);
        setChildrenLocked(shapeLayout, isRecording);

        // Because && binds tighter than ||, this reads as (shape == 1 && recording) || !recording.
        // When idle, the scale and size rows are always unlocked. When recording, they are locked
        // only for shape 1; for other shapes they keep whatever state they had.
        if (SettingManager.getInstance().getCameraShape() == 1 && isRecording || !isRecording) {
            scaleLayout.setEnabled(!isRecording);
            scaleLayout.setClickable(!isRecording);
            setChildrenLocked(scaleLayout, isRecording);
            sizeLayout.setEnabled(!isRecording);
            sizeLayout.setClickable(!isRecording);
            setChildrenLocked(sizeLayout, isRecording);
        }

    }

    /**
     * 获取摄像头正反面显示值
     */
    public String getCameraFacingText() {
        String facingText = "";
        // Orientation 1 picks the set_camera_back string. Any other value, including 0, picks
        // set_camera_face.
        if (SettingManager.getInstance().getCameraOrientation() == 1) {
            facingText = getActivity().getString(R.string.set_camera_back);
        } else {
            facingText = getActivity().getString(R.string.set_camera_face);
        }
        return facingText;
    }

    /**
     * 获取摄像头图像大小值
     */
    public String getCameraSizeText() {
        String sizeText = "";
        int size = SettingManager.getInstance().getCameraSize();
        // Size 0 gives the big label and 2 gives the small label. Every other value, including 1
        // or an out-of-range number, falls through to the middle label.
        if (size == 0) {
            sizeText = getActivity().getString(R.string.set_camera_size_big);
        } else if (size == 2) {
            sizeText = getActivity().getString(R.string.set_camera_size_small);
        } else {
            sizeText = getActivity().getString(R.string.set_camera_size_mid);
        }
        return sizeText;
    }

    /**
     * 获取摄像头窗口显示比例值
     */
    public String getScaleText() {
        String scaleText = "";
        int scale = SettingManager.getInstance().getCameraScale();
        // Scale 1 gives "16:9" and 2 gives "1:1". Any other value, such as 0, gives "4:3".
        if (scale == 1) {
            scaleText = "16:9";
        } else if (scale == 2) {
            scaleText = "1:1";
        } else {
            scaleText = "4:3";
        }
        return scaleText;
    }

    /**
     * 获取摄像头窗口显示形状值
     */
    public String getShapeText() {
        String shapeText = "";
        // Only shape 0 gets the square label. Every other value gets the circle label, which
        // matches the shape == 1 checks used for locking.
        if (SettingManager.getInstance().getCameraShape() == 0) {
            shapeText = getActivity().getString(R.string.camera_square);
        } else {
            shapeText = getActivity().getString(R.string.camera_circle);
        }
        return shapeText;
    }

    /**
     * 获取摄像头透明度值
     */
    public String getTransparencyText() {
        String tranText = "";
        int tran = SettingManager.getInstance().getCameraTran();
        // Levels 1 to 4 map to 20% steps; for example, 3 gives "60%". Level 0 and any value
        // outside 1 to 4 show "0%".
        if (tran == 4) {
            tranText = "80%";
        } else if (tran == 3) {
            tranText = "60%";
        } else if (tran == 2) {
            tranText = "40%";
        } else if (tran == 1) {
            tranText = "20%";
        } else {
            tranText = "0%";
        }
        return tranText;
    }

    /**
     * Enables or disables every direct child of the group. Deeper descendants are not touched.
     * Children are made non-clickable in both cases, so taps reach the parent layout and its
     * listener. A null group is ignored.
     */
    public void setChildrenLocked(ViewGroup group, boolean locked) {
        if (group == null) {
            return;
        }
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = group.getChildAt(i);
            if (view != null) {
                view.setEnabled(!locked);
                view.setClickable(false);
            }
        }
    }

    private void initViews() {
        findView(R.id.back_layout).setOnClickListener(this);
        ((TextView) findView(R.id.title_tv)).setText(R.string.set_camera_detailset);

        cmaLayout = (RelativeLayout) findView(R.id.set_camera_cma_layout);
        cmaLayout.setOnClickListener(this);

        shapeLayout = (RelativeLayout) findView(R.id.set_camera_shape_layout);
        shapeLayout.setOnClickListener(this);

        cmaTv = (TextView) findView(R.id.set_camera_cma_tv);
        cmaTv.setText(getCameraFacingText());

        scaleLayout = (RelativeLayout) findView(R.id.set_camera_scale_layout);
        scaleLayout.setOnClickListener(this);
        scaleTv = (TextView) findView(R.id.set_camera_scale_tv);
        scaleTv.setText(getScaleText());

        sizeLayout = (RelativeLayout) findView(R.id.set_camera_size_layout);
        sizeLayout.setOnClickListener(this);
        sizeTv = (TextView) findView(R.id.set_camera_size_tv);
        sizeTv.setText(getCameraSizeText());

        findView(R.id.set_camera_tran_layout).setOnClickListener(this);
        tranTv = (TextView) findView(R.id.set_camera_tran_tv);
        tranTv.setText(getTransparencyText());

        shapeTv = (TextView) findView(R.id.set_camera_shape_tv);
        shapeTv.setText(getShapeText());

        findView(R.id.set_camera_move_layout).setOnClickListener(this);

        moveSwitchImg = (ImageView) findView(R.id.set_camera_moveswitch_img);
        // The switch image is selected when the saved camera-move flag is on.
        moveSwitchImg.setSelected(SettingManager.getInstance().isCameraMove());
        Logger.print("android.os.Build.MODEL:" + Build.MODEL);
        // The model check ignores case. This runs inside initViews, before onInit calls
        // updateRecordingState, and it saves facing 0 and refreshes the facing text before locking
        // the row.
        if (Build.MODEL.toLowerCase().equals("xt1079")) {
            SettingManager.getInstance().setCameraOrientation(getActivity(), 0);
            cmaTv.setText(getCameraFacingText());
            cmaLayout.setEnabled(false);
            cmaLayout.setClickable(false);
            setChildrenLocked(cmaLayout, true);
        }
    }

    @Override
    public void onClick(View v) {
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_camera;
    }
}
