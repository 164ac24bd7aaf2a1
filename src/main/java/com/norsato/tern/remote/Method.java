/*
 * Base for named handlers whose instances are reused across calls; subclasses implement execute.
 */
package com.norsato.tern.remote;

import com.norsato.tern.exception.BusyException;
import com.norsato.tern.exception.UnavailableException;
import com.norsato.tern.util.Misc;

/**
 * 可重用的无状态函数：不用反复创建
 *
 */
abstract public class Method<E extends Caller>{
	
	public final String name(){ return m_Name; }
	
	/** 执行方法 */
	abstract public Response execute(Request r,E caller) throws Exception;

	/** 生成异常结果，子类可以重载 */
	public Response onResponseError(Request r,Throwable e){
		// BusyException yields code 131, or Response.unavailable when it is also an
		// UnavailableException; other or null errors yield 130, with fallback text when the
		// message is empty.
		String err=null;
		if(e!=null){
			err=e.toString();
			if( e instanceof BusyException ){
				if( e instanceof UnavailableException ){
					return Response.unavailable(r.id, err);
				}
				return new Response(r.id, 131, err);
			}
		}
		if(Misc.isEmpty(err)){
			err="出错了:(";
		}
		return new Response(r.id, 130, err);
	}
	
	protected Method(String name){ m_Name=name; }

	public String toString(){ return m_Name+"@"+Integer.toHexString(hashCode()); }
	
	//====
	private final String m_Name;
}
