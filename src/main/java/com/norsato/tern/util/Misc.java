/*
 * Collects static helpers: null-tolerant string checks and conversions, hex formatting and
 * parsing, null-first comparison, stack trace text, percent and XML encoding, file name escaping
 * and path building, and a jar version lookup. Many methods turn null input into an empty result,
 * null or a caller's default rather than throwing. Many others append to a caller's StringBuilder
 * and return it, so calls can be chained. The fixed hex tables and character sets below are shared
 * by the formatting and escaping methods.
 */
package com.norsato.tern.util;

import com.norsato.tern.ext.StringAppender;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * 杂项静态工具：字符串、数字与十六进制、比较、异常堆栈、URL/XML编码、文件路径。
 * <p>
 * 十六进制输出均为小写。日期相关的方法转调{@link TimeUtil}。
 */
public final class Misc {

	/** Unicode替换字符，作为前缀范围查询的上界：prefix + UNICODE_REPLACEMENT_STRING */
	public static final String UNICODE_REPLACEMENT_STRING = "\uFFFD";

	/** 空字符串数组 */
	public static final String[] _nilStrings = new String[0];

	/**
	 * Indexed by a 4-bit nibble 0..15; used by toHex(byte[]), appendHexFixed and escapeFileName.
	 */
	private static final char[] _HexLower = "0123456789abcdef".toCharArray();
	/**
	 * Used only by encode, so percent escapes come out as %2B rather than %2b.
	 */
	private static final char[] _HexUpper = "0123456789ABCDEF".toCharArray();
	/**
	 * Default pool of 62 characters for genRandomString.
	 */
	private static final String _Alphanumerics = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/** 文件名中不合法的字符（另加控制字符及转义符'%'本身） */
	private static final String _IllegalFileChars = "\\/:*?\"<>|%";

	private Misc() {
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 字符串

	/** null或长度为0 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** 可为null的equals */
	public static boolean eq(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/** null转为"" */
	public static String toString(String s) {
		return (s == null) ? "" : s;
	}

	/** UTF-8字节转为字符串，null转为"" */
	public static String toString(byte[] b) {
		return (b == null) ? "" : new String(b, StandardCharsets.UTF_8);
	}

	/** 长度，null为0 */
	public static int length(String s) {
		return (s == null) ? 0 : s.length();
	}

	/**
	 * 截取最多max个字符（不拆开代理对），null仍为null
	 */
	public static String limit(String s, int max) {
		// Null, and any string already within max, come back as the same instance.
		if (s == null || s.length() <= max)
			return s;
		// Reached only when s is longer than max, so a max of zero or less gives an empty string.
		if (max <= 0)
			return "";
		int end = max;
		// Keeping a high surrogate would split its pair, so one char less is kept; e.g. max 3 on
		// "ab" plus a surrogate pair gives "ab".
		if (Character.isHighSurrogate(s.charAt(end - 1)))
			end--;
		return s.substring(0, end);
	}

	/** 非空且全是'0'~'9' */
	public static boolean isNumber(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0, n = s.length(); i < n; i++) {
			if (!isNumber(s.charAt(i)))
				return false;
		}
		return true;
	}

	/** '0'~'9' */
	public static boolean isNumber(char c) {
		return c >= '0' && c <= '9';
	}

	/** a[off, off+len)非空且全是'0'~'9' */
	public static boolean isNumber(char[] a, int off, int len) {
		if (a == null || len <= 0)
			return false;
		for (int i = off, end = off + len; i < end; i++) {
			if (!isNumber(a[i]))
				return false;
		}
		return true;
	}

	/** ASCII字母 */
	public static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * 随机字符串
	 * @param chars 可选的字符，为null时使用字母和数字
	 */
	public static String genRandomString(int len, String chars) {
		// An empty chars string falls back to the default pool as well.
		if (chars == null || chars.length() == 0)
			chars = _Alphanumerics;
		ThreadLocalRandom random = ThreadLocalRandom.current();
		// A negative len makes this array allocation throw NegativeArraySizeException.
		char[] buf = new char[len];
		for (int i = 0; i < len; i++) {
			// Each position draws an independent uniform index, so a char repeated in chars is
			// picked more often.
			buf[i] = chars.charAt(random.nextInt(chars.length()));
		}
		return new String(buf);
	}

	/**
	 * UTF-8字节的MD5，32位小写十六进制；null返回null
	 */
	public static String md5Hash(String s) {
		if (s == null)
			return null;
		try {
			// A new MessageDigest per call shares no state between threads; the 16 digest bytes
			// become 32 hex chars.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return toHex(digest, new StringBuilder(32)).toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected and is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 链式的32位散列：h = seed; 对每个字符 h = 31*h + c。s为null时返回seed。
	 * 结果决定磁盘上的目录名及签名，不可修改算法。
	 */
	public static int hashInt32(String s, int seed) {
		int h = seed;
		if (s != null) {
			for (int i = 0, n = s.length(); i < n; i++) {
				// int arithmetic wraps on overflow and that is part of the result; e.g. seed 0 and
				// "ab" gives 31*97+98 = 3105.
				h = 31 * h + s.charAt(i);
			}
		}
		return h;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 数字与十六进制

	/** 十进制解析，null、空或无效时返回def */
	public static int toInt(String s, int def) {
		if (s == null)
			return def;
		try {
			// Whitespace is trimmed first, so " 42 " gives 42; a leading sign is accepted, and
			// empty or out-of-range text falls back to def.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** 十进制解析，null、空或无效时返回0 */
	public static int toInt(String s) {
		return toInt(s, 0);
	}

	/** 十进制解析，null、空或无效时返回def */
	public static long toLong(String s, long def) {
		if (s == null)
			return def;
		try {
			// As in toInt: trimmed, and empty or out-of-range input returns def.
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** 不定长十六进制（无符号） */
	public static String toHex(int v) {
		// Negative values print as two's complement without leading zeros, e.g. -1 gives ffffffff.
		return Integer.toHexString(v);
	}

	/** 不定长十六进制（无符号） */
	public static String toHex(long v) {
		return Long.toHexString(v);
	}

	/** 追加不定长十六进制，返回sb */
	public static StringBuilder toHex(int v, StringBuilder sb) {
		return sb.append(Integer.toHexString(v));
	}

	/** 追加不定长十六进制，返回sb */
	public static StringBuilder toHex(long v, StringBuilder sb) {
		return sb.append(Long.toHexString(v));
	}

	/**
	 * 追加字节数组的十六进制，每字节两位
	 * @param sb 为null时新建
	 */
	public static StringBuilder toHex(byte[] b, StringBuilder sb) {
		if (sb == null)
			sb = new StringBuilder(b == null ? 0 : b.length * 2);
		if (b != null) {
			for (byte x : b) {
				// Masking after the shift drops sign extension, so the byte 0xA5 gives "a5", not a
				// negative index.
				sb.append(_HexLower[(x >> 4) & 0xf]).append(_HexLower[x & 0xf]);
			}
		}
		return sb;
	}

	private static StringBuilder appendHexFixed(long v, int digits, StringBuilder sb) {
		// Emits exactly digits nibbles, from the most significant down; e.g. digits 4 and v 0x1f
		// gives "001f".
		for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
			sb.append(_HexLower[(int) (v >>> shift) & 0xf]);
		}
		return sb;
	}

	/** 追加定长2位十六进制 */
	public static StringBuilder toHexFixed(byte v, StringBuilder sb) {
		// The byte widens with sign extension, but only the low 2 nibbles are read, so (byte) -1
		// gives "ff".
		return appendHexFixed(v, 2, sb);
	}

	/** 追加定长4位十六进制 */
	public static StringBuilder toHexFixed(short v, StringBuilder sb) {
		// As with bytes, sign extension never shows because only the low 4 nibbles are read.
		return appendHexFixed(v, 4, sb);
	}

	/** 追加定长8位十六进制 */
	public static StringBuilder toHexFixed(int v, StringBuilder sb) {
		return appendHexFixed(v, 8, sb);
	}

	/** 追加定长16位十六进制 */
	public static StringBuilder toHexFixed(long v, StringBuilder sb) {
		return appendHexFixed(v, 16, sb);
	}

	/** 定长4位十六进制 */
	public static String toHex16(short v) {
		return appendHexFixed(v, 4, new StringBuilder(4)).toString();
	}

	/** 定长8位十六进制 */
	public static String toHex32(int v) {
		return appendHexFixed(v, 8, new StringBuilder(8)).toString();
	}

	/** 定长16位十六进制 */
	public static String toHex64(long v) {
		return appendHexFixed(v, 16, new StringBuilder(16)).toString();
	}

	/** 无符号十进制 */
	public static String toUintString(int v) {
		// Reads the bits as unsigned, e.g. -1 gives "4294967295".
		return Integer.toUnsignedString(v);
	}

	/**
	 * 解析s[0, end)的十六进制（无符号，最多8位）
	 * @param end 小于0时为整个字符串
	 * @return 无效时返回def
	 */
	public static int parseHex(String s, int end, int def) {
		if (s == null)
			return def;
		if (end < 0)
			end = s.length();
		// An empty range or an end past the string returns def instead of throwing.
		if (end == 0 || end > s.length())
			return def;
		try {
			// Only s[0, end) is parsed; "ffffffff" gives -1, and more than 8 significant digits
			// overflow into def.
			return Integer.parseUnsignedInt(s, 0, end, 16);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 解析s[0, end)的十六进制（无符号，最多16位）
	 * @param end 小于0时为整个字符串
	 * @return 无效时返回def
	 */
	public static long parseLongHex(String s, int end, long def) {
		if (s == null)
			return def;
		if (end < 0)
			end = s.length();
		if (end == 0 || end > s.length())
			return def;
		try {
			// As in parseHex but up to 16 digits; "ffffffffffffffff" gives -1L.
			return Long.parseUnsignedLong(s, 0, end, 16);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** 解析整个字符串的十六进制，无效时返回def */
	public static long parseLongHex(String s, long def) {
		return parseLongHex(s, -1, def);
	}

	/**
	 * 解析toHexFixed(int)的结果（按无符号，可解析80000000及以上）
	 * @throws NumberFormatException 无效时
	 */
	public static int parseHex32(String s) {
		// Unlike parseHex there is no default: bad text throws, and "80000000" gives
		// Integer.MIN_VALUE.
		return Integer.parseUnsignedInt(s, 16);
	}

	/** 大端字节序组合为int，各字节按无符号处理 */
	public static int BigEndianToInt(byte b0, byte b1, byte b2, byte b3) {
		// Masking with 0xff stops sign extension; e.g. bytes 0x80, 0, 0, 1 give 0x80000001, a
		// negative int.
		return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 比较

	/**
	 * 可为null的比较，null排在最前
	 */
	public static <T extends Comparable<? super T>> int compareTo(T a, T b) {
		// The same reference, including both null, is equal without calling compareTo.
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}

	/**
	 * 字节数组按无符号字典序比较，null排在最前
	 */
	public static int compareTo(byte[] a, byte[] b) {
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		// Bytes compare as 0..255, so 0x80 sorts after 0x7f, and a proper prefix sorts before the
		// longer array.
		return Arrays.compareUnsigned(a, b);
	}

	/**
	 * 只比较前len个字节（数组不足len时按实际长度），null排在最前
	 */
	public static int compareTo(byte[] a, byte[] b, int len) {
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		// Each array is clipped to len on its own; e.g. with len 4, [1,2] against [1,2,3,4,5]
		// compares [1,2] with [1,2,3,4] and is negative.
		return Arrays.compareUnsigned(a, 0, Math.min(len, a.length), b, 0, Math.min(len, b.length));
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 异常堆栈

	/**
	 * 完整的异常堆栈文本
	 */
	public static String printStackTrace(Throwable e) {
		if (e == null)
			return "null";
		StringWriter sw = new StringWriter(1024);
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// Flushed before reading, so all of the trace has reached the StringWriter.
		pw.flush();
		return sw.toString();
	}

	/**
	 * 在sb（前面的说明文字）后追加异常堆栈
	 * @param sb 为null时新建
	 */
	public static StringBuilder printStackTrace(Throwable e, StringBuilder sb) {
		if (sb == null)
			sb = new StringBuilder(1024);
		// Puts the trace on its own line after any caption already in sb.
		newLine(sb);
		return sb.append(printStackTrace(e));
	}

	/**
	 * 标题加异常堆栈
	 */
	public static String printStackTrace(Throwable e, CharSequence title) {
		StringBuilder sb = new StringBuilder(1024);
		// A null title leaves sb empty, so no leading newline is added.
		if (title != null)
			sb.append(title);
		return printStackTrace(e, sb).toString();
	}

	/**
	 * 在sb后追加线程的当前调用栈
	 * @param sb 为null时新建
	 */
	public static StringBuilder printStackTrace(Thread t, StringBuilder sb) {
		if (sb == null)
			sb = new StringBuilder(1024);
		newLine(sb);
		// A null thread still gets the separating newline, then the text null.
		if (t == null)
			return sb.append("null");
		sb.append(t).append('\n');
		StackTraceElement[] trace = t.getStackTrace();
		int i = 0;
		// Another thread's frames are printed whole, since only the calling thread has this method
		// and Thread.getStackTrace on its own stack.
		if (t == Thread.currentThread()) {
			// 略过Thread.getStackTrace及本方法自身的栈帧
			while (i < trace.length && (Thread.class.getName().equals(trace[i].getClassName())
					|| Misc.class.getName().equals(trace[i].getClassName()))) {
				i++;
			}
		}
		for (; i < trace.length; i++) {
			sb.append("\tat ").append(trace[i]).append('\n');
		}
		return sb;
	}

	/** sb非空且不以换行结尾时补一个换行 */
	private static void newLine(StringBuilder sb) {
		int len = sb.length();
		// An empty sb gets no newline, so the output starts on the first line.
		if (len > 0 && sb.charAt(len - 1) != '\n')
			sb.append('\n');
	}

	// ////////////////////////////////////////////////////////////////////////////
	// URL与XML编码

	private static boolean isUrlSafe(int c) {
		// Letters, digits and -_.*~ pass unescaped; space and '+' are always escaped.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
				|| c == '.' || c == '*' || c == '~';
	}

	/**
	 * 对UTF-8字节做百分号编码，A-Za-z0-9及"-_.*~"和extraSafeChars中的ASCII字符不编码，空格为%20，'+'为%2B
	 */
	private static StringBuilder encode(String s, String extraSafeChars, StringBuilder sb) {
		if (s == null)
			return sb;
		// Works on UTF-8 bytes, so a non-ASCII char becomes several escapes; e.g. 'é' gives
		// %C3%A9.
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (byte b : bytes) {
			int c = b & 0xff;
			// The c < 0x80 test stops a byte of a multi-byte sequence, such as 0xC3, from matching
			// the char U+00C3 in extraSafeChars and being emitted raw.
			if (isUrlSafe(c) || (c < 0x80 && extraSafeChars != null && extraSafeChars.indexOf(c) >= 0)) {
				sb.append((char) c);
			} else {
				sb.append('%').append(_HexUpper[c >> 4]).append(_HexUpper[c & 0xf]);
			}
		}
		return sb;
	}

	/**
	 * URL编码（UTF-8），null返回null
	 */
	public static String encodeUrl(String s) {
		if (s == null)
			return null;
		// 16 spare chars of capacity for escapes; the builder grows if more are needed.
		return encode(s, null, new StringBuilder(s.length() + 16)).toString();
	}

	/** 追加URL编码（UTF-8），返回sb */
	public static StringBuilder encodeUrl(String s, StringBuilder sb) {
		// A null s appends nothing; a non-null s needs a non-null sb here.
		return encode(s, null, sb);
	}

	/**
	 * 追加URL编码（UTF-8），extraSafeChars中的字符也不编码
	 * @param sb 为null时新建
	 */
	public static StringBuilder encodeUrl(String s, String extraSafeChars, StringBuilder sb) {
		if (sb == null)
			sb = new StringBuilder(s == null ? 16 : s.length() + 16);
		return encode(s, extraSafeChars, sb);
	}

	/** 追加路径的URL编码，'/'不编码，返回sb */
	public static StringBuilder encodeUri(String path, StringBuilder sb) {
		// Only '/' is added to the safe set, so "a b/c" becomes "a%20b/c".
		return encode(path, "/", sb);
	}

	/**
	 * URL解码（UTF-8，'+'解码为空格），null返回null，格式错误时原样返回
	 */
	public static String decodeUrl(String s) {
		if (s == null)
			return null;
		try {
			// '+' decodes to a space, and a bad escape such as "%zz" throws
			// IllegalArgumentException, which is caught so s comes back unchanged.
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Returns null for chars that need no entity, which encodeXml then appends as they are.
	 */
	private static String xmlEntity(char c) {
		switch (c) {
		case '&':
			return "&amp;";
		case '<':
			return "&lt;";
		case '>':
			return "&gt;";
		case '"':
			return "&quot;";
		case '\'':
			return "&apos;";
		default:
			return null;
		}
	}

	/** 追加XML转义的文本（&amp; &lt; &gt; &quot; &apos;），null不输出 */
	public static StringBuilder encodeXml(String text, StringBuilder sb) {
		if (text == null)
			return sb;
		for (int i = 0, n = text.length(); i < n; i++) {
			char c = text.charAt(i);
			String entity = xmlEntity(c);
			if (entity == null)
				sb.append(c);
			else
				sb.append(entity);
		}
		return sb;
	}

	/** 追加XML转义的文本（&amp; &lt; &gt; &quot; &apos;），null不输出 */
	public static StringAppender encodeXml(String text, StringAppender sb) {
		// Escapes into a temporary StringBuilder through the overload above, then appends the
		// result once.
		return text == null ? sb : sb.append(encodeXml(text, new StringBuilder(text.length() + 16)).toString());
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 文件

	/**
	 * 创建目录（含上级目录）
	 * @param name 目录名或路径
	 * @param parent 上级目录，可为null
	 * @return 绝对路径，以分隔符结尾
	 * @throws UncheckedIOException 无法创建时
	 */
	public static String touchDirs(String name, String parent) {
		File dir = (parent == null) ? new File(name) : new File(parent, name);
		// Absolute and normalized before creation, so the returned path has no . or .. segments.
		dir = dir.toPath().toAbsolutePath().normalize().toFile();
		// mkdirs fails if another thread or process created the directory first, so the last
		// isDirectory check accepts that case.
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new UncheckedIOException(new IOException("cannot create directory: " + dir));
		}
		String path = dir.getPath();
		// Adds exactly one trailing separator; a root that already ends with one is left as is.
		if (!path.endsWith(File.separator))
			path += File.separatorChar;
		return path;
	}

	/**
	 * 转为绝对路径（不以分隔符结尾，根目录除外）
	 * @param base 相对路径的基准目录，为null时为user.dir
	 */
	public static String getAbsolutePath(String path, String base) {
		if (base == null)
			base = System.getProperty("user.dir");
		File f;
		// A null or empty path resolves to base itself.
		if (path == null || path.length() == 0) {
			f = new File(base);
		} else {
			f = new File(path);
			if (!f.isAbsolute())
				f = new File(base, path);
		}
		// Normalizing drops . and .. segments, and Path.toString leaves no trailing separator
		// except on a root.
		Path p = f.toPath().toAbsolutePath().normalize();
		return p.toString();
	}

	/**
	 * 转义文件名中的非法字符（\ / : * ? " &lt; &gt; | % 及控制字符）为%xx（小写十六进制），
	 * 整个名称为"."或".."时也转义。null返回null
	 */
	public static String escapeFileName(String name) {
		if (name == null)
			return null;
		return escapeFileName(name, new StringBuilder(name.length() + 8)).toString();
	}

	/**
	 * 追加转义后的文件名，返回sb；null不输出
	 */
	public static StringBuilder escapeFileName(String name, StringBuilder sb) {
		if (name == null)
			return sb;
		// Only a name that is exactly "." or ".." sets this; then every char is escaped, so ".."
		// becomes "%2e%2e".
		boolean dots = ".".equals(name) || "..".equals(name);
		for (int i = 0, n = name.length(); i < n; i++) {
			char c = name.charAt(i);
			// Every char reaching the escape is at most 0x7f, so two digits suffice; ':' becomes
			// %3a and '%' becomes %25, so a literal %xx in a name is not read as an escape.
			if (c < 0x20 || c == 0x7f || _IllegalFileChars.indexOf(c) >= 0 || dots) {
				sb.append('%').append(_HexLower[(c >> 4) & 0xf]).append(_HexLower[c & 0xf]);
			} else {
				sb.append(c);
			}
		}
		return sb;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 时间（转调TimeUtil）

	/** @see TimeUtil#formatCompactGMT(Date) */
	public static String formatCompactGMT(Date date) {
		// Pure delegation; behavior, including null handling, is that of TimeUtil.
		return TimeUtil.formatCompactGMT(date);
	}

	/** @see TimeUtil#formatUTC(Date) */
	public static String formatUTC(Date date) {
		return TimeUtil.formatUTC(date);
	}

	/** @see TimeUtil#parseDate(String) */
	public static Date parseDate(String text) {
		return TimeUtil.parseDate(text);
	}

	/** @see TimeUtil#getSecondsFromTime(Date) */
	public static int getSecondsFromTime(Date time) {
		return TimeUtil.getSecondsFromTime(time);
	}

	/** @see TimeUtil#getTimeFromSeconds(long) */
	public static Date getTimeFromSeconds(long seconds) {
		return TimeUtil.getTimeFromSeconds(seconds);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 其他

	/**
	 * 类所在jar包的版本（清单中的Implementation-Version或Bundle-Version），没有时为"unknown"
	 */
	public static String getJarVersion(Class<?> clazz) {
		String version = null;
		Package pkg = clazz.getPackage();
		if (pkg != null)
			version = pkg.getImplementationVersion();
		// When the package carries no version, the jar's manifest is read directly.
		if (isEmpty(version))
			version = readManifestVersion(clazz);
		// An empty version counts as absent.
		return isEmpty(version) ? "unknown" : version;
	}

	private static String readManifestVersion(Class<?> clazz) {
		try {
			CodeSource cs = clazz.getProtectionDomain().getCodeSource();
			URL location = (cs == null) ? null : cs.getLocation();
			// Only file: locations are read; any other scheme yields null.
			if (location == null || !"file".equals(location.getProtocol()))
				return null;
			// toURI and File(URI) decode escapes such as %20 in the location, which a raw URL path
			// would keep.
			File file = new File(location.toURI());
			// A class directory on the classpath is not a file, so it yields null here.
			if (!file.isFile())
				return null;
			// try-with-resources closes the jar even if reading the manifest throws.
			try (JarFile jar = new JarFile(file)) {
				Manifest mf = jar.getManifest();
				if (mf == null)
					return null;
				Attributes attrs = mf.getMainAttributes();
				String v = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				// Implementation-Version wins; Bundle-Version is used only when it is empty or
				// missing.
				return isEmpty(v) ? attrs.getValue("Bundle-Version") : v;
			}
		} catch (Exception | LinkageError e) {
			// Any failure here, including URI syntax, I/O, security and linkage errors, just means
			// no version.
			return null;
		}
	}
}
