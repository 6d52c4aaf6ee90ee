package com.telnoro;

public class Debug {

	/**
	 * General method for debugging. Output is disabled, so nothing is written.
	 * 
	 * @param str String to be debugged.
	 */
	public static void out( String str ) {
	}
	
	/**
	 * Prefixes the tag in brackets, then passes it on to out(String), which writes nothing.
	 */
	public static void out(String tag, String str) {
		out("[" + tag + "] " + str);
	}

}
