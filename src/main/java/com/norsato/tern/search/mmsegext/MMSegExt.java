/*
 * Splits search text into IndexKeyword terms, using the dictionary lookup that a subclass supplies
 * through get. Quoted spans become single keywords. The rest is cut into sections at delimiters,
 * and each section is segmented either as a Basic Latin run that reaches the section's end or by a
 * three-word lookahead. That lookahead's chunks are narrowed by the MM, LAWL, SVWL and LSDMFOCW
 * rules in turn, and unknown single characters are then merged into runs before keywords are
 * built.
 */
package com.norsato.tern.search.mmsegext;

import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.util.Array;

import java.util.ArrayList;
import java.util.List;

public abstract class MMSegExt {

	final static IRule RULE_MM = new MMRule();
	final static IRule RULE_LAWL = new LAWLRule();
	final static IRule RULE_SVWL = new SVWLRule();
	final static IRule RULE_LSDMFOCW = new LSDMFOCWRule();

	/**
	 * A null return is treated everywhere as not a dictionary word.
	 */
	protected abstract IndexKeyword get(String word);

	/**
	 * Never returns null: an unknown word gets a new keyword built with 0.
	 */
	private IndexKeyword genKeyword(String word) {
		IndexKeyword k = get(word);
		if (k == null)
			k = IndexKeywords.newKeyword(word, 0);
		return k;
	}

	/**
	 * Returns each dictionary prefix starting at index, shortest first, within wordMaxLength and
	 * the end of the array; with AB and ABC known, ABCD gives AB and ABC. With no match it returns
	 * the single character, so the result is never empty.
	 */
	private Array<String> findMatchWords(char[] chars, int index, int wordMaxLength) {
		Array<String> matchWords = new Array<String>();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < wordMaxLength && i + index < chars.length; i++) {
			sb.append(chars[i + index]);
			String wordValue = sb.toString();
			IndexKeyword dictResult = get(wordValue);
			if (dictResult != null) {
				matchWords.add(wordValue);
			}
		}
		if (matchWords.isEmpty()) {
			matchWords.add(String.valueOf(chars[index]));
		}
		return matchWords;
	}

	/**
	 * For ab, then c d in quotes, then ef, the parts ab and ef are segmented and c d becomes one
	 * keyword. An unpaired quote sends the rest, quote included, to segmentation, where it is
	 * plain text because neither character table holds it.
	 */
	public List<IndexKeyword> splitWords(String text) {
		List<IndexKeyword> result = new ArrayList<IndexKeyword>();
		int begin = 0;
		while (begin < text.length()) {
			int idx = text.indexOf('"', begin);
			if (idx < 0) {
				splitWords(text.substring(begin), result);
				break;
			}
			int next = text.indexOf('"', idx + 1);
			if (next < 0) {
				splitWords(text.substring(begin), result);
				break;
			}
			if (idx > begin) {
				splitWords(text.substring(begin, idx), result);
			}
			result.add(genKeyword(text.substring(idx + 1, next)));
			begin = next + 1;
		}
		return result;
	}

	private List<IndexKeyword> splitWords(String str, List<IndexKeyword> result) {
		// Caps match length at the whole input, which may itself be one word.
		final int SEARCHER_WORD_MAX_SIZE = str.length();
		Array<String> sections = split(str);
		List<String> words = new ArrayList<String>();
		Array<IChunk> chunks = new Array<IChunk>();
		for (int l = 0; l < sections.size(); l++) {
			String text = sections.get(l);
			char[] chars = text.toCharArray();
			// isAllLetter resets for each section; once a Latin run stops short of the end it
			// drops to 0, and the rest of the section goes through dictionary matching.
			for (int index = 0, isAllLetter = 1; index < chars.length;) {
				char ch = chars[index];
				if (!isBasicLatin(ch) || 1 != isAllLetter) {
					chunks.clear();
					// Chunks hold one to three words and are shorter than three only when they end
					// exactly at the section end; at least one is always built, so get(0) below is
					// valid.
					Array<String> words0 = findMatchWords(chars, index, SEARCHER_WORD_MAX_SIZE);
					for (int i = 0; i < words0.size(); i++) {
						int index0 = index + words0.get(i).length();
						if (index0 < chars.length) {
							Array<String> words1 = findMatchWords(chars, index0, SEARCHER_WORD_MAX_SIZE);
							for (int j = 0; j < words1.size(); j++) {
								int index1 = index0 + words1.get(j).length();
								if (index1 < chars.length) {
									Array<String> words2 = findMatchWords(chars, index1, SEARCHER_WORD_MAX_SIZE);
									for (int k = 0; k < words2.size(); k++) {
										chunks.add(new Chunk(new String[] { words0.get(i), words1.get(j), words2.get(k) }));
									}
								} else if (index1 == chars.length) {
									chunks.add(new Chunk(new String[] { words0.get(i), words1.get(j) }));
								}
							}
						} else if (index0 == chars.length) {
							chunks.add(new Chunk(new String[] { words0.get(i) }));
						}
					}
					// Later rules run only while two or more chunks remain, and the first survivor
					// wins.
					chunks = RULE_MM.invoke(chunks);
					if (chunks.size() >= 2) {
						chunks = RULE_LAWL.invoke(chunks);
						if (chunks.size() >= 2) {
							chunks = RULE_SVWL.invoke(chunks);
							if (chunks.size() >= 2) {
								chunks = RULE_LSDMFOCW.invoke(chunks);
								if (chunks.size() >= 2) {
								}
							}
						}
					}
					IChunk chunk = chunks.get(0);
					// A winner covering all remaining characters supplies every one of its words
					// and ends the section; otherwise only its first word is kept and matching
					// restarts right after it.
					if (text.length() - index != chunk.getLength()) {
						words.add(chunk.getWords()[0]);
						index += chunk.getWords()[0].length();
					} else {
						for (String word : chunk.getWords()) {
							words.add(word);
						}
						index = chars.length;
					}
				} else {
					// A Basic Latin run is kept whole only when it reaches the section end;
					// otherwise index rewinds to the start of the run.
					StringBuffer basicLatinWord = new StringBuffer();
					for (; index < chars.length && isBasicLatin(chars[index]); index++) {
						basicLatinWord.append(chars[index]);
					}
					if (index == chars.length) {
						words.add(basicLatinWord.toString());
					} else {
						isAllLetter = 0;
						index -= basicLatinWord.length();
					}
				}
			}
		}
		if (result == null) {
			result = new ArrayList<IndexKeyword>();
		}
		boolean isLatin = false;
		StringBuffer sb = new StringBuffer();
		// Longer words, and single characters the dictionary knows, are emitted alone after sb is
		// flushed. Other single characters collect in sb, which is flushed when switching between
		// Basic Latin and other text, so unknown x and y followed by a non-Latin Q yield xy and Q.
		for (String k : words) {
			if (k.length() > 1) {
				if (sb.length() > 0) {
					result.add(genKeyword(sb.toString()));
					sb.setLength(0);
				}
				result.add(genKeyword(k));
			} else if (1 == k.length() && get(k) != null) {
				if (sb.length() > 0) {
					result.add(genKeyword(sb.toString()));
					sb.setLength(0);
				}
				result.add(genKeyword(k));
			} else {
				if (isBasicLatin(k.charAt(0))) {
					if (sb.length() > 0 && !isLatin) {
						result.add(genKeyword(sb.toString()));
						sb.setLength(0);
					}
					isLatin = true;
				} else {
					if (sb.length() > 0 && isLatin) {
						result.add(genKeyword(sb.toString()));
						sb.setLength(0);
					}
					isLatin = false;
				}
				sb.append(k);
			}
		}
		if (sb.length() > 0) {
			result.add(genKeyword(sb.toString()));
		}
		return result;
	}

	/**
	 * Covers U+0000 to U+007F, so digits and ASCII punctuation count as well.
	 */
	private static final boolean isBasicLatin(char c) {
		if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored chars: '%', '^', the apostrophe, all kinds of brackets and
	 * quotation marks, and the iteration mark.
	 */
	private static final char IGNORE_CHARS[] = { //
			'%', //
			39, '(', ')', //
			'<', '>', '[', ']', '^', '{', '}', //
			'‘', '’', //
			'“', '”', //
			'々', //
			'〈', '〉', //
			'《', '》', //
			'「', '」', //
			'『', '』', //
			'【', '】', //
			'〔', '〕', '〖', '〗', //
			'＂', //
			'（', '）', //
			'［', '］', //
			'｛', '｝', //
	};

	private static final boolean isIgnore(char ch) {
		for (int i = 0; i < IGNORE_CHARS.length; i++) {
			if (ch == IGNORE_CHARS[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 分割
	 */
	private static final char DELIMITER_CHARS[] = { //
			'!', '&', '*', '+', ',', '-', '.', '/', //
			':', ';', '?', '@', '\\', '_', '`', '|', '~', //
			'¨', //
			'·', //
			'ˇ', //
			'ˉ', //
			'—', //
			'‖', //
			'…', //
			'∶', //
			'　', //
			'、', '。', '〃', //
			'！', //
			'＇', //
			'，', //
			'．', //
			'：', '；', //
			'？', //
			'｀', //
			'｜', //
			'～', //
			' ', '\r', '\n', //
	};

	private static final boolean isDelimiter(char ch) {
		for (int i = 0; i < DELIMITER_CHARS.length; i++) {
			if (ch == DELIMITER_CHARS[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ignored characters vanish without splitting, so a(b)c stays one section, abc, while a,,b
	 * yields a and b with no empty section between them.
	 */
	private static final Array<String> split(String text) {
		int len = text.length();
		Array<String> ss = new Array<String>(len / 2);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			if (isIgnore(ch))
				continue;
			if (isDelimiter(ch)) {
				if (sb.length() > 0) {
					ss.add(sb.toString());
					sb.setLength(0);
				}
				continue;
			}
			sb.append(ch);
		}
		if (sb.length() > 0) {
			ss.add(sb.toString());
		}
		return ss;
	}

}
