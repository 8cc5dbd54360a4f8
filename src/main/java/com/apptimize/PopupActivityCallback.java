package com.apptimize;

import android.app.Activity;

class PopupActivityCallback extends NamedComponent {
    final PopupManager manager;
    final Popup popup;

    PopupActivityCallback(PopupManager manager, Popup popup) {
        this.manager = manager;
        this.popup = popup;
    }

    @Override
    public void onActivity(Activity activity) {
        manager.popups.add(popup);
        manager.refresh();
    }
}
