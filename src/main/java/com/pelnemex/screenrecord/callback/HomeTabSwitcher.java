/*
 * The tab index is passed as a plain int, with no range check.
 */
package com.pelnemex.screenrecord.callback;

/**
 * Lets the home pages switch the home pager: 0 menu, 1 home, 2 videos.
 */
public interface HomeTabSwitcher {
    void switchTab(int which);
}
