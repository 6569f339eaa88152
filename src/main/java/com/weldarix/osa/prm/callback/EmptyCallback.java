/*
 * Callback type that adds no methods to BaseCallback.
 */
package com.weldarix.osa.prm.callback;

public interface EmptyCallback extends BaseCallback {

}
