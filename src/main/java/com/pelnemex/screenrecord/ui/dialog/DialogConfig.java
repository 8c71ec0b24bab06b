/*
 * Carries the title, message, item list, starting selection and selection callback for a
 * single-choice list dialog; each is set once in the constructor and read through a getter.
 * SettingDialog lists getItems, highlights getSelectedIndex and passes the tapped position to
 * getListener().onSelected.
 */
package com.pelnemex.screenrecord.ui.dialog;

import java.util.List;

public class DialogConfig {
    public interface SelectionListener{
        void onSelected(int index);
    }

    private String title;
    private String message;

    /**
     * The getter returns the same reference that was passed in.
     */
    private List<String> items;
    private int selectedIndex;

    private SelectionListener listener;

    public DialogConfig(String title, String message, List<String> items, int selectedIndex, SelectionListener listener){
        this.title = title;
        this.message = message;
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getItems() {
        return items;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public SelectionListener getListener() {
        return listener;
    }
}
