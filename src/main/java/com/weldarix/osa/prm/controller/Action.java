/*
 * Declares a single no-argument run method for deferred UI actions.
 */
package com.weldarix.osa.prm.controller;

public interface Action{
	public void run();
}
