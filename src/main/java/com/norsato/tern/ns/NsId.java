/*
 * Builds and parses message-channel identifiers shaped as [biz~]prefix$num. The valueOf factories
 * compose the id string and keep prefix and num. The one-argument form keeps only the raw string,
 * and getPrefix and getNum then split it lazily at the first '$' and cache both parts. Empty input
 * returns the shared _nil instance.
 */
package com.norsato.tern.ns;

import com.norsato.tern.util.Misc;

/**
 * 消息通道标识符
 *
 */
public class NsId {
	/** 用户标记 */			public static final String PREFIX_USER="U";
	/** 机器标记 */			public static final String PREFIX_DEVICE="D";
	/** 广播标记 */			public static final String BROADCAST="-";

	/** 标记为业务的分隔符 */	public static final char SPEARATOR_BIZ='~';
	/** 标记为组的分隔符 */	public static final char SPEARATOR_GROUP='~';
	
	/** 系统 */				public static final String BIZ_SYS="s~";
	/** 客服 */				public static final String BIZ_CUSTOMER_SERVICE="cs";
	/** PMP */				public static final String BIZ_PMP="pmp";
	/** 租车 */				public static final String BIZ_ZUOCHE="zc";
	/** 微信 */				public static final String BIZ_WEIXIN="wx";
	public static final String BIZ_XIANQUAN="sns";
	/** 消息推送 */				public static final String BIZ_PUSH="p";
	/** 系统：订单 */			public static final String BIZ_SYS_ORDER=BIZ_SYS+"order";
	/** 系统：短信 */			public static final String BIZ_SYS_SMS=BIZ_SYS+"sms";
	
	public static final NsId valueOf(String id){
		if( Misc.isEmpty(id) ){
			return _nil;
		}
		return new NsId(id,null,null);
	}

	public static final NsId valueOf(String prefix,String num){
		if( Misc.isEmpty(prefix)&&Misc.isEmpty(num) ){
			return _nil;
		}
		// Two-part form, e.g. ("U", "123") gives id "U$123" with prefix "U" and num "123".
		NsId ni=new NsId( new StringBuilder().append(Misc.toString(prefix)).append('$').append(Misc.toString(num)).toString(),prefix,num );
		return ni;
	}
	
	public static final NsId valueOf(String biz,String prefix,String num){
		if( Misc.isEmpty(biz) ){
			return valueOf(prefix,num);
		}
		// Biz goes only into the id string: ("cs","U","9") gives id "cs~U$9" while getPrefix still
		// returns "U".
		NsId ni=new NsId( new StringBuilder().append(biz).append(SPEARATOR_GROUP).append(Misc.toString(prefix)).append('$').append(Misc.toString(num)).toString(),prefix,num );
		return ni;
	}

	/**
	 * 内部使用
	 */
	NsId(String id,String prefix,String num){
		this.id=id;
		this.prefix=prefix;
		this.num=num;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	public String getPrefix(){
		// Parses once, on the first call; "D$42" splits into "D" and "42", while an id without '$'
		// becomes all num with an empty prefix.
		if(prefix==null){
			int idx=id.indexOf('$');
			if(idx>=0){
				num=id.substring(idx+1);
				prefix=id.substring(0,idx);
			}else{
				prefix="";
				num=id;
			}
		}
		return prefix;
	}

	public String getNum(){
		// num is filled together with prefix, so a null prefix means neither has been parsed yet.
		if(prefix==null){
			getPrefix();
		}
		return num;
	}
	
	public String toString(){
		return id;
	}

	final static NsId _nil=new NsId("","","");

	//====
	public final String id;
	String prefix,num;
}
