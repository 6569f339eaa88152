/*
 * Package-private DefaultsBase subclass that runs the inherited initDefaults on construction.
 */
package com.weldarix.osa.prm.utils;

final class UtilityDefaults extends DefaultsBase {

  /**
   * Constructor for UtilityDefaults.
   */
  UtilityDefaults() {
    initDefaults();
  }

}
