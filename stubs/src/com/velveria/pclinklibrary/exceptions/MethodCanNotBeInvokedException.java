// Stands in for the Velveria PCLink SDK's MethodCanNotBeInvokedException (outside code, not to be had).
package com.velveria.pclinklibrary.exceptions;

public class MethodCanNotBeInvokedException extends Exception {

	public MethodCanNotBeInvokedException(String message) {
		super(message);
	}
}
