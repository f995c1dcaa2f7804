/*
 * Unchecked exception raised with a fixed message when a password does not match.
 */
package com.drararix.commons.crypto;

public class WrongPwdException extends RuntimeException {
	private static final long serialVersionUID = -3433011252679430587L;

	public WrongPwdException() {
		super("密码不正确");
	}

}
