/*
 * Common base for notifications that arrive inside a protocol transaction. The constructor passes
 * the request packet up to BaseMessage and wraps the transaction in a StackObject, which is later
 * used to send the reply. Subclasses call parseRid to fill the shared cuid or mobileNo fields from
 * an address attribute.
 */
package com.weldarix.osa.prm.core.notify;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.AddressType;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.ResourceId;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;
import com.weldarix.osa.prm.utils.Utility;

/**
 * 收到Core通知的基类.
 */
public class NotifyBase extends BaseMessage {
	private StackObject stackObject;
	
	protected String mobileNo;
	protected short cuid;

	public NotifyBase(Command type, Transaction trans) {
		super(trans.getRequest(), type);
		stackObject = new StackObject(trans);
	}

    /**
     * The Cid kind sets cuid and the Jid kind sets mobileNo. The Guid kind is only logged. A null
     * address, or any other kind, leaves both fields unchanged.
     */
    protected final void parseRid(Attribute attr) {
        ResourceId rid = attr.getAddress();
        if (rid != null) {
        	AddressType addrType = rid.getKind();
	        // The cid is narrowed to a short, which keeps its low 16 bits; a cid of 70000 becomes
	        // 4464.
	        if (addrType == AddressType.Cid)
	           cuid = (short)rid.getCid().intValue();
	        else if (addrType == AddressType.Guid)
	           Logger.logError("CoreMessageNotify.CoreMessageNotify(): type == KmppRid.Type.Guid");
	        else if (addrType == AddressType.Jid) {
	            mobileNo = rid.getJid();
	        }
        }
    }

    /**
     * When the wrapper is null, the error is logged and null is still returned, so callers must
     * check the result.
     */
    public final StackObject getStackObject() {
    	if (stackObject == null) {
    		Logger.logError("CoreMessageStatusNotify.getStackTransObject, _stackTransObject == null");
    	}
        return this.stackObject;
    }

    public final boolean hasMobileNo() {
    	return Utility.isNotBlank(mobileNo);
    }

    public final boolean hasCuid() {
    	return Utility.isValidCuid(cuid);
    }
}
