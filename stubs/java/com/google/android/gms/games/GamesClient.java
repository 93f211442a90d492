/* Stand-in for Play Games' GamesClient (no registry serves Play services): the stand-in shows no achievement popups, so where they would show is not kept. */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    GamesClient() {
    }

    public void setViewForPopups(View view) {
    }

    public void setGravityForPopups(int gravity) {
    }
}
