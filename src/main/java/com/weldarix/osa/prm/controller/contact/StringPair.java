package com.weldarix.osa.prm.controller.contact;

/**
 * Plain holder for two strings with public fields.
 */
public final class StringPair {
    public String first;
    public String second;
    
    public StringPair(String str1, String str2) {
	first = str1;
	second = str2;
    }
}
