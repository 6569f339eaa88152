/*
 * Marker supertype with no methods, extended by every listener interface in this package.
 */
package com.weldarix.osa.prm.callback;

public interface BaseCallback {
}
