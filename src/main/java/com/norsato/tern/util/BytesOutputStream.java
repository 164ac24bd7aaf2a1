/*
 * An in-memory output stream built on ByteArrayOutputStream. It can be filled from a whole
 * InputStream, viewed as Bytes over its used range, and cut back to a shorter length in place.
 */
package com.norsato.tern.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 内存输出流
 */
public class BytesOutputStream extends ByteArrayOutputStream {
    
	/**
	 * 初始分配空间
	 * @param size
	 */
	public BytesOutputStream(int size) {
		super(size);
	}
	
	/**
	 * 根据输入流内容的大小复制内容
	 * @param in
	 * @throws IOException
	 */
	public BytesOutputStream(InputStream in) throws IOException{
		// The initial buffer size is available() clamped to the range 512 bytes to 1 MiB; for
		// example, an available() of 100 gives 512.
		int len=in.available();
		if(len<512)
			len=512;
		else if(len>(1024*1024))
			len=1024*1024;
		this.buf=new byte[len];
		do{
			len=this.buf.length-this.count;
			if(len<=0){
				// 需要扩充
				len=4*1024;
				// Each growth step adds 4 KiB, or the current length if that is smaller, so a
				// 512-byte buffer grows to 1024.
				if(len>this.buf.length)
					len=this.buf.length;
				this.buf=Arrays.copyOf(this.buf, len+this.buf.length);
			}
			// Only end of stream (-1) ends the loop; a zero-byte read simply tries again.
			int ret=in.read(this.buf,this.count,len);
			if(ret>0)
				this.count+=ret;
			if(ret<0)
				break;
		}while(true);
		len=this.buf.length-this.count;
		// The array is trimmed to count only when the spare space exceeds both 512 bytes and a
		// tenth of the buffer.
		if(len>512 && len>(this.buf.length/10)){
			// 空间浪费超过10%
			this.buf=Arrays.copyOf(this.buf,this.count);
		}
	}
	
	public Bytes getBytes(){
		return new Bytes(this.buf,0,this.count);
	}
	
	public synchronized void setSize(int length) throws IOException {
		// Only shrinks: length must not exceed count and must be below the array length, otherwise
		// EOFException is thrown.
		if(length<=this.count && length<buf.length){
			this.count=length;
		}else
			throw new EOFException(new StringBuilder("length越界{"
					).append(this.count).append(";").append(this.buf.length)
					.append("}").toString());
	}

}
