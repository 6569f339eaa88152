/*
 * A public final class with no members or behavior.
 */
package com.weldarix.osa.prm.activities;

public final class EmptyActivityHelper {

}
