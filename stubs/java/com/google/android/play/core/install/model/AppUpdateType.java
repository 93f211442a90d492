/* Stand-in for Play Core's AppUpdateType (no registry serves Play Core): the constant the project uses. */
package com.google.android.play.core.install.model;

public @interface AppUpdateType {
    int FLEXIBLE = 0;
}
