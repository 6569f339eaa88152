/*
 * Builds a table indexed by AmrMode ordinal that numbers the first seven constants 1 to 7 in
 * declaration order. The array is sized from values(), so any slot that is not assigned keeps the
 * int default 0.
 */
package com.weldarix.osa.prm.utils;

/**
 * Switch case indexes for the AmrMode constants; AMR122 has no entry.
 */
final class AmrModeSwitchMap {
    static final int[] $SwitchMap$com$weldarix$osa$prm$utils$AmrMode = new int[AmrMode.values().length];

    static {
        // Each assignment has its own try block. A NoSuchFieldError for one constant leaves only
        // that slot at 0, and the remaining assignments still run.
        try {
            $SwitchMap$com$weldarix$osa$prm$utils$AmrMode[AmrMode.AMR475.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$weldarix$osa$prm$utils$AmrMode[AmrMode.AMR515.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$weldarix$osa$prm$utils$AmrMode[AmrMode.AMR590.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$weldarix$osa$prm$utils$AmrMode[AmrMode.AMR670.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$weldarix$osa$prm$utils$AmrMode[AmrMode.AMR740.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$weldarix$osa$prm$utils$AmrMode[AmrMode.AMR795.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$weldarix$osa$prm$utils$AmrMode[AmrMode.AMR102.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
