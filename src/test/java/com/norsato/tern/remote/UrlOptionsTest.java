/*
 * Checks that UrlOptions lifts ";name=value" options out of a URL's path while leaving the query
 * after '?' as it is, and that IpRanges finds the range holding an address.
 */
package com.norsato.tern.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class UrlOptionsTest {

	@Test
	public void readChangeAndRemoveOptions() {
		UrlOptions uo = new UrlOptions("http://h/api;weight=5;gzip_post=true;gzip=false;connect_timeout=2?x=1;y");
		assertEquals("http://h/api?x=1;y", uo.getUrl());
		assertEquals(5, uo.getOption(UrlOptions.WEIGHT, 1));
		assertEquals("false", uo.getOption(UrlOptions.GZIP));
		assertEquals("true", uo.getOption(UrlOptions.GZIP_POST));
		assertNull(uo.getOption("post"));
		// READ_TIMEOUT is absent from the URL, so the default 7 comes back.
		assertEquals(7, uo.getOption(UrlOptions.READ_TIMEOUT, 7));
		String changed = uo.change(UrlOptions.option(UrlOptions.WEIGHT, "9"), UrlOptions.option(UrlOptions.GZIP, ""),
				UrlOptions.option(UrlOptions.ACCOUNT, "a"));
		// The rebuilt URL lists the options sorted by name: weight takes 9, gzip given an empty
		// value is dropped, account is added, and the query stays unchanged.
		assertEquals("http://h/api;account=a;connect_timeout=2;gzip_post=true;weight=9?x=1;y", changed);
	}

	@Test
	public void findIpRanges() {
		IpRanges ips = new IpRanges("127.0.0.1;10.0.0.0-10.255.255.255;;172.16.1.1-172.16.1.255");
		assertEquals(IpRanges.ipv4("127.0.0.1"), ips.find("127.0.0.1").start);
		assertEquals(IpRanges.ipv4("10.0.0.0"), ips.find("10.47.57.106").start);
		assertEquals(IpRanges.ipv4("172.16.1.1"), ips.find(new byte[] { (byte) 172, 16, 1, (byte) 255 }).start);
		assertNull(ips.find("172.16.2.1"));
		assertNull(ips.find("127.0.0.2"));
	}
}
