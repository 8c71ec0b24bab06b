/*
 * Builds the menu screen. It shows the device model, sizes and places the menu grid from the
 * screen height, and picks a Chinese or English menu adapter by the default locale's language.
 * Clicks on grid items go to the listener passed to setItemClickListener. Clicks on the back image
 * are handed to the shared view click listener. The grid is found in onInit, so the item listener
 * can only be attached after onInit has run.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.ChineseMenuAdapter;
import com.pelnemex.screenrecord.adapter.EnglishMenuAdapter;
import com.pelnemex.screenrecord.util.DensityUtils;

import java.util.Locale;

public class MenuDelegate extends BaseDelegate implements View.OnClickListener{
    private final String tag="MenuDelegate";
    GridView menuGrid;
    ImageView backIv;
    ImageView userHeadIv;
    TextView userTv;

    @Override
    public void onInit() {
        super.onInit();
        menuGrid=(GridView)findView(R.id.gv_menu);
        backIv=(ImageView)findView(R.id.iv_back);
        backIv.setOnClickListener(this);
        userHeadIv=(ImageView)findView(R.id.iv_user_head);
        userTv=(TextView)findView(R.id.tv_user);
        userTv.setText(Build.MODEL);
        // Only the language code is compared, so every zh locale takes the Chinese branch whatever
        // its region, for example zh-TW.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        final WindowManager wm = (WindowManager)getActivity().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics=new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // The raw display height in pixels is the only screen measure the margin formula below
        // uses.
        int height=displayMetrics.heightPixels;
        Log.d(tag,"initWidget height :"+height+"nh:"+ DensityUtils.getNavigationBarHeight(getActivity())
                +"haveNa:"+ DensityUtils.hasNavigationBar(getActivity()));
        if ("zh".equals(language)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuGrid.getLayoutParams();
            layoutParams.height=DensityUtils.dp2px(getActivity(),280);
            // The bottom margin is half of what is left when the grid height is taken from
            // 760/1160 of the screen height. With a height of 1920 px and a 280 dp grid at density
            // 3 (840 px), 1920*760/1160 = 1257 by integer division, and (1257-840)/2 = 208 px. The
            // margin becomes negative when the grid is taller than that share.
            layoutParams.bottomMargin=(height*760/1160-layoutParams.height)/2;
            Log.d(tag,"initWidget bottomMargin"+layoutParams.bottomMargin);
            menuGrid.setLayoutParams(layoutParams);
            menuGrid.setVerticalSpacing(DensityUtils.dp2px(getActivity(),39));
            menuGrid.setAdapter(new ChineseMenuAdapter(getActivity()));
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuGrid.getLayoutParams();
            // The English grid is 300 dp tall, 20 dp more than the Chinese one. The spacing and
            // the margin formula are the same.
            layoutParams.height=DensityUtils.dp2px(getActivity(),300);
            layoutParams.bottomMargin=(height*760/1160-layoutParams.height)/2;
            Log.d(tag,"initWidget bottomMargin"+layoutParams.bottomMargin);
            menuGrid.setLayoutParams(layoutParams);
            menuGrid.setVerticalSpacing(DensityUtils.dp2px(getActivity(),39));
            menuGrid.setAdapter(new EnglishMenuAdapter(getActivity()));
        }
    }

    /**
     * menuGrid is null until onInit has found it, so this must be called after onInit.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
        menuGrid.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onClick(View v) {
        // Forwards the back image click, and does nothing when no listener is set.
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_menu;
    }
}
