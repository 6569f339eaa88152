/*
 * Abstract base for client requests and the replies matched to them. It keeps an error code, a
 * result and an extra object that the caller attaches. isSuccess holds when the error code is
 * zero. With a packet, the error code comes from the packet's status. Without a packet, the
 * version is taken from SequenceGenerator.current().
 */
package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.SequenceGenerator;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.message.BaseArgs;
import com.weldarix.osa.prm.kmpp.model.ErrorCondition;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

/**
 * 所有请求的抽象基类.
 */
public abstract class BaseRequest extends BaseMessage {
	private Object result;
	int errorCode = 0;

	private Object extra;

	public BaseRequest(TransactionPacket req, Command type) {
	    super(req, type);
		active = false;
		// When the packet has no status, errorCode stays 0 and the request counts as successful.
		if (req != null){
		    //状态是可选的.
		    ErrorCondition errorCondition =req.getStatus();
		    if(errorCondition!=null) {	
		        errorCode = errorCondition.getCondition();
		    }
		}
		else {
			version = SequenceGenerator.current();
		}
	}
	
	/**
	 * Overwrites the version inherited from BaseMessage, including one taken from the sequence
	 * generator.
	 */
	public final void setState(int state) {
		this.version = state;
	}

	/**
	 * 设置额外参数.
	 */
	public final void setExtra(Object extra) {
		this.extra = extra;
	}	
	
	/**
	 * 返回请求是否成功执行.
	 * 
	 * @return 返回true, 成功.
	 */
	public final boolean isSuccess() {
		return errorCode == 0;
	}

	/**
	 * 返回请求附加的额外参数.
	 * 
	 * @return 对应的额外参数.
	 */
	public final Object getExtra() {
		return this.extra;
	}

	/**
	 * @param code 错误码
	 */
	public final void setErrorCode(int code) {
		errorCode = code;
	}

	/**
	 * @param result
	 */
	public final void setResult(Object result) {
		this.result = result;
	}
	/**
	 * An explicitly set result wins. Otherwise the tag of a BaseArgs extra is returned, and null
	 * for any other extra.
	 */
	public final Object getResult(){
		if(this.result!=null) {
			return this.result;
		}
		return extra!=null && extra instanceof BaseArgs ? ((BaseArgs)extra).getTag() : null;
	}
}
