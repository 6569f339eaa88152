/*
 * A style whose output holds only the values, with no class name, hash, field names or enclosing
 * brackets.
 */
package com.weldarix.osa.prm.utils;

/**
 * <p>Prints the toString() without the className.</p>
 */
final class SimpleToStringStyle extends ToStringStyle {

    SimpleToStringStyle() {
        super();
        this.disableClassName();
        this.disableIdentityHash();
        this.disableFieldNames();
        this.setContentStart("");
        this.setContentEnd("");
    }

}
