package com.telnoro;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class UtilsTest {

	/** Forms names its image cache files by the MD5 of the address. */
	@Test
	public void imageCacheNamesTellPolishAddressesApart() {
		assertNotEquals(Utils.md5("http://x/\u017c"), Utils.md5("http://x/\u017a"));
	}
}
