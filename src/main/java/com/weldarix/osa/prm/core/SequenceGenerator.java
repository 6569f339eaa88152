/*
 * Hands out message sequence numbers from one static counter, synchronized in next, that stays in
 * 1..0x7fff.
 */
package com.weldarix.osa.prm.core;

/**
 * 消息序号自增生成器
 */
public final class SequenceGenerator {

    private static int sequence = 0x01;

    /**
     * 生成下一个序号，超过0x7fff后从1重新开始
     *
     * @return int id;
     */
    public static synchronized int next() {

        // At 0x7fff the next value is 1, so the first call returns 2.
        if (sequence >= 0x7fff) {
            sequence = 0x01;
        } else {
            sequence += 0x01;
        }

        return sequence;
    }

    public static int current() {
        return sequence;
    }
}
