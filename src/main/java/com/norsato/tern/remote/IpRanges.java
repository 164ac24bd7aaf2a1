package com.norsato.tern.remote;

import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * IP范围集合，用于检测ip是否在范围内
 */
public class IpRanges{

	/**
	 * @param ips ip段，用";"分割：127.0.0.1;10.0.0.0-10.255.255.255
	 */
	public IpRanges(String ips){
		// Null or empty input keeps the empty list, so find returns null.
		if(Misc.isEmpty(ips)){
			return;
		}
		String[] sl=ips.split("\\;");
		if( sl.length>0 ){
			List<Range> ls=new ArrayList<Range>(sl.length);
			for(String s:sl){
				if( Misc.isEmpty(s) ){ continue; }
				ls.add( new Range(s) );
			}//for
			m_RangeList=ls;
		}
	}

	public IpRanges(){
	}
	
	/**
	 * 比较前进行IP地址到数值转换
	 * @param address 点分式IP地址，如:192.168.0.1
	 */
	public Range find(String address){
		return find( ipv4(address) );
	}
	
	/**
	 * 比较前进行IP地址到数值转换
	 * @param address 字节数组
	 */
	public Range find(byte[] address){
		int ip=ipv4(address);
		if( ip==0 ){
			return null;
		}
		return find(ip);
	}

	public Range find(int ip){
		for(Range ipr:m_RangeList){
			if( ipr.match(ip) ){
				return ipr;
			}
		}//for

		return null;
	}

	public void set(List<String> ips){
		m_RangeList=new ArrayList<Range>(ips.size());
		for(String ip:ips){
			m_RangeList.add( new Range(ip) );
		}//for
	}

	public static int ipv4(byte[] ip){
		if( ip==null||ip.length!=4 ){
			return 0;
		}

		// Masks undo byte sign extension: 192 is stored as -64, and without 0xff00 its shifted
		// value would set every high bit. {10,1,2,3} gives 0x0A010203.
		int v4=ip[3]&0xff;
		v4|=(ip[2]<<8)&0xff00;
		v4|=(ip[1]<<16)&0xff0000;
		v4|=(ip[0]<<24)&0xff000000;

		return v4;
	}	
	
	public static int ipv4(String ip){
		int v4=0;
		int begin=0;
		int idx=ip.indexOf('.',begin);
		if( -1==idx ){
			return 0;
		}

		v4=Misc.toInt(ip.substring(begin,idx))<<24;

		begin=idx+1;
		idx=ip.indexOf('.',begin);
		if( -1==idx ){
			return 0;
		}
		v4 |= Misc.toInt(ip.substring( begin,idx ))<<16;

		begin=idx+1;
		idx=ip.indexOf('.',begin);
		if( -1==idx ){
			return 0;
		}
		v4 |= Misc.toInt(ip.substring( begin,idx ))<<8;
		v4 |= Misc.toInt(ip.substring( idx+1 ));

		return v4;
	}//ipv4
	
	public static class Range{

		/**
		 * @param ips 为单IP地址或段：127.0.0.1或127.0.0.1-127.0.255.255
		 */
		public Range(String ips){
			int idx=ips.indexOf('-');
			if( -1==idx ){
				end=start=ipv4(ips);
			}else{
				start=ipv4(ips.substring( 0,idx ));
				end=ipv4(ips.substring( idx+1 ));
			}
		}

		public Range(int sip,int eip){
			start=sip;
			end=eip;
		}

		public boolean match( int ip ){
			if(end<0&&start>=0){	//范围跨越了int的符号位
				if(ip>=0){
					if(ip>=start){
						return true;
					}
				}else{
					if(ip<=end){
						return true;
					}
				}
			}else{
				if( ip>=start && ip<=end ){
					return true;
				}
			}
			return false;
		}

		public int getStart(){
			return start;
		}

		public int getEnd(){
			return end;
		}
		
		public String toString(){
			// 19 chars: two 8-digit hex values plus the brackets and the separator.
			StringBuilder sb=new StringBuilder(19);
			sb.append('[');
			Misc.toHexFixed(start,sb);
			sb.append('~');
			Misc.toHexFixed(end,sb);
			sb.append(']');
			return sb.toString();
		}

		public final int start;
		public final int end;
	}//Range

	public static void main(String[] args) {
		IpRanges ips=new IpRanges("127.0.0.1;192.168.0.5-255.255.255.255;10.0.0.0-10.255.255.255;172.16.1.1-172.16.1.255");
		System.out.println( ips.find("127.0.0.1") );
		System.out.println( ips.find("192.168.0.1") );
		System.out.println( ips.find("192.168.0.35") );
		System.out.println( ips.find("192.168.0.69") );
		System.out.println( ips.find("172.16.7.5") );
		System.out.println( ips.find("10.27.236.77") );
		System.out.println( ips.find("10.47.57.106") );
		System.out.println( ips.find("10.168.23.153") );
		System.out.println( ips.find("10.251.232.24") );
		System.out.println( ips.find("10.116.207.18") );
		System.out.println( ips.find("10.25.253.22") );
		System.out.println( ips.find("203.0.113.92") );
	}
	
	/**
	 * Starts empty so find works before any ranges are set.
	 */
	protected List<Range> m_RangeList=Collections.emptyList();

}//IpRanges
