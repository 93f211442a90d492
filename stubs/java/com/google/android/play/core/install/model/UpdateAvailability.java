/* Stand-in for Play Core's UpdateAvailability (no registry serves Play Core): the values the update stand-in gives. */
package com.google.android.play.core.install.model;

public @interface UpdateAvailability {
    int UPDATE_NOT_AVAILABLE = 1;
    int UPDATE_AVAILABLE = 2;
}
