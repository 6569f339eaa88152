/*
 * Empty marker; PcmToAmrTask makes one per run and tags every frame with it.
 */
package com.weldarix.osa.prm.amr;

public final class SessionToken {
}
