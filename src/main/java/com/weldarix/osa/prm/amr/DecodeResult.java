/*
 * Holds one decode's level bytes and samples; AmrDecoder reads the bytes after calling
 * clearSamples, which drops only the sample reference.
 */
package com.weldarix.osa.prm.amr;

public final class DecodeResult {
    private AmrDecoder decoder;

    private byte[] bytes;

    private short[] samples;

    public DecodeResult(AmrDecoder decoder, byte[] bytes, short[] samples) {
        this.decoder = decoder;
        this.bytes = bytes;
        this.samples = samples;
    }

    public final byte[] getBytes() {
        return bytes;
    }

    public final void clearSamples() {
        samples = null;
    }
}
