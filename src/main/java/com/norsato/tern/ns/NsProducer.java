package com.norsato.tern.ns;

public interface NsProducer {
	/**
	 * 获取生产者ID
	 */
	NsId getProducerId();

	/**
	 * Same as the other create, with a different parameter order; keep the two consistent.
	 */
	NsMessage create(NsId biz,int type,String topic,String msg,int expiry,String den);
	
	/**
	 * @param biz 业务标记
	 * @param topic String格式的主题: type:id
	 * @param msg 消息
	 * @param den 发送认证
	 * @param expiry 过期时间:秒
	 * @param type @See {@link NsMessage#TYPE_PEER}等
	 */
	NsMessage create(NsId biz,String topic,String msg,String den,int expiry,int type);
	
	void send(NsMessage msg,NsId biz) throws NsException;
	
	void post(NsMessage msg,NsId listener) throws NsException;
	
}
