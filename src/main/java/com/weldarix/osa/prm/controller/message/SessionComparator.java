package com.weldarix.osa.prm.controller.message;

import java.util.Comparator;
import java.util.Date;

import com.weldarix.osa.prm.core.log.Logger;

/**
 * Sorts sessions newest last message first; null sessions, then sessions without a last message
 * date, come before the others, and nulls are logged.
 */
public final class SessionComparator implements Comparator {
	@Override
	public final int compare(Object obj, Object anotherObj) {
		return compare((SessionBase)obj, (SessionBase)anotherObj);
	}

	private int compare(SessionBase session1, SessionBase session2) {
		int result;
		if (session1 == null && session2 == null) {
			Logger.logError("SessionComparator.compare: s1 == null && s2 == null");
			result = 0;
		} else if (session1 == null) {
			Logger.logError("SessionComparator.compare: s1 == null");
			result = -1;
		} else if (session2 == null) {
			Logger.logError("SessionComparator.compare: s2 == null");
			result = 1;
		} else {
			Date date1 = session1.getLastMsgDate();
			Date date2 = session2.getLastMsgDate();
			// A session without a date compares as -1 against a dated one, and a dated one as 1
			// against it.
			if (date1 == null && date2 == null)
				result = 0;
			else if (date1 == null && date2 != null)
				result = -1;
			else if (date1 != null && date2 == null)
				result = 1;
			else
				result = date2.compareTo(date1);
		}
		return result;
	}
	
	public SessionComparator() {
	}
}
