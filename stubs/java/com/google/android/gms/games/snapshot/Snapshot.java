/* Stand-in for Play Games' Snapshot (no registry serves Play services): a saved game; the project only names the type. */
package com.google.android.gms.games.snapshot;

public interface Snapshot {
}
