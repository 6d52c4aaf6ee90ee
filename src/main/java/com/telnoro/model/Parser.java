/*
 * Splits a packet payload into Elements. A leading run of digits followed by ';' becomes the id
 * shared by every element, and with no leading digits the id stays null. Each further
 * ';'-separated entry is type=data, and a '+tag' suffix on the type is split off by createElement.
 * For example "12;SC+t=x;GL=" gives id 12 with type SC, tag t and data x, then type GL with empty
 * data.
 */
package com.telnoro.model;

import java.util.ArrayList;

public class Parser {
	private static final int DELIMITER = ';';
	
	public static ArrayList<Element> parse(byte[] input) {    	
		ArrayList<Element> messages = new ArrayList<Element>();
		boolean lookingForId = true;
		boolean saveId = false;
	    int prevIX = 0;
	    int length = 0;
	    String id = null;
	    String type = null;
	    byte[] data = null;
	    for (int i = 0; i < input.length; i++) {
	    	int c = input[i];
	      	  
	    	// The first non-digit ends id scanning; if digits were seen, the next ';' segment is
	    	// stored as the id rather than emitted.
	    	if (lookingForId) {
	    		if (Character.isDigit(c) == false) {
	    			lookingForId = false;
	    			if (length > 0) {
	    				saveId = true;
	    			}
	    		}
	    		else {
	    			length += 1;
	    		}
	    	}
	    	if (!lookingForId) {
	    		if (c == DELIMITER) { 
	    			if (!saveId) {
	    				data = new byte[length];
	    				for (int j = 0; j < length; j++) {
	    					data[j] = input[prevIX + j];
	    				}
	    				messages.add(createElement(id,type,data));
	    				type = null;
	    				data = null;
	    			}
	    			else {
	    				id = new String(input, prevIX, length);
	    				saveId = false;
	    			}
	    			prevIX = i + 1;
	    			length = 0;
	    		} 
	    		else if (c == '=') {
	    			type = new String(input, prevIX, length);
	    			prevIX = i + 1;
	    			length = 0;
	    		}
	    		else {
	    			length++;
	    		}
	    	}
    	}
	    // A final entry without a closing ';' is still emitted when it has data or a type.
	    if (!lookingForId && (length > 0 || type != null)) {
	    	data = new byte[length];
			for (int j = 0; j < length; j++) {
				data[j] = input[prevIX + j];
			}
			messages.add(createElement(id,type,data));
	    }
		return messages;
	 }

	private static Element createElement(String id, String type, byte[] data) {
		 String tag = null;
		 if (type != null) {
			// Splits at the first '+' only, so "SF+a+b" gives type SF and tag "a+b".
			String[] s = type.split("\\+",2);
		 	if (s.length > 1) {
		 		type = s[0];
		 		tag = s[1];
		 	}
		 }
		 return new Element(id,type,tag,data);
	}

}
