/*
 * Maps the integer codes 0 to 7 to eight AMR mode constants. fromCode scans the values in order
 * and falls back to AMR475 for any code that no constant carries.
 */
package com.weldarix.osa.prm.utils;

public enum AmrMode {
    AMR475(0), AMR515(1), AMR590(2), AMR670(3), AMR740(4), AMR795(5), AMR102(6), AMR122(7);

    private AmrMode(int code) {
        this.code = code;
    }

    private int code;

    public static AmrMode fromCode(int code) {
        for (AmrMode mode : AmrMode.values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return AMR475;
    }
}
