/*
 * Base for managers that keep a list of registered callbacks and receive messages through the
 * abstract onMessage. Subclasses read the shared callbacks vector directly and can call
 * hasCallbacks before notifying.
 */
package com.weldarix.osa.prm.controller;

import com.weldarix.osa.prm.callback.BaseCallback;
import com.weldarix.osa.prm.core.log.Logger;

import java.util.Vector;

public abstract class CallbackManager{
	
	protected Vector callbacks;
	
	protected CallbackManager(){
		this.callbacks = new Vector();
		return;
	}
	
	/**
	 * Handles one message routed here by DispatchHandler.
	 */
	public abstract void onMessage(Object o);
	
	protected final boolean hasCallbacks(){
		if((this.callbacks == null) || (this.callbacks.size() == 0)){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 添加回调接口
	 * @param callback 回调接口
	 * @return 总是返回true
	 */
	public final boolean registerCallback(BaseCallback callback){
		// There is no null or duplicate check, so the same callback can be added more than once.
		this.callbacks.add(callback);
		return true;
	}
	
	/**
	 * 删除回调接口
	 * @param callback 回调接口
	 * @return 是否找到并删除了该回调接口
	 */
	public final boolean unregisterCallback(BaseCallback callback){
		boolean ret = false;		
		if (callback != null) {
			// The scan runs from the end and stops at the first equal entry, so a callback
			// registered twice needs two calls to remove it completely.
			for (int i = callbacks.size() - 1; i >= 0; i--) {
				if (callbacks.elementAt(i).equals(callback)) {
					callbacks.remove(i);
					ret = true;
					break;
				}
			}
		}else{
			ret = false;
			Logger.logInfoTagged("ManagerBase.UnRegisterCallbackInterface", "observer == NULL");
		}

		return ret;
	}
}
