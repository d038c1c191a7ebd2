/*
 * Holds a numeric flag and a message as a serializable result. The one-argument constructor fills
 * the message by looking the flag up through HaitContext.getMessageByCode. The other constructors
 * take the message as given or leave it null.
 */
package com.altalix.framework.core.bean;

import com.altalix.framework.core.context.HaitContext;

import java.io.Serializable;

/**
 * 执行结果对象：结果标识及提示信息
 */
public class Result implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 结果标识 */
	private long flag;

	/** 提示信息 */
	private String message;

	public Result() {
	}

	public Result(long flag, String message) {
		this.flag = flag;
		this.message = message;
	}

	/**
	 * 按结果标识从国际化信息中获取提示信息
	 */
	public Result(long flag) {
		this.flag = flag;
		this.message = HaitContext.getMessageByCode(flag);
	}

	public long getFlag() {
		return flag;
	}

	public void setFlag(long flag) {
		this.flag = flag;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
