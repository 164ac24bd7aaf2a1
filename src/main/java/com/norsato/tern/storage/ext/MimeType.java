/*
 * Pairs MIME types with file extensions and looks them up by MIME string, by extension or by file
 * name.
 */
package com.norsato.tern.storage.ext;

/**
 * MIME类型及其文件扩展名
 */
public enum MimeType {
	JPG("image/jpeg", ".jpg"), GIF("image/gif", ".gif"), PNG("image/png", ".png"),
	TXT("text/plain", ".txt"), XML("text/xml", ".xml"), HTML("text/html", ".html"),
	LOG("text/log", ".log"), STRING("string", ".txt"), UNKNOWN("", "");

	private MimeType(String mime, String ext) {
		m_Mime = mime;
		m_FileExtName = ext;
	}

	public String toString() {
		return m_Mime;
	}

	public String getExtName() {
		return m_FileExtName;
	}

	/**
	 * Matches case-insensitively and returns null for null input or no match. An empty string
	 * matches UNKNOWN.
	 */
	public static MimeType getMimeType(String mime) {
		if (mime == null)
			return null;
		for (MimeType item : MimeType.values()) {
			if (mime.equalsIgnoreCase(item.m_Mime)) {
				return item;
			}
		}
		return null;
	}

	// 根据扩展名取MIME类型
	public static MimeType getByFileExtName(String fileExtName) {
		// Exact, case-sensitive match in declaration order, so ".txt" gives TXT and never STRING.
		for (MimeType mt : values()) {
			if (fileExtName.equals(mt.getExtName()))
				return mt;
		}
		return UNKNOWN;
	}

	// 根据文件名取MIME类型
	public static MimeType getByFileName(String fileName) {
		// Splits at the first dot, so "a.tar.gz" looks up ".tar.gz" and gets UNKNOWN.
		int idx = fileName.indexOf('.');
		if (-1 == idx)
			return UNKNOWN;

		return getByFileExtName(fileName.substring(idx));
	}

	final String m_Mime;
	final String m_FileExtName;
}
