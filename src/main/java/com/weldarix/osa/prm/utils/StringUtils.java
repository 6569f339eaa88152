package com.weldarix.osa.prm.utils;

/**
 * String checks used across the app: isEmpty/isNotEmpty test null or "", isBlank/isNotBlank also
 * treat whitespace-only text as blank. All of them come from commons-lang3.
 */
public final class StringUtils extends org.apache.commons.lang3.StringUtils {
}
