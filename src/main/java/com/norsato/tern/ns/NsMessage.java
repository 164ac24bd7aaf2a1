/*
 * Read-only view of one channel message: id, timing, topic, content, reference, producer NsId and
 * a type code from the TYPE_ constants.
 */
package com.norsato.tern.ns;

import java.util.Date;

public interface NsMessage {
	int TYPE_PEER=0x50,TYPE_BROADCAST=0x42,TYPE_GROUP=0x47,TYPE_TASK=0x54;
	int MARK_TYPE=0xff;
	
	/** "api:" */		String TOPIC_PREFIX_API="api:";
	/** "sms:" */		String TOPIC_PREFIX_SMS="sms:";

	
	String getId();

	long getTimestamp();

	int getExpiry();

	Date getSendTime();

	String getTopic();
	
	String getContent();

	String getReference();
	
	NsId getProducer();
	
	int getType();
}
