package com.weldarix.osa.prm.controller.contact;

/**
 * Plain holder for two strings with public fields.
 */
public final class ValuePair {
    public String first;
    public String second;
    
    public ValuePair(String str1, String str2) {
	first = str1;
	second = str2;
    }
}
