package com.weldarix.osa.prm.activities;

/**
 * Attribute ids that ButtonWaveView reads: wave height, wave width and wave colour.
 */
public final class ButtonWaveViewAttrs {

    /**
     * Order matters: indexes 0, 1 and 2 of the styled attributes are height, width and colour.
     */
    public static final int[] attrIds = new int[] { R.attr.waveHeight, R.attr.waveWidth, R.attr.waveColor };

}
