/*
 * Tests the ResultPages helpers on list-backed pages: paging by size, reversal, taking a prefix or
 * one page, element transformation, merging sorted pages and sorting with a limit. Pages count
 * from 1. toList reads from the start of the whole result, whatever page was set before, and a
 * limit of 0 takes everything.
 */
package com.norsato.tern.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norsato.tern.ResultPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResultPagesTest {

	static List<Integer> range(int from, int to) {
		List<Integer> ls = new ArrayList<Integer>();
		for (int i = from; i <= to; i++)
			ls.add(i);
		return ls;
	}

	static <E> List<E> drain(Iterable<E> it) {
		List<E> ls = new ArrayList<E>();
		for (E e : it)
			ls.add(e);
		return ls;
	}

	@Test
	void pagesThroughAList() {
		ResultPage<Integer> rp = ResultPages.toResultPage(range(1, 25));
		rp.setPageSize(10);
		// 25 elements at 10 a page give 10, 10 and 5: 3 pages, so page 4 does not exist.
		assertEquals(3, rp.getPageCount());
		rp.setPage(3);
		assertEquals(range(21, 25), drain(rp));
		assertFalse(rp.gotoPage(4));

		List<Integer> reversed = range(1, 25);
		java.util.Collections.reverse(reversed);
		// Read through toForeach, the reversed page yields all 25 elements, not just the current
		// page.
		assertEquals(reversed, drain(ResultPages.toForeach(ResultPages.reverseResultPage(rp))));
		assertEquals(range(1, 5), ResultPages.toList(rp, 5));
		// Page 2 at size 10 holds elements 11 to 20.
		assertEquals(range(11, 20), ResultPages.toListOfPage(rp, 2, 10));

		ResultPage<String> strings = new ResultPageTransfer<String, Integer>(rp) {
			@Override
			protected String trans(Integer sub) {
				return String.valueOf(sub);
			}
		};
		List<String> expect = new ArrayList<String>();
		for (int i : range(1, 25))
			expect.add(String.valueOf(i));
		assertEquals(expect, ResultPages.toList(strings, ResultPage.LIMIT_NONE));

		List<ResultPage<Integer>> pages = Arrays.asList(rp, ResultPages.toResultPage(range(20, 30)));
		// union merges by the comparator and keeps 20 to 25 once though both pages hold them,
		// giving 1 to 30.
		assertEquals(range(1, 30), ResultPages.toList(ResultPages.union(pages, Comparator.<Integer> naturalOrder()), 0));
	}

	@Test
	void sortWithLimitTakesTopOfWholeResult() {
		List<Integer> data = Arrays.asList(5, 3, 9, 1, 7);
		Comparator<Integer> asc = Comparator.naturalOrder();
		// toList, OnList.sort and a page that is not a list
		assertEquals(Arrays.asList(1, 3), ResultPages.toList(ResultPages.toResultPage(data), asc, 2));
		assertEquals(Arrays.asList(1, 3), ResultPages.toList(ResultPages.toSortResultPage(ResultPages.toResultPage(data), asc, 2), 0));
		assertEquals(Arrays.asList(1, 3), ResultPages.toList(ResultPages.reverseResultPage(ResultPages.toResultPage(data)), asc, 2));
		// a limit of 1
		assertEquals(Arrays.asList(1), ResultPages.toList(ResultPages.toSortResultPage(ResultPages.toResultPage(data), asc, 1), 0));
		assertEquals(Arrays.asList(1), ResultPages.toList(ResultPages.reverseResultPage(ResultPages.toResultPage(data)), asc, 1));
	}

	@Test
	void pageSizeAllAndMoveWithinPage() {
		// LIMIT_DEFAULT (-1) means one page with every element
		ResultPage<Integer> rp = ResultPages.toResultPage(range(1, 25));
		rp.setPageSize(10);
		rp.setPageSize(ResultPage.LIMIT_DEFAULT);
		assertEquals(1, rp.getPageCount());
		rp.setPage(1);
		assertEquals(range(1, 25), drain(rp));

		// move counts from 0 within the page, for one element as for many
		rp.setPageSize(10);
		rp.setPage(2);
		// move(0) on page 2 of size 10 is that page's first element, 11.
		assertEquals(11, rp.move(0));
		ResultPage<Integer> one = ResultPages.toResultPage(range(7, 7));
		one.setPage(1);
		assertEquals(7, one.move(0));
		assertEquals(Arrays.asList(7), drain(one));
	}
}
