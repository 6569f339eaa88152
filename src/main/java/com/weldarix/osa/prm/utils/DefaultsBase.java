package com.weldarix.osa.prm.utils;

/**
 * <p>Base for styles that keep the class name and field names but leave out the identity hash
 * code; a subclass constructor calls initDefaults().</p>
 */
abstract class DefaultsBase extends ToStringStyle {

    DefaultsBase() {
        super();
    }

    protected final void initDefaults() {
        // Only the hash is turned off; all other settings keep the base defaults.
        this.disableIdentityHash();
    }

}
