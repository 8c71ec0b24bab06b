/*
 * The screen lets the user pick camera overlay settings. Each dialog row opens a SettingDialog
 * through choose with the stored index preselected. The chosen index is saved in SettingManager,
 * the row label is rebuilt by the delegate, and event 37 is dispatched last, so an overlay rereads
 * settings that are already saved. The move row toggles in place without a dialog. recordListener
 * is registered in initListeners and removed in onDestroy, and it only forwards the recording
 * state to the delegate.
 */
package com.pelnemex.screenrecord.activity;

import android.view.View;

import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.ui.delegate.CameraSetDelegate;
import com.pelnemex.screenrecord.ui.dialog.DialogConfig;
import com.pelnemex.screenrecord.ui.dialog.SettingDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Camera overlay settings: facing, aspect ratio, size, transparency, shape and whether the
 * overlay can be dragged. Every change is stored in SettingManager and announced with event 37,
 * which makes a shown overlay read the settings again. Events 3 and 9 (recording started,
 * stopped) lock and unlock the rows.
 */
public class CameraSetActivity extends BaseActivity<CameraSetDelegate> {

    /**
     * Every dispatched event reaches this listener, and all but 3 and 9 are dropped. Event 3 gives
     * recording true and event 9 gives false. The update is posted through handler rather than
     * applied inside onEvent, so the view change runs on the handler's thread whatever thread
     * dispatched the event.
     */
    EventDispatcher.Listener<Object> recordListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(int event, Object data) {
            if (event != 3 && event != 9) {
                return;
            }
            final boolean recording = event == 3;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable can run some time after the event, so it is skipped when
                    // no delegate is bound at that point.
                    if (viewDelegate != null) {
                        viewDelegate.updateRecordingState(recording);
                    }
                }
            });
        }
    };

    /**
     * BaseActivity creates viewDelegate from this class.
     */
    @Override
    protected Class<CameraSetDelegate> getBindingClass() {
        return CameraSetDelegate.class;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The click listener must be attached after super.initListeners, because the delegate has
        // to exist by then.
        viewDelegate.setClickListener(clickListener);
        // The dispatcher is a singleton, so this registration keeps the activity reachable until
        // the matching removal in onDestroy.
        EventDispatcher.getInstance().addListener(recordListener);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy, so no later record event posts work
        // against a destroyed screen.
        EventDispatcher.getInstance().removeListener(recordListener);
        super.onDestroy();
    }

    /**
     * In each dialog row, the position in the item list is the index that gets stored. The list
     * order must therefore match the index meanings: for scale, 0 is "4:3", 1 is "16:9" and 2 is
     * "1:1".
     */
    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            final SettingManager settings = SettingManager.getInstance();
            switch (v.getId()) {
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.set_camera_cma_layout:
                    choose(R.string.set_camera_label_facing, Arrays.asList(getString(R.string.set_camera_face),
                            getString(R.string.set_camera_back)), settings.getCameraOrientation(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int index) {
                                    // The value is stored first so that the label rebuilt on the
                                    // next line and the overlay told by event 37 both see the new
                                    // choice.
                                    settings.setCameraOrientation(CameraSetActivity.this, index);
                                    viewDelegate.cmaTv.setText(viewDelegate.getCameraFacingText());
                                    EventDispatcher.getInstance().dispatch(37, null);
                                }
                            });
                    break;
                case R.id.set_camera_scale_layout:
                    choose(R.string.set_camera_label_scale, Arrays.asList("4:3", "16:9", "1:1"), settings.getCameraScale(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int index) {
                                    settings.setCameraScale(CameraSetActivity.this, index);
                                    viewDelegate.scaleTv.setText(viewDelegate.getScaleText());
                                    EventDispatcher.getInstance().dispatch(37, null);
                                }
                            });
                    break;
                case R.id.set_camera_size_layout:
                    choose(R.string.set_camera_label_size, Arrays.asList(getString(R.string.set_camera_size_big),
                            getString(R.string.set_camera_size_mid), getString(R.string.set_camera_size_small)),
                            settings.getCameraSize(), new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int index) {
                                    settings.setCameraSize(CameraSetActivity.this, index);
                                    viewDelegate.sizeTv.setText(viewDelegate.getCameraSizeText());
                                    EventDispatcher.getInstance().dispatch(37, null);
                                }
                            });
                    break;
                case R.id.set_camera_tran_layout:
                    choose(R.string.set_camera_label_tran, Arrays.asList("0%", "20%", "40%", "60%", "80%"),
                            settings.getCameraTran(), new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int index) {
                                    settings.setCameraTran(CameraSetActivity.this, index);
                                    viewDelegate.tranTv.setText(viewDelegate.getTransparencyText());
                                    EventDispatcher.getInstance().dispatch(37, null);
                                }
                            });
                    break;
                case R.id.set_camera_shape_layout:
                    choose(R.string.set_camera_label_shape, Arrays.asList(getString(R.string.camera_square),
                            getString(R.string.camera_circle)), settings.getCameraShape(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int index) {
                                    settings.setCameraShape(CameraSetActivity.this, index);
                                    viewDelegate.shapeTv.setText(viewDelegate.getShapeText());
                                    // A circle is always 1:1, so its scale row is locked, as the
                                    // delegate does when the screen opens.
                                    boolean circle = index == 1;
                                    // Index 1 is the second item, the circle. Picking it stores
                                    // scale 2, which is "1:1" in the scale list, and locks that
                                    // row. Picking square unlocks the row but leaves the scale at
                                    // whatever it was.
                                    if (circle) {
                                        settings.setCameraScale(CameraSetActivity.this, 2);
                                        viewDelegate.scaleTv.setText(viewDelegate.getScaleText());
                                    }
                                    viewDelegate.scaleLayout.setEnabled(!circle);
                                    viewDelegate.scaleLayout.setClickable(!circle);
                                    viewDelegate.setChildrenLocked(viewDelegate.scaleLayout, circle);
                                    EventDispatcher.getInstance().dispatch(37, null);
                                }
                            });
                    break;
                case R.id.set_camera_move_layout:
                    // The flag is read, stored negated, and then read again for the switch image,
                    // so the image always shows the stored value.
                    settings.setCameraMove(CameraSetActivity.this, !settings.isCameraMove());
                    viewDelegate.moveSwitchImg.setSelected(settings.isCameraMove());
                    EventDispatcher.getInstance().dispatch(37, null);
                    break;
            }
        }
    };

    /**
     * The dialog gets the resolved title, no message, the items and the preselected index. The
     * listener receives the tapped position.
     */
    private void choose(int titleId, List<String> items, int selected, DialogConfig.SelectionListener listener) {
        new SettingDialog(this, new DialogConfig(getString(titleId), "", items, selected, listener)).show();
    }
}
