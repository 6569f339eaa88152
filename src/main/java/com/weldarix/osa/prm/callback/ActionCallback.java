package com.weldarix.osa.prm.callback;

/**
 * Marker callback with no methods.
 */
public interface ActionCallback extends BaseCallback {

}
