/*
 * Holds two public mutable strings, first and second, set at construction.
 */
package com.weldarix.osa.prm.controller.contact;

public final class StringPair {
    public String first;
    public String second;
    
    public StringPair(String first, String second) {
	this.first = first;
	this.second = second;
    }
}
