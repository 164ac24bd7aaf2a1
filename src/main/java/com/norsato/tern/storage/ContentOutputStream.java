package com.norsato.tern.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Output stream into an entity's content. Content is committed on close, and cancel() discards it.
 */
public abstract class ContentOutputStream extends OutputStream {

	/**
	 * 获得版本号
	 * 
	 * @return
	 */
	public abstract String getVersion(); 
	/**
	 * 获得存储项
	 * 
	 * @return
	 */
	public abstract Entity getEntity();

	/**
	 * 定位文件指针
	 * @param location
	 * @throws IOException
	 */
	public abstract void seek(long location) throws IOException;
	
	/**
	 * 取消更改操作
	 */
	public abstract void cancel() throws IOException;
	

	/**
	 * 将输入流的全部内容写入存储项，输出流不会对输入流进行关闭处理。
	 * 
	 * @param content
	 * @throws IOException
	 */
	public void write(InputStream content) throws IOException {
		// Copies the stream in chunks until end of stream. The given stream is not closed here.
		byte[] buf = new byte[2048];
		int ret = content.read(buf);
		while (ret >= 0) {
			write(buf, 0, ret);
			ret = content.read(buf);
		}
	}
	
	/**
	 * 获得时间戳
	 * @return
	 */
	public abstract long getTimestamp();
	/**
	 * 设置版本注释
	 * @param comment
	 * @throws IOException
	 */
	public abstract void setComment(String comment) throws IOException;
	

	/**
	 * If a stream is collected without being closed, its pending change is cancelled.
	 */
	@Override
	protected void finalize() throws Throwable {
		// 回收时取消未完成的更改
		cancel();
	}
}
