/*
 * Holds one read from the recorder, or, from the no-argument constructor, an end-of-stream marker
 * with null samples that stops the encoder loop.
 */
package com.weldarix.osa.prm.amr;

public  final class PcmChunk {
    private short[] samples;

    private int readCount;

    private boolean endOfStream;

    public PcmChunk() {
        this.endOfStream = true;
    }

    public PcmChunk(short[] samples, int readCount) {
        this.samples = samples;
        this.readCount = readCount;
    }

    public final short[] getSamples() {
        return samples;
    }

    public final boolean isEndOfStream() {
        return endOfStream;
    }
}
