/*
 * Carries one chunk's level bytes and encoded AMR bytes, tagged with the run's SessionToken;
 * PcmToAmrTask writes both to files, then calls clear to drop the array references.
 */
package com.weldarix.osa.prm.amr;

public final class EncodedFrame {

    private SessionToken session;

    private byte[] waveData;

    private byte[] amrData;

    public EncodedFrame(SessionToken session, byte[] waveData, byte[] amrData) {
        this.session = session;
        this.waveData = waveData;
        this.amrData = amrData;
    }
    
    public final byte[] getWaveData() {
        return waveData;
    }
    
    public final byte[] getAmrData() {
        return amrData;
    }
    
    public final void clear() {
        waveData = null;
        amrData = null;
    }
}
