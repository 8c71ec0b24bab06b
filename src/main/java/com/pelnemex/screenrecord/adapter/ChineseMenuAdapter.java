/*
 * Supplies a fixed six-row menu to a list widget, each row showing a title from string resources
 * and an icon from mipmap resources. getView inflates item_menu_cn only when no row is offered for
 * reuse, keeps the row's two child views in a MenuRowHolder stored as the view tag, and refills
 * them on every call through getMenuTitle and getMenuIcon. Both lookups switch on the same
 * position, so positions 0 to 5 each pair one title with one icon. getItem returns the title
 * string and getItemId the position itself.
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

public class ChineseMenuAdapter extends BaseAdapter {

    Context context;

    public ChineseMenuAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count must match the cases in getMenuTitle and getMenuIcon: positions 0 to 5 each
        // have both a title and an icon.
        return 6;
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
     * A null view means there is no row to recycle, so one is inflated and its holder is attached
     * as the tag. A recycled view already carries a holder, which saves the findViewById lookups.
     */
    public View getView(int index, View view, ViewGroup parent) {

        MenuRowHolder holder = null;
        if (view == null) {
            holder = new MenuRowHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_menu_cn, null);
            holder.titleView = (TextView) view.findViewById(R.id.tv_menu);
            holder.iconView = (ImageView) view.findViewById(R.id.iv_menu);
            view.setTag(holder);
        } else {
            holder = (MenuRowHolder) view.getTag();
        }

        // Both fields are set on every call because a recycled row still shows the title and icon
        // of the position it last displayed.
        holder.titleView.setText(getMenuTitle(index));
        holder.iconView.setImageResource(getMenuIcon(index));

        return view;
    }

    private String getMenuTitle(int index) {
        // An index outside 0 to 5 falls to default and returns this empty string, including
        // through getItem.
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
            default:
                break;
        }

        return title;
    }

    private int getMenuIcon(int index) {
        // Any position without a case keeps the R.color.transparent fallback instead of a menu
        // icon.
        int img = R.color.transparent;
        switch (index) {
            case 0:
                img = R.mipmap.menu_cast_cn;
                break;
            case 1:
                img = R.mipmap.menu_feedback_cn;
                break;
            case 2:
                img = R.mipmap.menu_survey;
                break;
            case 3:
                img = R.mipmap.menu_about_cn;
                break;
            case 4:
                img = R.mipmap.menu_setting_cn;
                break;
            case 5:
                img = R.mipmap.menu_exit_cn;
                break;
            default:
                break;
        }

        return img;
    }

    /**
     * Holds a row's title and icon views so they are looked up once per inflated row rather than
     * on every bind.
     */
    class MenuRowHolder {
        TextView titleView;
        ImageView iconView;
    }

}
