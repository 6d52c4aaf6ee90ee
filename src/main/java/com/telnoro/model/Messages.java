/*
 * Shared access point to stored form messages. Each operation opens its own DatabaseApi, makes one
 * call and closes it, so no connection is held between calls. hasMessages caches whether the
 * stored count is above zero. It is refreshed on creation, add and remove, but not by markVisited,
 * which leaves the count unchanged.
 */
package com.telnoro.model;

import com.telnoro.api.DatabaseApi;

import java.util.Collection;

public class Messages {
	private static Messages instance = null;

	/**
	 * Changed only by updateFlags, so database changes made outside add and remove show up only
	 * after the next refresh.
	 */
	private boolean hasMessages = false;

	private Messages() {
		updateFlags();
	}

	public static synchronized Messages getInstance() {
		if (instance == null) {
			instance = new Messages();
		}
		return instance;
	}

	private void updateFlags() {
		int count = getMessagesCount();
		this.hasMessages = (count > 0);
	}

	public boolean hasMessages() {
		return hasMessages;
	}

	public int getMessagesCount() {
		DatabaseApi db = new DatabaseApi();
		int count = db.formMessagesCount();
		db.close();
		return count;
	}

	public Collection<Message> getMessages() {
		DatabaseApi db = new DatabaseApi();
		Collection<Message> messages = db.getFormMessages();
		db.close();
		return messages;
	}

	public Message getMessage(long id) {
		DatabaseApi db = new DatabaseApi();
		Message message = db.getFormMessage(id);
		db.close();
		return message;
	}

	public void add(Message message) {
		DatabaseApi db = new DatabaseApi();
		// The id returned by the database becomes dbid; Dispatcher treats a value above zero as
		// stored.
		message.dbid = db.addFormMessage(message);
		db.close();
		updateFlags();
	}

	public void remove(Message message) {
		DatabaseApi db = new DatabaseApi();
		db.removeFormMessage(message.dbid);
		db.close();
		updateFlags();
	}

	public void markVisited(Message message) {
		// The in-memory flag is set even though only the row with this dbid is updated in the
		// database.
		message.visited = true;
		DatabaseApi db = new DatabaseApi();
		db.markVisitedFormMessage(message.dbid);
		db.close();
	}

	/**
	 * Stores a built-in sample form with many field types through add, so it gets a dbid and
	 * updates the flag like a received form.
	 */
	public void addFakeMessage() {
		Message msg = new Message(
				"{\"label\":\"Big form\", \"id\":\"big-form\", \"tag\":\"FORM_BIG\", \"fields\":[{\"type\":\"text\",\"label\":\"Text field\"}, {\"type\":\"input\",\"label\":\"Text input\",\"name\":\"text_input\",\"match\":\"[a-zA-Z0-9 ]+\"}, {\"type\":\"password\",\"label\":\"Passwd input\",\"name\":\"passwd_input\",\"match\":\"[a-zA-Z0-9]+\"}, {\"type\":\"select\",\"label\":\"Select input\",\"name\":\"select_input\",\"options\":{\"0\":\"homer\", \"1\":\"simpson\", \"2\":\"1945\", \"3\":\"bart\"}}, {\"type\":\"multiselect\",\"label\":\"Multiselect input\",\"name\":\"multiselect_input\",\"options\":{\"0\":\"homer\", \"1\":\"simpson\", \"2\":\"1955\", \"3\":\"bart\"}},{\"type\":\"img\", \"src\":\"http://images.example/sample/sample_image.jpg\", \"width\":\"100\", \"height\":\"60\", \"alt\":\"Here an image should be displayed\"},{\"type\":\"radio\",\"name\":\"radio_input\",\"label\":\"Radio input\",\"options\":{\"0\":\"X\", \"1\":\"Y\", \"2\":\"Z\"}}, {\"type\":\"checkbox\",\"name\":\"checkbox_input\",\"label\":\"Checkbox input\",\"options\":{\"0\":\"X\", \"1\":\"Y\", \"2\":\"Z\"}}, {\"type\":\"nested\",\"fields\":[{\"type\":\"send_button\",\"label\":\"Yes\",\"action\":\"test-yes\"}, {\"type\":\"send_button\",\"label\":\"No\",\"action\":\"test-no\"}, {\"type\":\"later_button\",\"label\":\"Later\"}, {\"type\":\"delete_button\",\"label\":\"Delete\"}]}]}");
		this.add(msg);
	}

}
