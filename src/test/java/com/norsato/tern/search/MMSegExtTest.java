package com.norsato.tern.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsato.tern.array.big.factory.ElfinArrayFactory;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.search.array.LightSearcher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MMSegExtTest {

	static List<String> words(Searcher s, String text) {
		List<String> ls = new ArrayList<String>();
		for (IndexKeyword k : s.splitWords(text))
			ls.add(k.getKeyword());
		return ls;
	}

	/** Job 4: the searcher splits text with MMSegExt against the keywords it has indexed. */
	@Test
	void splitsAgainstIndexedKeywords(@TempDir Path tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(60);
		LightSearcher s = new LightSearcher("dict", new ElfinArrayFactory(flusher, tmp.toString()), 1);
		// The dictionary is just the indexed keywords of this one element.
		s.updateElement(new IndexElement("d1"), "北京", "大学", "北京大学", "大学生", "学生", "生活", "研究", "研究生", "生命", "起源",
				"天地", "玄黄宇", "宙洪荒", "天地玄黄", "宇宙", "洪荒",
				"甲乙", "丙丁戊", "己庚辛壬癸子丑", "甲乙丙丁戊己", "庚辛壬癸子", "丑");
		// A space splits the text before the dictionary is used.
		assertEquals(Arrays.asList("北京", "大学"), words(s, "北京 大学"));
		// Quotes keep the text as one keyword, space included.
		assertEquals(Arrays.asList("北京 大学"), words(s, "\"北京 大学\""));
		// Latin letters stay one word ahead of the Chinese split.
		assertEquals(Arrays.asList("abc", "北京"), words(s, "abc北京"));
		// rules 1 and 2: equal total length, the largest average word length wins
		assertEquals(Arrays.asList("北京大学", "生活"), words(s, "北京大学生活"));
		// a whole input that is one dictionary word stays whole
		assertEquals(Arrays.asList("北京大学"), words(s, "北京大学"));
		// rule 3: the smallest variance of word lengths wins
		assertEquals(Arrays.asList("研究", "生命", "起源"), words(s, "研究生命起源"));
		// 2,3,3 beats 4,2,2: same count and total length, smaller variance.
		assertEquals(Arrays.asList("天地", "玄黄宇", "宙洪荒"), words(s, "天地玄黄宇宙洪荒"));
		// rule 4: lengths 6,5,1 and 2,3,7 tie on rules 1-3; the one-character word decides
		assertEquals(Arrays.asList("甲乙丙丁戊己", "庚辛壬癸子", "丑"), words(s, "甲乙丙丁戊己庚辛壬癸子丑"));
		s.cleanup();
		flusher.destroy();
	}
}
