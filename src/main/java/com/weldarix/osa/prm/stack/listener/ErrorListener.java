/*
 * Single callback that receives the exception from a failed operation.
 */
package com.weldarix.osa.prm.stack.listener;

public interface ErrorListener {
    void onError(Exception e);
}
