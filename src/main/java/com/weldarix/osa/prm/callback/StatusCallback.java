/*
 * Listener that receives each EnrollStatus change through onStatusChanged.
 */
package com.weldarix.osa.prm.callback;

public interface StatusCallback extends BaseCallback {

    void onStatusChanged(EnrollStatus status);
}
