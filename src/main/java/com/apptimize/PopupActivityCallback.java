/*
 * Activity callback that adds its popup to the manager's popups and then has the manager refresh;
 * the activity argument is not used.
 */
package com.apptimize;

import android.app.Activity;

class PopupActivityCallback extends NamedComponent {
    final PopupManager manager;
    final PopupInfo popup;

    PopupActivityCallback(PopupManager manager, PopupInfo popup) {
        this.manager = manager;
        this.popup = popup;
    }

    @Override
    public void onActivity(Activity activity) {
        manager.popups.add(popup);
        manager.refresh();
    }
}
