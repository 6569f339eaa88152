/*
 * Same shape: two public mutable strings, first and second, set at construction.
 */
package com.weldarix.osa.prm.controller.contact;

public final class ValuePair {
    public String first;
    public String second;
    
    public ValuePair(String first, String second) {
	this.first = first;
	this.second = second;
    }
}
