/* Stand-in for Play Games' GamesClient (no registry serves Play services): keeps where achievement popups would show; the stand-in shows none. */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    private View popupView;
    private int popupGravity;

    GamesClient() {
    }

    public void setViewForPopups(View view) {
        popupView = view;
    }

    public void setGravityForPopups(int gravity) {
        popupGravity = gravity;
    }
}
