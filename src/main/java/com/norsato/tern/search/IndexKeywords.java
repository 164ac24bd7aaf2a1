/*
 * Static helpers for keyword lists. They create KeywordVo or KeywordExtVo values, remove
 * duplicates by text, and sort and binary-search by text. They also convert lists to and from a
 * comma-separated text form, and parse reads what format writes. binarySearch needs a list in
 * COMPARATOR_KEYWORD order, which mergeAndSort produces. startsWithWildcard places a word relative
 * to a prefix pattern, which allows range scans over sorted words.
 */
package com.norsato.tern.search;

import com.norsato.tern.search.vo.KeywordExtVo;
import com.norsato.tern.search.vo.KeywordVo;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关键词的辅助工具.
 * 
 */
public final class IndexKeywords {
	/**
	 * 由词及权重生成关键词，parse时使用。
	 */
	public interface Creator {
		IndexKeyword get(String word, int rate);
	}

	static final Comparator<IndexKeyword> COMPARATOR_KEYWORD = new Comparator<IndexKeyword>() {
		@Override
		public int compare(IndexKeyword o1, IndexKeyword o2) {
			// Uses natural String order, comparing UTF-16 code units.
			return o1.getKeyword().compareTo(o2.getKeyword());
		}
	};

	private IndexKeywords() {
	}

	public static IndexKeyword newKeyword(String word, int rate) {
		return new KeywordVo(word, rate);
	}

	/**
	 * id为空或与词相同时不保存id。
	 */
	public static IndexKeyword newKeyword(String id, String word, int rate) {
		// Example: ("auto", "car", 5) gives a KeywordExtVo, while (null, "car", 5) and ("car",
		// "car", 5) give a plain KeywordVo.
		if (Misc.isEmpty(id) || id.equals(word)) return new KeywordVo(word, rate);
		return new KeywordExtVo(id, word, rate);
	}

	/**
	 * 每个非空的词生成一个权重为0的关键词。
	 */
	public static List<IndexKeyword> toKeywords(String... words) {
		if (words == null || words.length == 0) return Collections.emptyList();
		List<IndexKeyword> ls = new ArrayList<IndexKeyword>(words.length);
		for (String w : words) {
			// Null and empty words are skipped, so the result can be shorter than the input.
			if (!Misc.isEmpty(w)) ls.add(newKeyword(w, 0));
		}
		return ls;
	}

	/**
	 * 去掉重复的词，保持首次出现的次序，重复的词取权重最大的一个；不修改参数，无重复时返回参数的只读视图。
	 */
	public static List<IndexKeyword> merge(List<? extends IndexKeyword> ks) {
		if (ks == null) return Collections.emptyList();
		Map<String, Integer> idx = new HashMap<String, Integer>();
		// ls stays null until the first duplicate appears, so a list without duplicates is never
		// copied.
		List<IndexKeyword> ls = null;
		for (int i = 0; i < ks.size(); i++) {
			IndexKeyword k = ks.get(i);
			Integer at = idx.get(k.getKeyword());
			if (at == null) {
				// While ls is null, positions in ks and in the eventual copy match, because every
				// earlier item is unique. Once copying has started, the position is the copy's
				// next slot.
				idx.put(k.getKeyword(), (ls == null ? i : ls.size()));
				if (ls != null) ls.add(k);
				continue;
			}
			// On the first duplicate, the unique prefix is copied. Trace: [a!1, b!0, a!5] copies
			// [a!1, b!0] at i = 2, then 5 > 1 replaces slot 0, giving [a!5, b!0]. An equal rate
			// keeps the earlier item.
			if (ls == null) ls = new ArrayList<IndexKeyword>(ks.subList(0, i));
			if (k.getRate() > ls.get(at).getRate()) ls.set(at, k);
		}
		return ls == null ? Collections.unmodifiableList(ks) : ls;
	}

	/**
	 * 同merge去重后按词升序排列；多于一项时总是返回新的可修改列表。
	 */
	public static List<IndexKeyword> mergeAndSort(List<? extends IndexKeyword> ks) {
		List<IndexKeyword> ls = merge(ks);
		// Zero or one item is returned exactly as merge gave it, which may be a read-only view.
		if (ls.size() < 2) return ls;
		// A copy is made because merge may return a read-only view of the argument.
		ls = new ArrayList<IndexKeyword>(ls);
		Collections.sort(ls, COMPARATOR_KEYWORD);
		return ls;
	}

	/**
	 * 在按词升序的列表中查找，未找到时返回负数。
	 */
	public static int binarySearch(List<? extends IndexKeyword> sorted, String keyword) {
		int low = 0, high = sorted.size() - 1;
		while (low <= high) {
			// The unsigned shift keeps mid correct even if low + high overflows int.
			int mid = (low + high) >>> 1;
			int c = sorted.get(mid).getKeyword().compareTo(keyword);
			if (c < 0) low = mid + 1;
			else if (c > 0) high = mid - 1;
			else return mid;
		}
		// The insertion point is encoded as -(low + 1), so it is always negative. For example,
		// searching "b" in [a, c] ends with low = 1 and returns -2.
		return -(low + 1);
	}

	/**
	 * 格式为以','分隔的“词(id)!权重”，id为空或等于词时省略(id)，权重为0时省略!权重；'\\' ',' '(' ')' '!'以'\\'转义。
	 */
	public static String format(List<? extends IndexKeyword> ks) {
		StringBuilder sb = new StringBuilder();
		// A null list gives "".
		if (ks == null) return "";
		for (IndexKeyword k : ks) {
			if (sb.length() > 0) sb.append(',');
			escape(k.getKeyword(), sb);
			String id = k.getId();
			// Example: word "car", id "auto", rate 3 gives "car(auto)!3". A word "a,b" with rate 0
			// gives "a\,b".
			if (!Misc.isEmpty(id) && !id.equals(k.getKeyword())) {
				sb.append('(');
				escape(id, sb);
				sb.append(')');
			}
			if (k.getRate() != 0) sb.append('!').append(k.getRate());
		}
		return sb.toString();
	}

	private static void escape(String s, StringBuilder sb) {
		// A null string appends nothing.
		if (s == null) return;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\' || ch == ',' || ch == '(' || ch == ')' || ch == '!') sb.append('\\');
			sb.append(ch);
		}
	}

	public static List<IndexKeyword> parse(String s) {
		return parse(null, s);
	}

	/**
	 * 解析format的结果；c不为null时由c生成关键词并忽略保存的id。
	 */
	public static List<IndexKeyword> parse(Creator c, String s) {
		List<IndexKeyword> ls = new ArrayList<IndexKeyword>();
		if (Misc.isEmpty(s)) return ls;
		// cur is the buffer receiving plain characters: the word, the id after '(', or the rate
		// after '!'.
		StringBuilder word = new StringBuilder(), id = null, rate = null, cur = word;
		// The loop runs one position past the end and treats it as ',', so the last item is
		// emitted. Trace: "car(auto)!3,bus" gives car with id auto and rate 3, then bus with rate
		// 0.
		for (int i = 0; i <= s.length(); i++) {
			char ch = i < s.length() ? s.charAt(i) : ',';
			// A backslash takes the next character literally. A lone backslash at the very end is
			// kept as a plain character.
			if (ch == '\\' && i + 1 < s.length()) {
				cur.append(s.charAt(++i));
			} else if (ch == '(' && cur == word) {
				cur = id = new StringBuilder();
			} else if (ch == ')' && cur == id) {
				cur = word;
			} else if (ch == '!') {
				cur = rate = new StringBuilder();
			} else if (ch == ',') {
				String w = word.toString();
				// A rate text that is not an integer, such as an empty one after '!', makes
				// parseInt throw NumberFormatException.
				int r = rate == null ? 0 : Integer.parseInt(rate.toString());
				// An empty item, as in "a,,b", still yields a keyword with an empty word. When c
				// is given, any parsed id is dropped.
				ls.add(c != null ? c.get(w, r) : newKeyword(id == null ? null : id.toString(), w, r));
				word.setLength(0);
				cur = word;
				id = rate = null;
			} else {
				cur.append(ch);
			}
		}
		return ls;
	}

	/**
	 * 前缀通配符匹配，pattern中的'_'匹配任一字符，末尾的'*'视为结束。
	 * 
	 * @return 小于0：s排在所有匹配之前；大于1：s排在所有匹配之后；0：匹配；1：在范围（以pattern首个'_'前的部分开头）内但不匹配
	 */
	public static int startsWithWildcard(String s, String pattern) {
		int n = pattern.length();
		// A trailing '*' is dropped, so "ab*" behaves like "ab".
		if (n > 0 && pattern.charAt(n - 1) == '*') n--;
		boolean wild = false;
		for (int i = 0; i < n; i++) {
			char p = pattern.charAt(i);
			// When s runs out, it falls before the range unless a '_' has already been passed. In
			// that case it is inside the range but does not match.
			if (i >= s.length()) return wild ? 1 : -1;
			if (p == '_') {
				wild = true;
				continue;
			}
			char ch = s.charAt(i);
			if (ch == p) continue;
			if (wild) return 1;
			// Example with pattern "ab_d": "abxd" gives 0, "abxe" gives 1 (mismatch after '_'),
			// "aa" gives -1, and "ac" gives 2.
			return ch < p ? -1 : 2;
		}
		// Characters of s beyond the pattern are ignored, because this is a prefix match.
		return 0;
	}
}
