package com.norsato.tern.remote;

import com.norsato.tern.KvPair;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.Dictionary;
import com.norsato.tern.util.Misc;

import java.io.IOException;

/** URL字串处理工具类
 * 
 * 一个Url包括请求地址和属性两部分<br/>
 * 属性通过;进行分割,它跟在请求地址后面、?之前,形如 协议://服务地址;k=v;k2=v2[?参数]<br/>
 * 
 *
 */
public class UrlOptions {

	/*路由信息*/
	/** 权重 */
	public static final String WEIGHT="weight";
	
	/*默认超时处理属性 */
	public static final String MAX_FAILS="max_fails";
	public static final String FAIL_TIMEOUT="fail_timeout";
	public static final String MAX_CONCURRENT="max_concurrent";
	public static final String CONNECT_TIMEOUT="connect_timeout";
	public static final String READ_TIMEOUT = "read_timeout";
	public static final String GZIP="gzip";
	public static final String GZIP_POST="gzip_post";
	/** gzip的Post的最小长度 */
	public static final String GZIP_POST_MIN="gzip_post_min";


	public static final String ACCOUNT = "account";
	public static final String PASSCODE = "passcode";
	/** 代理 */
	public static final String AGENT = "agent";
	/** 设备ID */
	public static final String DEVICE_ID = "did";
	/** 品牌属性 */
	public static final String BIZ = "biz";
	/** 长连接模式 */
	public static final String KEEPALIVE="keepalive";

	
	/**
	 * The address plus any query, without the option segment.
	 */
	final String m_Url;
	final String m_Options;// 以分号开头
	Dictionary<String, KvPair<String, String>> m_Dict;// 属性Map是延迟加载，见getDict
	
	public UrlOptions(String url) {
		// Only the part before the first '?' can hold options, so semicolons inside the query are
		// ignored.
		int idx = url.indexOf('?');
		String options;
		if(idx>0) {
			options = url.substring(0, idx);
		}else {
			options=url;
		}
		// For "h/a;weight=4?x=0" the region is "h/a;weight=4", giving m_Url "h/a?x=0" and
		// m_Options ";weight=4"; for "h/a?x=0;weight=3" the options are null.
		idx=options.indexOf(';');
		if(idx>=0) {
			// The prefix before the first ';' is joined with whatever follows the option region,
			// which is the '?' query or nothing.
			url = new StringBuilder(url.substring(0,idx)).append(url.substring(options.length())).toString();
			options=options.substring(idx);
		}else {
			options=null;
		}
		m_Url = url;
		m_Options = options;
	}
	
	public String getUrl() {
		return m_Url;
	}
	
	/** 从原始url合并并生成一个新处理的url */
	public String change(Option... options) {
		// parse builds a fresh map, so the cached dictionary is untouched; an override with an
		// existing key replaces it, and a new key is added.
		ArrayMap<String, KvPair<String, String>> dict=parse(m_Options);
		for(int i=0;i<options.length;i++) {
			KvPair<String, String> p = options[i];
			dict.put(p.getKey(),p);
		}
		// Only a capacity hint of about 22 characters per option.
		int size = m_Url.length()+dict.size()*22;
		StringBuilder sb = new StringBuilder(size);
		int idx = m_Url.indexOf('?');
		if(idx>=0) {
			sb.append(m_Url.substring(0, idx));
		}else {
			sb.append(m_Url);
		}
		for(int i=0;i<dict.size();i++) {
			KvPair<String, String> p = dict.get(i);
			String v = p.getValue();
			// Options with an empty value are left out, so change can drop an option by giving it
			// an empty value.
			if(!Misc.isEmpty(v)) {
				sb.append(';');
				sb.append(p.getKey()).append('=').append(v);
			}
		}
        if(idx>=0) {
        	sb.append(m_Url.substring(idx));
		}
		return sb.toString();
	}
	
	/**
	 * Scans the raw option string on every call and returns null when the key is absent.
	 */
	public String getOption(String name) {
		return getUrlOption(m_Options, name);
	}
	
	/**
	 * The default applies when the option is absent or Misc.toInt does not accept it.
	 */
	public int getOption(String name,int defaultValue) {
		return  Misc.toInt(getUrlOption(m_Options, name), defaultValue);
	}
	

	@Override
	public String toString() {
		if(m_Options==null)return m_Url;
		return m_Options+"|"+m_Url;
	}
	
	protected Dictionary<String, KvPair<String, String>> getDict(){
		Dictionary<String, KvPair<String, String>> dict = m_Dict;
		if(dict==null) {
			dict=parse(m_Options);
			m_Dict=dict;
		}
		return dict;
	}
	
	public static ArrayMap<String, KvPair<String, String>> parse(final String options){
		// Null or one-character input yields an empty map.
		if(options==null||options.length()<2)return new ArrayMap<String, KvPair<String,String>>(com.norsato.tern.array.ext.KvPair.getStringComparator(String.class),0);
		String opt;
		if(';'==options.charAt(0)) {
			opt = options.substring(1);
		}else {
			opt=options;
		}
		final ArrayMap<String, KvPair<String, String>> dict = new ArrayMap<String, KvPair<String, String>>(com.norsato.tern.array.ext.KvPair.getStringComparator(String.class), 16);
		
		int begin=0;// 偏移
		
		// For "weight=5;max_fails=2" the '=' at 6 gives name "weight" and value "5", then begin
		// moves to 9 and the next '=' gives "max_fails" and "2".
		for(int i=begin;i<opt.length();i++) {
			char ch=opt.charAt(i);
			if('='==ch) {
				String name=opt.substring(begin,i).trim();
				begin=i+1;
				for(i=begin;i<opt.length();i++) {
					ch = opt.charAt(i);
					if(';'==ch)break;
				}
				String value = opt.substring(begin, i).trim();
				begin = i;
				//以';'终止,跳过
				if(i<opt.length())begin++;
				
				dict.put(name, new com.norsato.tern.array.ext.KvPair<String, String>(name, value));
			}
		}
		
		return dict;
	}
	

	/**
	 * Keys are found only when preceded by ';', which holds for the constructor's m_Options
	 * because it always starts with ';'.
	 */
	public static String getUrlOption(String options,String name) {
		if(options==null)return null;
		
		// The whole key ";name=" is looked for, so "weight" does not match inside "xweight" and
		// "gzip" does not match "gzip_post".
		int idx=options.indexOf(';'+name+'=');
		if(idx<0) {
			return null;
		}
		// The offset moves past ';', the name and '='; in ";weight=2;gzip=1", "gzip" is found at
		// 9, so the value starts at 15 and is "1".
		idx=idx+name.length()+2;
		int i=idx;
		
		for(;i<options.length();i++) {
			char ch = options.charAt(i);
			if(';'==ch)break;
		}
		return options.substring(idx,i);
	}
	
	/** 拼装属性键值对 */
	public static Option option(String name,String value)
	{
		return new Option(name,value);
	}
	
	/**
	 * Being a KvPair, an Option can be put straight into the parsed dictionary by change.
	 */
	public static class Option extends com.norsato.tern.array.ext.KvPair<String, String>{
		public Option(String key, String value) {
			super(key, value);
		}
	}
	
	/**
	 * Prints the split and the rebuilt URL for options before the query, after a '?', with a query
	 * following, and in a longer list.
	 */
	public static void main(String[] args) throws IOException {
		UrlOptions uo = new UrlOptions("http://a.xxx.com/api/xxx.a;weight=2");
		System.out.println(uo);
		System.out.println(uo.change(option(WEIGHT,"-202"),option(ACCOUNT,"测试")));
		
		uo = new UrlOptions("http://a.xxx.com/api/xxx.a?x=0;weight=3");
		System.out.println(uo);
		System.out.println(uo.change(
				option(ACCOUNT,"测试"),
				option(WEIGHT,"-202")
				));
		
		uo = new UrlOptions("http://a.xxx.com/api/xxx.a;weight=4?x=0");
		System.out.println(uo);
		System.out.println(uo.change(option(ACCOUNT,"测试"),option("x","-202")));
		
		uo = new UrlOptions("http://a.xxx.com/api/xxx.a;weight=5;max_fails=2;max_concurrent=50;fail_timeout=30;read_timeout=30;connect_timeout=2");
		System.out.println(uo);
		System.out.println(uo.change(option(ACCOUNT,"测试"),option(WEIGHT,"-202")));
		System.out.println(uo.change(option(WEIGHT,"-202"),option(ACCOUNT,"测试")));
		System.out.println(uo.change(option(CONNECT_TIMEOUT,"-202"),option(ACCOUNT,"测试")));
		
		uo = new UrlOptions("http://a.xxx.com/api/xxx.a;weight=6;max_fails=2;max_concurrent=50;fail_timeout=30;read_timeout=30;connect_timeout=2?x=xx&y=yy&zz=x;y;z&bcdef");
		System.out.println(uo);
		System.out.println(uo.change(option(MAX_FAILS,"-202"),option(ACCOUNT,"测试")));
	}
}
