/*
 * Turns epoch milliseconds into fixed-width text and back, without SimpleDateFormat on the
 * formatting path. Each formatter first converts the time with toGMT or toLocal into a
 * LocalDateTime, then writes each field with the zero-padding helpers, all of which go through
 * fillDigits. Parsing runs the other way: parseDate picks a parser from the first character and
 * the shape of the trimmed text, and any parse or range failure ends as null. Apart from the
 * constants, the class keeps no state.
 */
package com.norsato.tern.util;

import com.norsato.tern.ext.StringAppender;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具：当前时间、日期的格式化与解析、数字补零输出。
 * <p>
 * 所有格式化方法都是线程安全的（不使用共享的SimpleDateFormat）。
 * 带GMT/UTC/Timestamp字样的格式按GMT输出，其余（DateTime、CompactDate）按本地时区输出。
 * 为null的日期格式化结果为null。
 */
public final class TimeUtil {

	/** GMT时区 */
	public static final TimeZone TZ_GMT = TimeZone.getTimeZone("GMT");

	/** 1970-01-01 00:00:00 GMT，共享的唯一实例（可以用==比较） */
	public static final Date GMT1970 = new Date(0L);

	/** 9999-12-31 23:59:59 GMT，作为时间范围的上限，紧凑格式仍是定长的 */
	public static final Date FAR_FUTURE = new Date(253402300799000L);

	/**
	 * Indexed by DayOfWeek.getValue() - 1, since java.time numbers Monday 1 and Sunday 7; the
	 * names are fixed here so the output does not follow the default locale.
	 */
	private static final String[] _DayNames = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
	/**
	 * Indexed by getMonthValue() - 1, as January is 1.
	 */
	private static final String[] _MonthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
			"Oct", "Nov", "Dec" };

	/**
	 * Not instantiable; every member is static.
	 */
	private TimeUtil() {
	}

	/**
	 * 当前时间（毫秒）
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 数字输出

	/**
	 * 输出有符号十进制整数，只使用sa.append(char)（StringAppender.append(int)会调用本方法）。
	 */
	public static void append(StringAppender sa, int i) {
		// Widening to long keeps the value, so int and long share one digit loop.
		append(sa, (long) i);
	}

	/**
	 * 输出有符号十进制长整数，只使用sa.append(char)（StringAppender.append(long)会调用本方法）。
	 */
	public static void append(StringAppender sa, long l) {
		// 20 chars fit the longest case: Long.MIN_VALUE has 19 digits plus the sign.
		char[] buf = new char[20];
		int pos = buf.length;
		// The sign is taken before l is forced to be non-positive.
		boolean negative = l < 0;
		// 按负数逐位取余，Long.MIN_VALUE也不会溢出
		if (!negative)
			l = -l;
		// do-while, so 0 still writes one '0'.
		do {
			// l is never positive here, so l % 10 lies in -9..0 and '0' - (l % 10) is the digit:
			// for -45 this writes '5', l becomes -4 and then '4' is written.
			buf[--pos] = (char) ('0' - (l % 10));
			l /= 10;
		} while (l != 0);
		if (negative)
			buf[--pos] = '-';
		// Digits were filled from the end backward; pos marks the first one, so copying from pos
		// to the end emits them in reading order.
		for (; pos < buf.length; pos++) {
			sa.append(buf[pos]);
		}
	}

	/** 补零到2位，如 3 => "03" */
	public static void append2(StringBuilder sb, int v) {
		appendPadded(sb, v, 2);
	}

	/** 补零到3位，如 3 => "003" */
	public static void append3(StringBuilder sb, int v) {
		appendPadded(sb, v, 3);
	}

	/** 补零到4位，如 45 => "0045" */
	public static void append4(StringBuilder sb, int v) {
		appendPadded(sb, v, 4);
	}

	/** 补零到2位，如 3 => "03" */
	public static void append2(StringAppender sa, int v) {
		appendPadded(sa, v, 2);
	}

	/** 补零到3位，如 3 => "003" */
	public static void append3(StringAppender sa, int v) {
		appendPadded(sa, v, 3);
	}

	/** 补零到4位，如 45 => "0045" */
	public static void append4(StringAppender sa, int v) {
		appendPadded(sa, v, 4);
	}

	/**
	 * 把v的十进制数字写入buf尾部，至少width位（前补零），返回起始下标。负数只写绝对值。
	 */
	private static int fillDigits(char[] buf, long v, int width) {
		// Callers pass an int widened to long, so negating Integer.MIN_VALUE gives 2147483648 with
		// no overflow, and its 10 digits still fit the 10-char buffers of appendPadded.
		if (v < 0)
			v = -v;
		int pos = buf.length;
		do {
			buf[--pos] = (char) ('0' + (v % 10));
			v /= 10;
		} while (v != 0);
		// Pads only while shorter than width; longer numbers stay whole, so append2 of 3 gives
		// "03" but of 123 gives "123".
		while (buf.length - pos < width) {
			buf[--pos] = '0';
		}
		return pos;
	}

	private static void appendPadded(StringBuilder sb, int v, int width) {
		// The sign is written first and fillDigits writes only the magnitude, so -5 at width 2
		// gives "-05", the sign outside the padding.
		if (v < 0)
			sb.append('-');
		// 10 chars hold the largest int magnitude; the widths used are at most 4.
		char[] buf = new char[10];
		int pos = fillDigits(buf, v, width);
		sb.append(buf, pos, buf.length - pos);
	}

	/**
	 * Same steps as the StringBuilder version, but writes char by char through append(char) only.
	 */
	private static void appendPadded(StringAppender sa, int v, int width) {
		if (v < 0)
			sa.append('-');
		char[] buf = new char[10];
		int pos = fillDigits(buf, v, width);
		for (; pos < buf.length; pos++) {
			sa.append(buf[pos]);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 格式化

	private static LocalDateTime toGMT(long ms) {
		// floorDiv and floorMod keep the nanosecond part non-negative before 1970: ms = -1 gives
		// second -1 plus 999000000 ns, that is 1969-12-31 23:59:59.999.
		return LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000L), (int) Math.floorMod(ms, 1000L) * 1000000,
				ZoneOffset.UTC);
	}

	private static LocalDateTime toLocal(long ms) {
		// The offset is looked up for this very instant, so daylight-saving shifts are honoured,
		// and the default zone is read on each call, so changing it takes effect at once.
		ZoneOffset offset = ZoneId.systemDefault().getRules().getOffset(Instant.ofEpochMilli(ms));
		return LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000L), (int) Math.floorMod(ms, 1000L) * 1000000,
				offset);
	}

	private static int millis(LocalDateTime t) {
		// Truncates to whole milliseconds, matching the ms precision toGMT and toLocal put in.
		return t.getNano() / 1000000;
	}

	/** yyyyMMdd */
	private static StringBuilder appendYmd(StringBuilder sb, LocalDateTime t) {
		// Years are not cut to 4 digits; a year after 9999 would lengthen the text.
		append4(sb, t.getYear());
		append2(sb, t.getMonthValue());
		append2(sb, t.getDayOfMonth());
		return sb;
	}

	/** HHmmss */
	private static StringBuilder appendHms(StringBuilder sb, LocalDateTime t) {
		append2(sb, t.getHour());
		append2(sb, t.getMinute());
		append2(sb, t.getSecond());
		return sb;
	}

	/** yyyy-MM-dd HH:mm:ss */
	private static String formatReadable(LocalDateTime t) {
		// 19 is the exact length for a 4-digit year.
		StringBuilder sb = new StringBuilder(19);
		append4(sb, t.getYear());
		sb.append('-');
		append2(sb, t.getMonthValue());
		sb.append('-');
		append2(sb, t.getDayOfMonth());
		sb.append(' ');
		append2(sb, t.getHour());
		sb.append(':');
		append2(sb, t.getMinute());
		sb.append(':');
		append2(sb, t.getSecond());
		return sb.toString();
	}

	/**
	 * RFC 1123格式（HTTP头），如 "Thu, 01 Jan 1970 00:00:00 GMT"
	 */
	public static String formatGMT(Date date) {
		if (date == null)
			return null;
		LocalDateTime t = toGMT(date.getTime());
		StringBuilder sb = new StringBuilder(29);
		// For GMT1970 the weekday is Thursday, value 4, so index 3 gives "Thu".
		sb.append(_DayNames[t.getDayOfWeek().getValue() - 1]).append(", ");
		append2(sb, t.getDayOfMonth());
		sb.append(' ').append(_MonthNames[t.getMonthValue() - 1]).append(' ');
		append4(sb, t.getYear());
		sb.append(' ');
		append2(sb, t.getHour());
		sb.append(':');
		append2(sb, t.getMinute());
		sb.append(':');
		append2(sb, t.getSecond());
		// The suffix is constant because t was built with toGMT.
		sb.append(" GMT");
		return sb.toString();
	}

	/**
	 * 紧凑的GMT格式 yyyyMMddHHmmssSSS（定长17位，可按字符串比较先后）
	 */
	public static String formatCompactGMT(Date date) {
		if (date == null)
			return null;
		// 17 = 8 date digits + 6 time digits + 3 millisecond digits.
		StringBuilder sb = new StringBuilder(17);
		formatCompactGMT(date, sb);
		return sb.toString();
	}

	/**
	 * 追加紧凑的GMT格式 yyyyMMddHHmmssSSS，date为null时不输出
	 */
	public static void formatCompactGMT(Date date, StringBuilder sb) {
		// For null nothing is appended and the builder is left as it was.
		if (date == null)
			return;
		LocalDateTime t = toGMT(date.getTime());
		appendYmd(sb, t);
		appendHms(sb, t);
		// Milliseconds are padded to 3 digits, so 5 ms writes "005" and the length stays 17.
		append3(sb, millis(t));
	}

	/**
	 * UTC格式 yyyy-MM-dd HH:mm:ss（可作为SQL DATETIME字面值）
	 */
	public static String formatUTC(Date date) {
		if (date == null)
			return null;
		// Same text shape as formatDateTime, but computed in UTC instead of the default zone.
		return formatReadable(toGMT(date.getTime()));
	}

	/**
	 * 本地时间 yyyy-MM-dd HH:mm:ss，用于日志
	 */
	public static String formatDateTime(Date date) {
		if (date == null)
			return null;
		return formatReadable(toLocal(date.getTime()));
	}

	/**
	 * 本地时间 yyyyMMddHHmmss，用于日志
	 */
	public static String formatCompactDateTime(Date date) {
		if (date == null)
			return null;
		// Seconds are the last field; milliseconds are dropped.
		LocalDateTime t = toLocal(date.getTime());
		StringBuilder sb = new StringBuilder(14);
		appendYmd(sb, t);
		appendHms(sb, t);
		return sb.toString();
	}

	/**
	 * 本地日期 yyyyMMdd
	 */
	public static String formatCompactDate(Date date) {
		if (date == null)
			return null;
		return appendYmd(new StringBuilder(8), toLocal(date.getTime())).toString();
	}

	/**
	 * 追加ISO-8601的UTC时间戳 yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
	 */
	public static StringBuilder formatTimestamp(long ms, StringBuilder sb) {
		// Takes a raw long, so there is no null case; times before 1970 work through the floor
		// arithmetic of toGMT.
		LocalDateTime t = toGMT(ms);
		append4(sb, t.getYear());
		sb.append('-');
		append2(sb, t.getMonthValue());
		sb.append('-');
		append2(sb, t.getDayOfMonth());
		sb.append('T');
		append2(sb, t.getHour());
		sb.append(':');
		append2(sb, t.getMinute());
		sb.append(':');
		append2(sb, t.getSecond());
		sb.append('.');
		append3(sb, millis(t));
		sb.append('Z');
		return sb;
	}

	/**
	 * 追加ISO-8601的UTC时间戳 yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
	 */
	public static StringAppender formatTimestamp(long ms, StringAppender sa) {
		// Builds the 24-char text in a temporary builder, then hands it to the appender as one
		// string.
		return sa.append(formatTimestamp(ms, new StringBuilder(24)).toString());
	}

	/**
	 * 追加GMT时间 yyyyMMddHHmm（分钟级的范围键）
	 * @param sb 为null时新建
	 */
	public static StringBuilder formatTimestampYmdhm(long ms, StringBuilder sb) {
		// The builder written to is returned, so with a null argument the caller must use the
		// return value to get the new one.
		if (sb == null)
			sb = new StringBuilder(12);
		LocalDateTime t = toGMT(ms);
		appendYmd(sb, t);
		append2(sb, t.getHour());
		append2(sb, t.getMinute());
		return sb;
	}

	/**
	 * 追加GMT时间 MMddHHmm
	 */
	public static StringBuilder formatTimestampMdhm(long ms, StringBuilder sb) {
		// Has no year, so the same text recurs each year; 0 ms gives "01010000".
		if (sb == null)
			sb = new StringBuilder(8);
		LocalDateTime t = toGMT(ms);
		append2(sb, t.getMonthValue());
		append2(sb, t.getDayOfMonth());
		append2(sb, t.getHour());
		append2(sb, t.getMinute());
		return sb;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 解析

	/**
	 * 解析日期，可识别：
	 * <ul>
	 * <li>紧凑的GMT格式：yyyyMMddHHmmssSSS、yyyyMMddHHmmss、yyyyMMddHHmm</li>
	 * <li>RFC 1123：Thu, 01 Jan 1970 00:00:00 GMT</li>
	 * <li>ISO-8601带时区：1970-01-01T00:00:00.000Z、...+08:00</li>
	 * <li>yyyy-MM-dd HH:mm:ss[.S*]、yyyy-MM-dd'T'HH:mm:ss、yyyy-MM-dd（均按UTC）</li>
	 * </ul>
	 * @return 为null、空或无法解析时返回null
	 */
	public static Date parseDate(String text) {
		if (text == null)
			return null;
		// Surrounding whitespace is ignored, and text of only whitespace counts as empty.
		String s = text.trim();
		int len = s.length();
		if (len == 0)
			return null;
		try {
			char c = s.charAt(0);
			// An all-digit string goes to the compact parser, which takes only lengths 12, 14 and
			// 17 and returns null for the rest.
			if (isDigits(s)) {
				return parseCompactGMT(s);
			}
			// A leading letter is taken as a weekday name, so the RFC 1123 parser is used; "Thu,
			// 01 Jan 1970 00:00:00 GMT" gives 0 ms.
			if (Character.isLetter(c)) {
				ZonedDateTime z = ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME);
				return Date.from(z.toInstant());
			}
			// Dashed forms need the 4-digit year with its dash at index 4.
			if (len >= 10 && s.charAt(4) == '-') {
				// A bare date means midnight UTC: "1970-01-01" gives 0 ms.
				if (len == 10) {
					return Date.from(LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC));
				}
				// The space becomes 'T' so the ISO parsers accept it: "1970-01-01 00:00:00" turns
				// into "1970-01-01T00:00:00".
				if (s.charAt(10) == ' ') {
					s = s.substring(0, 10) + 'T' + s.substring(11);
				}
				// Text with an offset such as "Z" or "+08:00" parses here; without one
				// OffsetDateTime throws and the catch reads it as UTC local time, and a failure
				// there falls through to the outer catch.
				try {
					return Date.from(OffsetDateTime.parse(s).toInstant());
				} catch (DateTimeException e) {
					return Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC));
				}
			}
		} catch (DateTimeException | ArithmeticException | IllegalArgumentException e) {
			// Parse errors (DateTimeParseException is a DateTimeException) and Date.from's
			// out-of-range errors, ArithmeticException or IllegalArgumentException, all become
			// null.
			return null;
		}
		// Text matching no branch, for example one starting with '+' or with no dash at index 4,
		// also gives null.
		return null;
	}

	private static boolean isDigits(String s) {
		for (int i = 0, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}

	/**
	 * Each call reads at most 4 digits, so the int cannot overflow.
	 */
	private static int digits(String s, int begin, int end) {
		int v = 0;
		for (int i = begin; i < end; i++) {
			v = v * 10 + (s.charAt(i) - '0');
		}
		return v;
	}

	/** 12、14或17位数字的GMT时间，其他长度返回null */
	private static Date parseCompactGMT(String s) {
		int len = s.length();
		if (len != 12 && len != 14 && len != 17)
			return null;
		int second = (len >= 14) ? digits(s, 12, 14) : 0;
		int ms = (len == 17) ? digits(s, 14, 17) : 0;
		// Fields sit at fixed positions: "197001010000" gives 1970, 1, 1, 0 h, 0 min; a value out
		// of range such as month 13 makes LocalDateTime.of throw DateTimeException, which
		// parseDate turns into null.
		LocalDateTime t = LocalDateTime.of(digits(s, 0, 4), digits(s, 4, 6), digits(s, 6, 8), digits(s, 8, 10),
				digits(s, 10, 12), second, ms * 1000000);
		return Date.from(t.toInstant(ZoneOffset.UTC));
	}

	// ////////////////////////////////////////////////////////////////////////////
	// 秒数转换

	/** Unix秒数，null为0 */
	public static int getSecondsFromTime(Date time) {
		return (time == null) ? 0 : getSecondsFromTime(time.getTime());
	}

	/** Unix秒数 */
	public static int getSecondsFromTime(long ms) {
		// Integer division truncates toward zero, so -1500 ms gives -1, whereas the formatters
		// floor.
		return (int) (ms / 1000L);
	}

	/** 由Unix秒数得到时间 */
	public static Date getTimeFromSeconds(long seconds) {
		// The product is computed as a long, so seconds beyond the int range are kept.
		return new Date(seconds * 1000L);
	}

	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * 可多线程共用的日期格式：format、parse及时区设置均是同步的。
	 */
	public static class DateFormatPool extends SimpleDateFormat {
		private static final long serialVersionUID = 1L;

		/**
		 * The locale is fixed at construction, so month and day names in the pattern do not follow
		 * the default locale.
		 */
		public DateFormatPool(String pattern, Locale locale) {
			super(pattern, locale);
		}

		/**
		 * DateFormat.format(Date) routes through this overload, so the inherited convenience
		 * method is serialized as well.
		 */
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		/**
		 * DateFormat.parse(String) calls this overload, so it is serialized as well.
		 */
		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}

		/**
		 * Locking here keeps a zone change from landing in the middle of a format or parse on
		 * another thread.
		 */
		@Override
		public synchronized void setTimeZone(TimeZone zone) {
			super.setTimeZone(zone);
		}
	}
}
