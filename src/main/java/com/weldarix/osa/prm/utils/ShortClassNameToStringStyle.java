package com.weldarix.osa.prm.utils;

/**
 * <p>Uses the short class name and omits the identity hash code.</p>
 */
final class ShortClassNameToStringStyle extends ToStringStyle {
    
    ShortClassNameToStringStyle() {
        super();
        this.setUseShortClassName();
        this.disableIdentityHash();                
    }
    
}
