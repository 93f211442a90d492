/* Stand-in for Play Games' SnapshotMetadata (no registry serves Play services): a saved game's details. */
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    long getLastModifiedTimestamp();
}
