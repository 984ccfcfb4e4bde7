/*
 * Callbacks a list host implements for table setup, row taps, long presses and mode.
 */
package com.midano.lib;

import android.view.View;

public interface IListItemConsumer {
    void initTableView();
    boolean longPressGestureRecognized(View view, int position);
    void didSelectRowAtIndexPath(View view, int position);
    int getCurrentListMode();
}
