package com.weldarix.osa.prm.callback;

/**
 * Marker callback with no methods, registered with the AccountManager.
 */
public interface AccountCallback extends BaseCallback {

}
