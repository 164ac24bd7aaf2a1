/*
 * Checked IOException subtype for message-channel failures; each constructor only forwards message
 * and cause.
 */
package com.norsato.tern.ns;

import java.io.IOException;

public class NsException extends IOException{
	private static final long serialVersionUID = 1L;
	
	public NsException(String msg,Throwable th){
		super(msg,th);
	}
	
	public NsException(String msg){
		super(msg);
	}
	
	public NsException(Throwable th){
		super(th);
	}
	
}
