/*
 * Parses JSON text into a tree of mapped values with a small recursive-descent parser. The
 * constructor picks array or object metadata from the first non-blank character. Parser.fill then
 * reads members into this mapped and creates child mapped values for nested objects and arrays.
 * Scalars become Variant values: strings, booleans, null, a long for plain integers and a double
 * otherwise. Any text left after the top-level value is an error.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;

/**
 * JSON文本解析成的映射：对象的属性按名称取，数组的元素由properties()给出，嵌套的对象与数组是MAPPED值
 */
public class JsonMapped extends AbstractMapped {

	protected JsonMapped(Metadata metadata) {
		super(metadata);
	}

	public JsonMapped(String json) {
		super(json.trim().startsWith("[") ? Metadata.ARRAY : new TransientMetadata(JsonMapped.class));
		Parser p = new Parser(json);
		p.fill(this);
		// Trailing non-blank text, such as a second value, makes the whole input invalid.
		if (p.skip() >= 0) {
			throw p.error();
		}
	}

	@Override
	public Mapped createChildMapped(Metadata metadata) {
		JsonMapped child = new JsonMapped(metadata);
		child.m_Upper = this;
		return child;
	}

	/** 没有或为null时返回null */
	public String getString(String name) {
		Variant v = get(name);
		return v == null || v.isNull() ? null : v.getString();
	}

	public int getInt(String name, int def) {
		Variant v = get(name);
		return v == null || v.isNull() ? def : v.getInt();
	}

	/** 追加JSON字符串的转义内容（不含引号），null不追加 */
	public static void escape(String s, StringAppender sb) {
		if (s == null) {
			return;
		}
		for (int i = 0, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
	}

	static class Parser {
		final String m_Text;
		int m_Pos;

		Parser(String text) {
			m_Text = text;
		}

		IllegalArgumentException error() {
			return new IllegalArgumentException("JSON格式错误，位置" + m_Pos + "：" + m_Text);
		}

		/** 跳过空白，返回当前字符，到尾时返回-1 */
		int skip() {
			while (m_Pos < m_Text.length() && Character.isWhitespace(m_Text.charAt(m_Pos))) {
				m_Pos++;
			}
			// Returns the char as an int so that -1 can mark the end of the text.
			return m_Pos < m_Text.length() ? m_Text.charAt(m_Pos) : -1;
		}

		void expect(char c) {
			if (skip() != c) {
				throw error();
			}
			m_Pos++;
		}

		void fill(JsonMapped m) {
			boolean array = m.isArray();
			char end = array ? ']' : '}';
			expect(array ? '[' : '{');
			// An empty object or array is consumed at once, so no member is read.
			if (skip() == end) {
				m_Pos++;
				return;
			}
			int c;
			do {
				String name = null;
				if (!array) {
					// Object members need a quoted name and a colon, while array elements are
					// stored with a null name.
					expect('"');
					name = string();
					expect(':');
				}
				m.put(name, value(m));
				c = skip();
				// Steps past the separator or closing bracket before checking it; at the end of
				// the text the -1 fails the end check below.
				m_Pos++;
			} while (c == ',');
			if (c != end) {
				throw error();
			}
		}

		Variant value(JsonMapped upper) {
			int c = skip();
			// Nested containers recurse through fill, using a child created by upper that links
			// back to it.
			if (c == '{' || c == '[') {
				JsonMapped child = (JsonMapped) upper.createChildMapped(c == '[' ? Metadata.ARRAY
						: new TransientMetadata(JsonMapped.class));
				fill(child);
				return Variant.valueOf(child);
			} else if (c == '"') {
				m_Pos++;
				return Variant.valueOf(string());
			}
			int start = m_Pos;
			// A bare word runs up to the next comma, closing bracket or whitespace; for example,
			// in "[12, true]" the first word is 12.
			while (m_Pos < m_Text.length() && ",}] \t\r\n".indexOf(m_Text.charAt(m_Pos)) < 0) {
				m_Pos++;
			}
			String word = m_Text.substring(start, m_Pos);
			if ("null".equals(word)) {
				return Variant._nil;
			} else if ("true".equals(word) || "false".equals(word)) {
				return Variant.valueOf("true".equals(word));
			}
			try {
				// Example: 42 parses as a long, while 4.2 or 1e3 parse as a double; a word that is
				// neither, like "nul", resets the position to the word's start and fails.
				if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
					return Variant.valueOf(Long.parseLong(word));
				}
				return Variant.valueOf(Double.valueOf(word));
			} catch (NumberFormatException e) {
				m_Pos = start;
				throw error();
			}
		}

		/** 读到结束的引号为止，m_Pos已在开始的引号之后 */
		String string() {
			StringBuilder sb = new StringBuilder();
			for (;;) {
				if (m_Pos >= m_Text.length()) {
					throw error();
				}
				char c = m_Text.charAt(m_Pos++);
				if (c == '"') {
					return sb.toString();
				} else if (c != '\\') {
					sb.append(c);
					continue;
				} else if (m_Pos >= m_Text.length()) {
					throw error();
				}
				c = m_Text.charAt(m_Pos++);
				switch (c) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (m_Pos + 4 > m_Text.length()) {
						throw error();
					}
					try {
						sb.append((char) Integer.parseInt(m_Text.substring(m_Pos, m_Pos + 4), 16));
					} catch (NumberFormatException e) {
						throw error();
					}
					m_Pos += 4;
					break;
				default: sb.append(c); // " \ /
				}
			}
		}
	}
}
