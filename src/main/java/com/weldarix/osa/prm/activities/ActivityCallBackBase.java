package com.weldarix.osa.prm.activities;

/**
 * A screen that listens to the service. Its callbacks are registered once the service is ready
 * (at the end of init) and unregistered on destroy.
 */
public abstract class ActivityCallBackBase extends ActivityBase
{
	/** Registers this screen's callbacks with the bound service. */
	protected abstract void registerCallback();

	/** Unregisters them; may run before the service is bound. */
	protected abstract void unregisterCallback();

	@Override
	public void init()
	{
		super.init();
		// Runs only once the service is bound, so there is a service to register with.
		registerCallback();
	}

	/**
	 * Registers the callbacks again, replacing the earlier registration.
	 */
	public final void registerSessionListener()
	{
		// Unregistering first leaves one registration, not two.
		unregisterCallback();
		registerCallback();
	}

	@Override
	public void onDestroy()
	{
		// Unregistered before the base class unbinds the service.
		unregisterCallback();
		super.onDestroy();
	}
}
