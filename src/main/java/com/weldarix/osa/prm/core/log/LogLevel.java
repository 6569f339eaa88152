/*
 * Levels that Logger checks before also writing a message to the log file.
 */
package com.weldarix.osa.prm.core.log;

public enum LogLevel {

    Net, NetParsed, Exception, Error, Interface, Info
}
