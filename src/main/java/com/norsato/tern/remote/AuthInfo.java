package com.norsato.tern.remote;

public interface AuthInfo {
	/** 特权策略 */	int POLICY_PRIVILEGE=0x1000;
	/** 常规策略 */	int POLICY_NONE=0;
	
	String HEAD_AGENT="User-Agent";
	String HEAD_Z_ID="Z-ID";
	String HEAD_Z_KEY="Z-KEY";
	/** 客户端加密签名 */	String HEAD_Z_SIGN="Z-SIGN";
	/** 业务标记 */	String HEAD_Z_BIZ="Z-BIZ";
	/** 客户端语言 */	String HEAD_LANGUAGE="Accept-Language";
	
	/** 用户应用标识 */
	String getAgent();
	
	/** 用户应用ID */
	String getId();
	
	/** 用户令牌 */
	String getToken();
	
	/** 时间戳 */
	long getTimestamp();
	
	/** 账户名称 */
	String getAccount();

	/** 业务标记 */
	String getBiz();
	
	/** 用户认证签名 */ 
	String getSign();
	
	/** 是否已认证过 */
	boolean isAuth();
	
	int getPolicy();
	
}
