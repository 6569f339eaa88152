/*
 * Three address kinds that Attribute.appendTo checks before printing a ResourceId.
 */
package com.weldarix.osa.prm.kmpp.model;

public enum AddressType{
    Guid,
    Jid,
    Cid,
}
