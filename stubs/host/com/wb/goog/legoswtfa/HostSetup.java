/*
 * Part of the host stand-in (Robolectric plays Android's part here): the host's set-up before each
 * start. Its media framework knows no media until told, so every media source is taken as a
 * playable 200 ms clip and the splash sound can play. Display frames follow the clock, as a
 * screen's do, so the splash's endless animation runs only while time passes.
 */
package com.wb.goog.legoswtfa;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class HostSetup implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(200, 0);
            }
        });
        ShadowChoreographer.setPaused(true);
    }
}
