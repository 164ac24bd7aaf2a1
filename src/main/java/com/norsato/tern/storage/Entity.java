package com.norsato.tern.storage;

import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.UnsupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Date;

/**
 * 存储项接口，它内部保存的是一段二进制内容（byte[]）
 *
 */
public interface Entity {
	/**
	 * 类型GZIP
	 */
	int FORMAT_GZIP = 1;

	/**
	 * 返回主键（包括命名空间）
	 *
	 * @return
	 */
	EntityKey getKey();

	/**
	 * 返回该存储项的版本信息，从而区分同一个存储项的版本。
	 *
	 * @return
	 */
	String getVersion();

	/**
	 * 临时凭证
	 *
	 * @return
	 */
	String getToken();

	/**
	 * 本条目上次更新时间
	 *
	 * @return
	 */
	Date getLastupdate();

	/**
	 * 返回名称
	 *
	 * @return
	 */
	String getName();

	/**
	 * 返回MIME类型
	 *
	 * @return mime type
	 */
	String getType();

	/**
	 * 长度
	 *
	 * @return
	 */
	long length();

	/**
	 * 获得内容
	 *
	 * @return
	 */
	byte[] getContent();

	/**
	 * 获得内容的输入流
	 *
	 * @return
	 * @throws IOException
	 */
	InputStream getContentAsStream() throws IOException;

	/**
	 * 获得内容的压缩输入流
	 *
	 * @return
	 * @throws IOException
	 */
	InputStream getCompressStream(int type) throws IOException;

	/**
	 * 获得内容，返回字符串
	 *
	 * @return
	 */
	String getContentAsString();

	void setName(String name);

	/**
	 * 设置类型
	 *
	 * @param type
	 *            mime type
	 */
	void setType(String type);

	void setContent(byte[] content);

	/**
	 * 设置内容
	 *
	 * @param content
	 * @param offset
	 * @param length
	 */
	void setContent(byte[] content, int offset, int length);

	/**
	 * 通过给定的输入流来设置内容
	 *
	 * @param in
	 * @throws IOException
	 */
	void setContentAsStream(InputStream in) throws IOException;

	/**
	 * 打开存储项的输出流
	 *
	 * @return
	 * @throws IOException
	 */
	ContentOutputStream openContentStream() throws IOException;

	/**
	 * 设置内容
	 *
	 * @param content
	 */
	void setContentAsString(String content);

	/**
	 * 将改变推送到存储项上
	 *
	 * @throws IOException
	 */
	void flush() throws IOException;

	/**
	 * 下载存储项内容
	 *
	 * @param out
	 * @throws IOException
	 */
	void download(OutputStream out) throws IOException;

	/**
	 * 返回该存储项下的版本信息
	 *
	 * @return
	 */
	ResultPage<EntityVersion> getVersions();

	/**
	 * 返回当前版本注释
	 *
	 * @return
	 */
	String getComment();

	/**
	 * @deprecated
	 */
	@Deprecated
	boolean lock(int l);

	/**
	 * @deprecated
	 */
	@Deprecated
	void unlock();

	/**
	 * 按时间排序的标记，不支持直接比较
	 */
	public static final Comparator<EntityKey> COMPARATOR_TIME = new Comparator<EntityKey>() {
		// This is a marker for time order handled by the storage. Comparing with it directly
		// always throws.
		@Override
		public int compare(EntityKey first, EntityKey second) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public String toString() {
			return "Entity.COMPARATOR_TIME";
		}

		@Override
		public boolean equals(Object obj) {
			// It also equals its own name string, so the marker can be matched by text.
			if (this == obj)
				return true;
			if (obj instanceof String)
				return toString().equals(obj);
			return false;
		}
	};
}
