/* Stand-in for Play services' OnFailureListener (no registry serves Play services). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
