/*
 * While PrmDownloadService.downloadActive is set, checks every five seconds whether a recorded
 * download start is more than 30 seconds old, and if so calls onCheckError.
 */
package com.weldarix.osa.prm.controller;

import android.text.format.DateFormat;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.DateUtil;

import java.util.Date;

final class DownloadCheckThread extends Thread
{

	DownloadCheckThread(PrmDownloadService service)
	    {
		    super();
		    this.service = service;
	    }
	@Override
	public final void run()
	{
		while (PrmDownloadService.downloadActive)
		{
			if (PrmDownloadService.startDate != null)
				try
				{
					Date endDate = new Date();
					Logger.logInfo((new StringBuilder("_downloadTime :")).append(
							DateFormat.format("hh:mm:ss", DateUtil.addSeconds(PrmDownloadService.startDate, 30)))
							.toString());
					// Example: with a start of 10:00:00, a check at 10:00:35 passes the 10:00:30
					// deadline and reports an error. The error repeats on later passes unless
					// startDate changes.
					if (DateUtil.addSeconds(PrmDownloadService.startDate, 30).before(endDate))
					{
						Logger.logInfo("check error");
						service.onCheckError();
					}
				}
				catch (Exception e)
				{
					Logger.logInfo("_checkThread run()" + e.getMessage());
				}
			try
			{
				// Interruptions are swallowed, so the loop ends only when downloadActive turns
				// false.
				Thread.sleep(5000L);
			}
			catch (Exception exception)
			{

			}
		}
	}
	private PrmDownloadService service;

}
