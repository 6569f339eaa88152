package com.weldarix.osa.prm.activities;

/**
 * Raw resource ids for icons.
 */
public final class IconResourceIds {

    public static final int[] iconIds = new int[] { 2130771968, 2130771969, 2130771970 };

}
