package com.weldarix.osa.prm.utils;

/**
 * <p>The base defaults unchanged: full class name, identity hash and field names, as in
 * "a.B@1f2e3d[x=5]".</p>
 */
final class DefaultStyle extends ToStringStyle {

    DefaultStyle() {
        // Keeps every setting ToStringStyle's constructor makes.
        super();
    }

}
