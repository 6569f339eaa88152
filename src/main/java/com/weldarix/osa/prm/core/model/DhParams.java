/*
 * Supplies the fixed Diffie-Hellman modulus as a BigInteger parsed from a base-16 literal. Each
 * call parses the string again and returns a new object.
 */
package com.weldarix.osa.prm.core.model;

import java.math.BigInteger;

/**
 * DH算法中的核心参数
 */
public final class DhParams {

    /**
     * 获取DH算法使用的大素数
     *
     * @return BigInteger
     */
    public static BigInteger getDhPrime() {
        return new BigInteger(
                "0EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576"
                + "D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD1"
                + "5DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC"
                + "68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3",
                16);
    }

}
