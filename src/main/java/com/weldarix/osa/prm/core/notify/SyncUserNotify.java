/*
 * Builds a user-sync notification and wraps the value of the request's first child into a
 * PortraitInfo, which getPortrait returns.
 */
package com.weldarix.osa.prm.core.notify;

import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.notify.PortraitInfo;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.TlvElement;

/**
 * 同步用户信息通知封装.
 */
public final class SyncUserNotify extends BaseMessage {
	private PortraitInfo portrait = null;
	
	/**
	 * @param req
	 */
	public SyncUserNotify(RequestPacket req) {
		super(req, Command.SyncUser);
		active = true;
        
		Attribute attr;
		attr = req.getAttribute((byte) 16);
		if(attr!=null) {
			int userVersion = attr.getInteger().intValue();
		}
        attr = req.getAttribute((byte) 26);
        if(attr!=null) {
        	String imageUrl = attr.getString();
        }
		// The first child's value is taken as the image body, or null when there is no child.
		// PortraitInfo is created either way, so getPortrait never returns null after
		// construction.
		TlvElement portraitBody = req.getFirstChild();
		byte[] imageBody = (portraitBody!=null) ? portraitBody.getValue() : null;
		portrait = new PortraitInfo(imageBody);
	}
	
	/**
	 * @return the portrait
	 */
	public final PortraitInfo getPortrait() {
		return portrait;
	}
}
