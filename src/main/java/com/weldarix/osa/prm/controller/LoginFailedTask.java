/*
 * Shows the login-failed toast when it runs, but only if the activity stack is not in the
 * background.
 */
package com.weldarix.osa.prm.controller;

import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.utils.Utility;

final class LoginFailedTask implements Runnable
{

    LoginFailedTask(LoginManager loginmanager)
    {
        manager = loginmanager;
    }

	@Override
	public final void run()
	{
       if (!ActivityStack.getInstance().isInBackground())
            Utility.showToast(PrmService.getInstance(), R.string.loginfailed);
		
	}
	
    private LoginManager manager;

    
}
