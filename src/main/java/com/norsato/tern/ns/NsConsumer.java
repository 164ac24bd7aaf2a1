/*
 * Consumer contract: exposes its NsId and attaches or detaches NsListener callbacks.
 */
package com.norsato.tern.ns;

public interface NsConsumer {
	/**
	 * 获取消费者ID
	 */
	NsId getConsumerId();
	
	void subscribe(NsListener listener) throws NsException;

	void unsubscribe(NsListener listener) throws NsException;
	
}
