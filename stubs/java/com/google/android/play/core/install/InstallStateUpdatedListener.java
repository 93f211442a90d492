/* Stand-in for Play Core's InstallStateUpdatedListener (no registry serves Play Core); called on the main thread. */
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
