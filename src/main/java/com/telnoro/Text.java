/*
 * Supplies user-facing strings by numeric id from one of two parallel arrays, Polish or English,
 * picked once from the default locale. getText calls getLanguage every time so the array is picked
 * before the first lookup, then indexes it directly. Each id constant must therefore equal the
 * position of its string in both arrays.
 */
package com.telnoro;

import java.util.Locale;

public class Text {
	/**
	 * Entries line up one-to-one with texts_en; adding a string means adding it at the same index
	 * in both arrays and a matching id.
	 */
	private static String[] texts_pl = {
		"Brak poprawnej lokalizacji. Nie mo\u017cna wys\u0142a\u0107 sygna\u0142u SOS.",
		"Otrzyma\u0142e\u015b now\u0105 wiadomo\u015b\u0107.",
		"Wszystkie pola musz\u0105 by\u0107 prawid\u0142owo wype\u0142nione.",
		"Nie uda\u0142o si\u0119 wys\u0142a\u0107 formularza. Spr\u00f3buj ponownie za chwil\u0119.",
		"Naci\u015bnij by wybra\u0107...",
		"Lista wyboru wielokrotnego",
		"B\u0142\u0105d GPS - aplikacja wymaga doste\u0119pu do GPS aby mog\u0142a poprawnie dzia\u0142ac\u0107.",
		"B\u0142\u0105d BTS - aplikacja wymaga doste\u0119pu do sieci komo\u00f3rkowej aby mog\u0142a poprawnie dzia\u0142ac\u0107.",
		"B\u0142\u0105d po\u0142\u0105czenia - aplikacja wymaga dost\u0119pu do internetu. W\u0142\u0105cz sie\u0107 kom\u00f3rkow\u0105 albo bezprzewodow\u0105 aby aplikacja mog\u0142a poprawnie dzia\u0142ac.", 
		"Ustawienia",
		"Anuluj",
		"Aplikacja GPS Life zosta\u0142a uruchomiona."
	};
	
	private static String[] texts_en = {
		"Cannot get current location to send SOS signal.",
		"You got a new message!",
		"All the fields must be correctly filled in.",
		"Could not send the form. Try again in a moment.",
		"Press to select...",
		"Multi-selection list",
		"GPS error - this application requires GPS access to function properly.",
		"BTS error - this application requires cellular network access to function properly.",
		"Connection error - this application requires network access. Turn on cellular or wireless network to get this application function properly.",
		"Settings",
		"Cancel",
		"GPS Life application is running."
	};
	
	/**
	 * Null until getLanguage first runs; getText depends on that call to fill it.
	 */
	private static String[] texts = null;
	
	// IDs
	public static final int SOS_NO_LOCATION_MESSAGE			= 0;
	public static final int NEW_MESSAGE_ARRIVED				= 1;
	public static final int INCORRECT_FIELDS				= 2;
	public static final int ERROR_SENDING_FORM				= 3;
	public static final int MULTISELECT_INPUT				= 4;
	public static final int MULTISELECT_INPUT_TITLE			= 5;
	public static final int NO_GPS_SERVICE					= 6;
	public static final int NO_BTS_SERVICE					= 7;
	public static final int NO_CONNECTION					= 8;
	public static final int SETTINGS_DIALOG_BUTTON			= 9;
	public static final int CANCEL_DIALOG_BUTTON			= 10;
	/**
	 * Highest id is 11 and each array holds twelve entries, so an id outside 0..11 makes getText
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static final int SERVICE_IS_RUNNING				= 11;
	
	private static String lang = null;
	/**
	 * Not synchronized itself, but it calls the synchronized getLanguage, which assigns texts
	 * under the class lock before the read.
	 */
	public static String getText(int id) {
		getLanguage();
		return texts[id];
	}
	
	public static synchronized String getLanguage() {
		if (lang == null) {
			// Read once and cached, so later changes to the default locale have no effect; any
			// language other than pl, such as de, gets English.
			lang = Locale.getDefault().getLanguage();
			if (lang.equalsIgnoreCase("pl"))
				texts = texts_pl;
			else 
				texts = texts_en;
		}
		return lang;
	}
}
