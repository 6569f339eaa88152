/*
 * A Binder that bound clients use to reach the PrmService instance it was built with.
 */
package com.weldarix.osa.prm.controller;

import android.os.Binder;

public final class ServiceBinder extends Binder
{

    public ServiceBinder(PrmService prmService)
    {
        super();
        service = prmService;
    }

    private PrmService service;

    public final PrmService getService()
    {
        return service;
    }
	
}
