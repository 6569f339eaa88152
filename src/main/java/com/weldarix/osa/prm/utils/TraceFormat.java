package com.weldarix.osa.prm.utils;

/**
 * Layout of a stack trace written by ExceptionUtils.getStackTraceString.
 */
public enum TraceFormat {
    /**
     * One "at class.method(file:line)" line per frame.
     */
    DEFAULT
}
