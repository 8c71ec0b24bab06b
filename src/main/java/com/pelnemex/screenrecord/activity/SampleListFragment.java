/*
 * Builds a menu fragment. It inflates the menu layout, sets itself as the click listener for the
 * menu rows and shows the device model name in the user row. onClick then sends the rows to a
 * browser page, another activity, an update check or an exit order through LogicObserverManager,
 * while the user row has no action.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.mgr.LogicObserverManager;
import com.pelnemex.screenrecord.net.update.UpdateManager;
import com.pelnemex.screenrecord.util.LaunchUtil;

public class SampleListFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters on the layout's root are not resolved
		// against container.
		View view= inflater.inflate(R.layout.list, null);
		initView(view);
		return view;
	}
	
	/**
	 * 初始化界面
	 * @param view
	 */
	private void initView(View view){
		view.findViewById(R.id.mainmenu_aboutus_layout).setOnClickListener(this);
		view.findViewById(R.id.mainmenu_exit_layout).setOnClickListener(this);
		view.findViewById(R.id.mainmenu_feedback_layout).setOnClickListener(this);
		view.findViewById(R.id.mainmenu_hotApp_layout).setOnClickListener(this);
		view.findViewById(R.id.mainmenu_Scrol_layout).setOnClickListener(this);
		view.findViewById(R.id.mainmenu_set_layout).setOnClickListener(this);
		view.findViewById(R.id.mainmenu_update_layout).setOnClickListener(this);
		// The user row gets the listener but has no case in onClick, so tapping it falls to
		// default and does nothing.
		view.findViewById(R.id.mainmenu_user_layout).setOnClickListener(this);
		TextView tv = (TextView) view.findViewById(R.id.mainmenu_user_tv);
		// Build.MODEL is the device model name reported by the system.
		tv.setText(Build.MODEL);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainmenu_hotApp_layout:
			// The hot-app row and the scroll row both open the same store address in an outside
			// browser through LaunchUtil.
			LaunchUtil.openOtherBrowser(getActivity(),
					"https://play.google.com/store/apps/details?id=com.pelnemex.screenrecord");
			break;
		case R.id.mainmenu_Scrol_layout:
			LaunchUtil.openOtherBrowser(getActivity(),
					"https://play.google.com/store/apps/details?id=com.pelnemex.screenrecord");
			break;
		case R.id.mainmenu_feedback_layout:
			getActivity().startActivity(new Intent(getActivity(), FeedBackActivity.class));
			break;
		case R.id.mainmenu_update_layout:
			// A new UpdateManager is created on every tap and is not kept by the fragment.
			UpdateManager updateManager = new UpdateManager(getActivity(), false);
			updateManager.isUpdate();
			break;
		case R.id.mainmenu_aboutus_layout:
			getActivity().startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;
		case R.id.mainmenu_set_layout:
			getActivity().startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.mainmenu_exit_layout:
			// Exit is only requested through the EXIT_APP order. This fragment does not close anything
			// itself.
			LogicObserverManager.getInstance().notifyOrderPerformer(LogicObserverManager.EXIT_APP,
					null);
			break;
		default:
			break;
		}
	}
}
