/*
 * Supplies an eight-row menu to a list widget. Positions 0 to 7 map, through two parallel
 * switches, to a string resource title and a mipmap icon. getView inflates item_menu_en only when
 * no row is recycled, caches the title and icon views in a MenuRowHolder tag, and rebinds both on
 * each call. getItem yields the title and getItemId the position.
 */
package com.pelnemex.screenrecord.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

public class EnglishMenuAdapter extends BaseAdapter {

	Context context;

	public EnglishMenuAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Eight rows cover cases 0 to 7 of both switches; the first six use the same title
		// resources as the six-row Chinese menu, and two more rows sit at 6 and 7.
		return 8;
	}

	@Override
	public Object getItem(int i) {
		return getMenuTitle(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * A row is inflated only when no recycled view is passed; otherwise the holder in its tag is
	 * reused. Title and icon are always reset, because a recycled row holds another position's
	 * data.
	 */
	public View getView(int index, View view, ViewGroup parent) {

		MenuRowHolder holder = null;
		if (view == null) {
			holder = new MenuRowHolder();
			view = LayoutInflater.from(this.context).inflate(R.layout.item_menu_en, null);
			holder.titleView = (TextView) view.findViewById(R.id.tv_menu);
			holder.iconView = (ImageView) view.findViewById(R.id.iv_menu);
			view.setTag(holder);
		} else {
			holder = (MenuRowHolder) view.getTag();
		}

		holder.titleView.setText(getMenuTitle(index));
		holder.iconView.setImageResource(getMenuIcon(index));

		return view;
	}

	private String getMenuTitle(int index) {
		// Positions outside 0 to 7 return this empty string.
		String title = "";
		switch (index) {
		case 0:
			title = context.getString(R.string.mainMenu_cast);
			break;
		case 1:
			title = context.getString(R.string.mainMenu_feedback);
			break;
		case 2:
			title = context.getString(R.string.mainMenu_survey);
			break;
		case 3:
			title = context.getString(R.string.mainMenu_aboutus);
			break;
		case 4:
			title = context.getString(R.string.mainMenu_set);
			break;
		case 5:
			title = context.getString(R.string.mainMenu_exit);
			break;
		case 6:
			title = context.getString(R.string.mainMenu_hotapp);
			break;
		case 7:
			title = context.getString(R.string.mainMenu_scroe);
			break;
		default:
			break;
		}

		return title;
	}

	private int getMenuIcon(int index) {
		// This is the value returned for positions without a case.
		int img = R.color.transparent;
		switch (index) {
		case 0:
			img = R.mipmap.menu_cast_en;
			break;
		case 1:
			img = R.mipmap.menu_feedback_en;
			break;
		case 2:
			img = R.mipmap.menu_survey_en;
			break;
		case 3:
			img = R.mipmap.menu_about_en;
			break;
		case 4:
			img = R.mipmap.menu_setting_en;
			break;
		case 5:
			img = R.mipmap.menu_exit_en;
			break;
		case 6:
			img = R.mipmap.menu_hot_en;
			break;
		case 7:
			img = R.mipmap.menu_star_en;
			break;
		default:
			break;
		}

		return img;
	}

	class MenuRowHolder {
		TextView titleView;
		ImageView iconView;
	}

}
