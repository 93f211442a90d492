/* Stand-in for Play Core's InstallStatus (no registry serves Play Core): the states the project and the update stand-in use. */
package com.google.android.play.core.install.model;

public @interface InstallStatus {
    int UNKNOWN = 0;
    int DOWNLOADING = 2;
    int INSTALLED = 4;
    int FAILED = 5;
    int CANCELED = 6;
    int DOWNLOADED = 11;
}
