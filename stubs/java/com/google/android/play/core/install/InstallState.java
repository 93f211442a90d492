/* Stand-in for Play Core's InstallState (no registry serves Play Core): one step of an update's download and install. */
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract int installStatus();

    public abstract long bytesDownloaded();

    public abstract long totalBytesToDownload();
}
