/* Stand-in for Play Core's AppUpdateInfo (no registry serves Play Core): what the update stand-in answers. */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int updateAvailability;
    private final int installStatus;

    AppUpdateInfo(int updateAvailability, int installStatus) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /** The stand-in offers its updates as flexible ones only. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return appUpdateType == AppUpdateType.FLEXIBLE && updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }

    public int installStatus() {
        return installStatus;
    }
}
