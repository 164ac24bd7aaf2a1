/*
 * Spreads calls over a weighted set of invokers kept by ArrayBalance. Each attempt takes an
 * invoker from get for the request's server, calls it, and returns it through free with a state
 * code set by the outcome. Failed attempts retry on a new pick until m_MaxPoll or the element
 * count is reached, then the last error is thrown. The static factories turn HTTP URLs carrying
 * ;name=value options into weighted elements.
 */
package com.norsato.tern.remote;

import com.norsato.tern.MapperSet;
import com.norsato.tern.exception.BusyException;
import com.norsato.tern.exception.UnavailableException;
import com.norsato.tern.remote.exception.ConnectException;
import com.norsato.tern.remote.exception.InvokeException;
import com.norsato.tern.remote.exception.ResponseException;
import com.norsato.tern.util.ArrayBalance;
import com.norsato.tern.util.Completion;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Quotas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 均衡调度器
 *
 */
public class BalanceInvoker extends ArrayBalance<Invoker> implements Invoker{
	/**
	 * -Dcom.norsato.tern.remote.BalanceInvoker.DefaultQuotas==0 :NoLimit
	 */
	public static class DefaultQuotas{
		/**
		 * Read once at class load: a property value above zero gives a SimpleQuotas of that size;
		 * an absent or non-positive value gives no limit.
		 */
		public static Quotas _Default;
		static{
			int defaultQuotas=Misc.toInt(System.getProperty("com.norsato.tern.remote.BalanceInvoker.DefaultQuotas"),0);
			if(defaultQuotas>0){
				_Default=new Quotas.SimpleQuotas(defaultQuotas);
			}else{
				_Default=Quotas._NoLimit;
			}
		}
	}
	
	public BalanceInvoker(){
		setQuotas(DefaultQuotas._Default);
	}

	public void setMaxPoll(int max){
		m_MaxPoll=max;
	}

	public int getMaxPoll(){
		return m_MaxPoll;
	}

	public Response invoke(Request request){
		int pc=0;
		RuntimeException err;
		for(;;){
			Invoker invoke=null;
			// State passed to free: 0 on success, 1 after busy, connect or response errors, 5
			// after an unavailable invoker, 4 otherwise.
			int state=4;
			try{
				invoke=get(request.getServer()); 
				Response ret=invoke.invoke( request );
				state=0;
				return ret;
			}catch(UnavailableException e){
				err=e;
				//未取得调用器时不再轮询，直接抛出
				if(invoke==null){ break; }
				state=5;
			}catch(BusyException e){
				err=e;
				if(invoke==null){ break; }
				state=1;
			}catch(ConnectException e){
				err=e; state=1; 
			}catch(ResponseException e){
				err=e; state=1;
			}catch(RuntimeException e){
				err=e;
			}finally{			
				// Runs on every exit, success included; invoke may still be null here.
				free( invoke,state );
			}

			pc++;
			// With the default m_MaxPoll of 2 and three elements, at most two attempts run; with
			// one element, only one.
			if( pc>=m_MaxPoll || pc>=size() ){
				break;
			}
		}//for

		throw err;
	}

	/**
	 * Same retry loop for async calls, except that any BusyException ends it at once and state 0
	 * is reported as soon as the AsyncResponse is returned.
	 */
	public AsyncResponse invoke(Request request,Completion<Response,Void> completion){
		int pc=0;
		RuntimeException err;
		for(;;){
			Invoker invoke=null;
			int state=4;
			try{
				invoke=get(request.getServer());
				AsyncResponse ret=invoke.invoke(request, completion);
				state=0;
				return ret;
			}catch(BusyException e){
				err=e; break;
			}catch(ConnectException e){
				err=e; state=1;
			}catch(ResponseException e){
				err=e; state=1;
			}catch(RuntimeException e){
				err=e;
			}finally{
				free( invoke,state );
			}

			pc++;
			if( pc>=m_MaxPoll || pc>=size() ){
				break;
			}
		}//for

		throw err;
	}

	public Response invoke(String cmd,Parameter...params){
		return invoke( createRequest(cmd, params) );
	}

	public Response invoke(String cmd,String server,Parameter...params) throws InvokeException{
		return invoke( createRequest(cmd, server, params) );
	}

	public Request createRequest(String cmd,String server,Parameter...params){
		// Request numbers come from the shared m_Ordinal, so the first request gets 1 and each
		// later one the next value, across threads.
		return new Request(server, m_Ordinal.incrementAndGet(), cmd, params);
	}

	public Filter setFilter(Filter filter){
		// Filters are not supported here: the call is only logged and returns null.
		Invoker._Logger.warn("BalanceInvoker不支持setFilter："+filter);
		return null;
	}

	@Override
	public Request createRequest(String cmd,Parameter... params) {
		return new Request( m_Ordinal.incrementAndGet(),cmd,params);
	}

	/**	 根据给定的服务端列表，创建后台平衡调用器。异常直接抛出了 */
	public static BalanceInvoker createHttpBalanceInvoker(Collection<String> servers,MapperSet mappers){
		Element[] invokers=new Element[servers.size()];
		int i=0;
		for(String s:servers){
			invokers[i++]=createHttpInvoker( s,mappers );
		}//for
		BalanceInvoker bi=new BalanceInvoker();
		bi.create( invokers );

		return bi;
	}
	
	public static Element createHttpInvoker(String url,MapperSet mappers){
		Invoker i=new SimpleInvoker( TransportFactory.getTransport(url,null,null),mappers );
		UrlOptions ropts=new UrlOptions(url);
		// Options come from the URL's ;name=value part: weight defaults to 1, and max_fails,
		// fail_timeout and max_concurrent are set only when given as zero or more.
		int option=ropts.getOption("weight",1);
		Element elm=element( i,option );

		if( (option=ropts.getOption("max_fails", -1))>=0 ){
			elm.setMaxFails( option );
		}

		if( (option=ropts.getOption("fail_timeout", -1))>=0 ){
			// fail_timeout is given in seconds; ;fail_timeout=30 becomes 30000 for the element.
			elm.setFailTimeout( option*1000 );
		}

		int mc=ropts.getOption("max_concurrent", -1);
		if(mc>=0){
			elm.setMaxConcurrent(mc);
		}
		return elm;
	}
	
	/**	 根据给定的服务端列表，创建后台平衡调用器。无可用服务端时返回null */
	public static Invoker create(List<String> servers,MapperSet mappers){
		return create( servers,null,null,mappers );
	}
	
	/**
	 * Returns null when the list is null or empty, or when no entry passes the checks below.
	 */
	public static Invoker create(List<String> servers,String account,String pwd,MapperSet mappers){
		if( servers==null||servers.size()==0 ){
			return null;
		}

		UrlOptions.Option[] provideOptions=null;
		if( !Misc.isEmpty(account) ){
			provideOptions=new UrlOptions.Option[]{
					UrlOptions.option("account",account),
					UrlOptions.option("passcode",pwd),
			};
		}
		
		List<Element> invokers=new ArrayList<Element>(servers.size());
		for(String s:servers){
			if(s==null||s.length()<=8){ continue; }
			String head=s.substring(0,8).toLowerCase();
			if(!head.startsWith("http://")&&!head.startsWith("https://")){
				ArrayBalance._Logger.error("无效HTTP路径："+s);
				continue;
			}
			
			if(provideOptions!=null){
				UrlOptions ropts=new UrlOptions(s);
				// With an account, the account and passcode options are written into each URL
				// before its element is built.
				s=ropts.change(provideOptions);
			}
			invokers.add( createHttpInvoker(s,mappers) );
		}//for
		
		if(invokers.size()==0){
			return null;
		}
		
		BalanceInvoker bi=new BalanceInvoker();
		bi.create( invokers.toArray(new Element[invokers.size()]) );

		return bi;
	}
	
	//测试
	public static void main(String[] args) throws IOException{
		Invoker invoker=create(Collections.singletonList((String)null),(MapperSet)null);
		System.out.println(invoker);
		invoker=create(Arrays.asList("http://a.xxx.com/api/xxx.a;weight=5;max_fails=2;max_concurrent=50;fail_timeout=30;read_timeout=30;connect_timeout=2"),(MapperSet)null);
		System.out.println(invoker);
		Element e=createHttpInvoker("http://a.xxx.com/api/xxx.a;weight=5;max_fails=2;max_concurrent=50;fail_timeout=30;read_timeout=30;connect_timeout=2",null);
		System.out.println(e);;
		e=createHttpInvoker("http://a.xxx.com/api/xxx.a;weight=6;max_fails=2;max_concurrent=50;fail_timeout=30;read_timeout=30;connect_timeout=2?x=xx&y=yy&zz=x;y;z&bcdef",null);
		System.out.println(e);
	}
	
	//====
	//调用请求序号
	final AtomicInteger m_Ordinal=new AtomicInteger();

	/**
	 * Maximum attempts per call; a value of 1 or less gives a single attempt.
	 */
	protected int m_MaxPoll=2;

}//BalanceInvoker
