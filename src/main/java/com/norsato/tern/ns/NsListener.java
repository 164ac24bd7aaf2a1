package com.norsato.tern.ns;

/**
 * 消息监听器
 *
 */
public interface NsListener {

	/**
	 * @param msg 消息
	 * @param consumer 消息来源
	 */
	NsAction consume(NsMessage msg,NsConsumer consumer);
	
	
}
