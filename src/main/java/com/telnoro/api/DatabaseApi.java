/*
 * Keeps an outgoing message queue and a store of received messages in one SQLite database, through
 * the single writable handle opened in the constructor. Queued rows are read by PRIORITY: 2 and 1
 * one at a time, 0 in batches. markMessages ties a row to a packet number by writing it to COUNTER
 * and logging the packet with a time in pkg. unmarkMessages then either deletes those rows or
 * resets COUNTER to 0, which is the value every reader except the high-priority 'FM' one uses to
 * mean waiting. cleanMarkedMessages applies that reset to packets older than a given age. Query
 * and update methods log their own exceptions and return null, 0 or false instead.
 */
package com.telnoro.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnoro.Debug;
import com.telnoro.Settings;
import com.telnoro.TelnoRo;
import com.telnoro.model.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DatabaseApi extends SQLiteOpenHelper {

	/**
	 * The one handle behind every query. close sets it to null, after which insertMessageToSend
	 * and vacuum do nothing, while the other methods fail inside their own try and only log.
	 */
	private SQLiteDatabase db = null;
	
	public DatabaseApi() {
		// getWritableDatabase runs onCreate the first time the file is opened. Version 1 is
		// passed, so onUpgrade is reached only if that number is raised.
		super(TelnoRo.getInstance(), Settings.DATABASE_FILE, null, 1);
		db = this.getWritableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each statement has its own try, so one failure, such as a table that already exists,
		// does not stop the rest. In this table a COUNTER of 0 marks a row as waiting; any other
		// value is the packet number it was sent in.
		try { db.execSQL("CREATE TABLE `msg_to_send` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`TYPE` VARCHAR(2),`TAG` VARCHAR(32),`PARAMS` TEXT,PRIORITY UNSIGNED INTEGER(1),COUNTER UNSIGNED INTEGER(10))"); } catch (SQLiteException e) {}
		try { db.execSQL("CREATE TABLE `pkg` (`COUNTER` UNSIGNED INTEGER (10),`TIMESTAMP` UNSIGNED INTEGER(10))"); } catch (SQLiteException e) {}
		try { db.execSQL("CREATE TABLE `messages` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`MID` VARCHAR(255),`TAG` VARCHAR(255),`LABEL` VARCHAR(255),`FIELDS` TEXT,`TIMESTAMP` UNSIGNED INTEGER(10),`VISITED` UNSIGNED INTEGER(1))"); } catch (SQLiteException e) {}
		try { db.execSQL("CREATE INDEX COUNTER ON `msg_to_send` (COUNTER)"); } catch (SQLiteException e) {}
		// This unique pair makes addFormMessage fail for a repeated MID and TAG; the failure is
		// logged and that method returns 0.
		try { db.execSQL("CREATE UNIQUE INDEX MID ON `messages` (MID,TAG)"); } catch (SQLiteException e) {}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public synchronized void close() {
		// db is cleared only if closing succeeded, and the helper's own close runs either way.
		if (db != null) {
			try {
				db.close();
				db = null;
			} catch (Exception e) {
				Debug.out("DatabaseApi", "exception: " + e.toString());
			}
		}
		super.close();
	}
	
	/**
	 * Queued rows start with COUNTER 0. PRIORITY 2 and 1 are read by getMessageToSend and 0 by
	 * getBufferedMessagesToSend, so any other value is stored but returned by neither.
	 */
	public void insertMessageToSend(String type, String tag, String params, int priority) {
		if (null != db) {
			Debug.out("DatabaseApi", "inserting: type: " + type + ", tag: " + tag + ", params: " + params + ", priority: " + priority);
			try {
				db.execSQL("INSERT INTO `msg_to_send` (`TYPE`,`TAG`,`PARAMS`,`PRIORITY`,`COUNTER`) VALUES (?,?,?,?,0)", new Object[] {type, tag, params, priority});
			} catch (Exception e) {
				Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: INSERT INTO `msg_to_send` (`TYPE`,`TAG`,`PARAMS`,`PRIORITY`,`COUNTER`) VALUES (?,?,?,?,0)");
			}
		}
	}
	
	/**
	 * Builds one map from the chosen row with keys id, type, tag, params and priority, every value
	 * as text. Once markMessages gives the row a packet number, its COUNTER is no longer 0 and
	 * this query skips it.
	 */
	public HashMap<String, String> getMessageToSend() {
		HashMap<String, String> message = null;
		Cursor c = null;
		try {
			// The highest PRIORITY goes first, and within it the oldest row. Returns null when no
			// row matches.
			c = db.rawQuery("SELECT `_id`,`TYPE`,`TAG`,`PARAMS`,`PRIORITY` FROM `msg_to_send` WHERE `PRIORITY` IN (2,1) AND `COUNTER`=0 ORDER BY `PRIORITY` DESC,`_id` ASC LIMIT 1", null);
			if (c != null) {
				if (c.moveToFirst()) {
					message = new HashMap<String, String>();
					message.put("id", c.getString(0));
					message.put("type", c.getString(1));
					message.put("tag", c.getString(2));
					message.put("params", c.getString(3));
					message.put("priority", c.getString(4));
					Debug.out("DatabaseApi", "got message with id: " + message.get("id"));
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: SELECT `_id`,`TYPE`,`TAG`,`PARAMS`,`PRIORITY` FROM `msg_to_send` WHERE `PRIORITY` IN (2,1) AND `COUNTER`=0 ORDER BY `PRIORITY` DESC,`_id` ASC LIMIT 1");
		}
		return message;
	}

	/**
	 * Returns up to limit waiting PRIORITY-0 rows, newest _id first; the PRIORITY sort key never
	 * changes the order because _id is unique. With ids 3, 5 and 9 waiting and limit 2, the result
	 * is 9 then 5.
	 */
	public ArrayList<HashMap<String, String>> getBufferedMessagesToSend(int limit) {
		ArrayList<HashMap<String, String>> messages = null;
		Cursor c = null;
		String sql = "SELECT `_id`,`TYPE`,`TAG`,`PARAMS`,`PRIORITY` FROM `msg_to_send` WHERE `PRIORITY` IN (0) AND `COUNTER`=0 ORDER BY `_id` DESC,`PRIORITY` DESC LIMIT " + limit;
		try {
			
			c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						HashMap<String, String> message = new HashMap<String, String>();
						message.put("id", c.getString(0));
						message.put("type", c.getString(1));
						message.put("tag", c.getString(2));
						message.put("params", c.getString(3));
						message.put("priority", c.getString(4));
						Debug.out("DatabaseApi", "got (buffered) message with id: " + message.get("id"));
						// The list is created on the first row, so no match gives null, not an
						// empty list.
						if (null == messages) {
							messages = new ArrayList<HashMap<String, String>>();
						}
						messages.add(message);
					} while(c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
		}
		return messages;
	}
	
	/**
	 * Unlike the other readers this has no COUNTER condition, so 'FM' rows at PRIORITY 2 are
	 * returned whether or not they are already tied to a packet; null when there are none.
	 */
	public ArrayList<HashMap<String, String>> getBufferedHighPriorityFormMessagesToSend() {
		ArrayList<HashMap<String, String>> messages = null;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT `_id`,`TYPE`,`TAG`,`PARAMS`,`PRIORITY` FROM `msg_to_send` WHERE `TYPE`='FM' AND `PRIORITY` IN (2)", null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						HashMap<String, String> message = new HashMap<String, String>();
						message.put("id", c.getString(0));
						message.put("type", c.getString(1));
						message.put("tag", c.getString(2));
						message.put("params", c.getString(3));
						message.put("priority", c.getString(4));
						Debug.out("DatabaseApi", "got message with id: " + message.get("id"));
						if (null == messages) {
							messages = new ArrayList<HashMap<String, String>>();
						}
						messages.add(message);
					} while(c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: SELECT `_id`,`TYPE`,`TAG`,`PARAMS`,`PRIORITY` FROM `msg_to_send` WHERE `TYPE`='FM' AND `PRIORITY` IN (2)");
		}
		return messages;		
	}

	/**
	 * Adds one pkg row per call, so marking three messages with packet 7 adds three pkg rows with
	 * COUNTER 7. Both statements share one try, so if the insert throws, the update is skipped.
	 */
	public void markMessages(int id, int packetId) {
		Debug.out("DatabaseApi", "marking message: " + id + " (COUNTER: " + packetId + ")");
		try {
			db.execSQL("INSERT INTO `pkg` (`COUNTER`,`TIMESTAMP`) VALUES (?,?)", new Object[] {packetId, TimeApi.getInstance().getUTCTimestampInSeconds()});
			db.execSQL("UPDATE `msg_to_send` SET `COUNTER`=? WHERE `_id`=?", new Object[] {packetId, id});
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString());
		}
	}

	/**
	 * With remove set, every queued row carrying this packet number is deleted; otherwise their
	 * COUNTER returns to 0 and the readers pick them up again. All pkg rows for the packet are
	 * deleted in both cases.
	 */
	public void unmarkMessages(int packetId, boolean remove) {
		Debug.out("DatabaseApi", "unmarking message with COUNTER: " + packetId + " (remove: " + (remove ? "YES" : "NO") + ")");
		try {
			db.execSQL("DELETE FROM `pkg` WHERE `COUNTER`=?", new Object[] {packetId});
			if (remove) {
				db.execSQL("DELETE FROM `msg_to_send` WHERE `COUNTER`=?", new Object[] {packetId});
			} else {
				db.execSQL("UPDATE `msg_to_send` SET `COUNTER`=0 WHERE `COUNTER`=?", new Object[] {packetId});
			}			
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString());
		}
	}
	
	public void cleanMarkedMessages(int seconds) {
		Debug.out("DatabaseApi", "clearing messages mark older than: " + seconds + " seconds");
		Cursor c = null;
		// The cutoff is the current UTC time in seconds minus the age: at 1000 with seconds 300,
		// packets logged before 700 are selected.
		String sql = "SELECT `COUNTER` FROM `pkg` WHERE `TIMESTAMP`<" + (TimeApi.getInstance().getUTCTimestampInSeconds() - seconds);
		try {
			c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// Each expired packet is unmarked without removal, putting its rows back
						// in the queue.
						unmarkMessages(c.getInt(0), false);
					} while(c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
		}
		// Runs even when nothing expired or the query failed.
		vacuum();
	}
	
	/**
	 * VACUUM rebuilds the file to give back the space left by deleted rows; skipped once the
	 * handle is closed.
	 */
	public void vacuum() {
		if (db != null) {
			String sql = "VACUUM";
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
			}
		}
	}
	
	/**
	 * True only when at least one PRIORITY-2 row is still waiting; a failed query leaves count at
	 * 0 and gives false.
	 */
	public boolean hasSomethingImportantToSend() {
		Cursor c = null;
		int count = 0;
		String sql = "SELECT COUNT(*) FROM `msg_to_send` WHERE `PRIORITY` IN (2) AND `COUNTER`=0";
		try {
			c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.moveToFirst()) {
					count = c.getInt(0);
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
		}
		return count > 0;
	}

	public long addFormMessage(Message m) {
		Cursor c = null;
		long id = 0;
		// The time is written into the SQL text when the string is built, while the four message
		// fields are bound as arguments.
		String sql = "INSERT INTO `messages` (`MID`,`TAG`,`LABEL`,`FIELDS`,`TIMESTAMP`,`VISITED`) VALUES (?,?,?,?," + TimeApi.getInstance().getUTCTimestamp() + ",0)"; 
		try {
			db.execSQL(sql, new Object[] {
				m.id,
				m.tag,
				m.label,
				m.fields
			});
			// last_insert_rowid reports the _id of the row just inserted on this connection. It
			// returns 0 when the insert fails, since the exception skips this step.
			c = db.rawQuery("SELECT last_insert_rowid()", null);
			if (c != null) {
				if (c.moveToFirst()) {
					id = c.getLong(0);
				}
				c.close();
			}			
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
		}
		return id;
	}

	public void removeFormMessage(long id) {
		String sql = "DELETE FROM `messages` WHERE `_id`=?";
		try {
			db.execSQL(sql, new Object[] {
				id
			});
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
		}
		// Reclaims file space after every delete, even when no row matched.
		vacuum();
	}

	public void markVisitedFormMessage(long id) {
		String sql = "UPDATE `messages` SET `VISITED`=1 WHERE `_id`=?";
		try {
			db.execSQL(sql, new Object[] {
				id
			});
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
		}
	}
	
	/**
	 * Newest TIMESTAMP first; VISITED is read as true for any nonzero value, and null is returned
	 * when the table is empty.
	 */
	public Collection<Message> getFormMessages() {
		Collection<Message> messages = null;
		Cursor c = null;
		String sql = "SELECT `_id`,`MID`,`TAG`,`LABEL`,`FIELDS`,`TIMESTAMP`,`VISITED` FROM `messages` ORDER BY `TIMESTAMP` DESC";
		try {
			c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						Message message = new Message();
						message.dbid = c.getLong(0);
						message.id = c.getString(1);
						message.tag = c.getString(2);
						message.label = c.getString(3);
						message.fields = c.getString(4);
						message.timestamp = c.getLong(5);
						message.visited = c.getInt(6) != 0;
						if (null == messages) {
							messages = new ArrayList<Message>();
						}
						messages.add(message);
					} while(c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
		}
		return messages;
	}

	public Message getFormMessage(long id) {
		Message message = null;
		Cursor c = null;
		String sql = "SELECT `_id`,`MID`,`TAG`,`LABEL`,`FIELDS`,`TIMESTAMP`,`VISITED` FROM `messages` WHERE `_id`=?";
		try {
			// The id is bound as text; no matching row leaves the result null.
			c = db.rawQuery(sql, new String[] {id + ""});
			if (c != null) {
				if (c.moveToFirst()) {
					message = new Message();
					message.dbid = c.getLong(0);
					message.id = c.getString(1);
					message.tag = c.getString(2);
					message.label = c.getString(3);
					message.fields = c.getString(4);
					message.timestamp = c.getLong(5);
					message.visited = 0 != c.getInt(6);
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
		}
		return message;
	}

	public int formMessagesCount() {
		int count = 0;
		Cursor c = null;
		String sql = "SELECT COUNT(*) FROM `messages`";
		try {
			c = db.rawQuery(sql, null);
			if (c != null) {
				if (c.moveToFirst()) {
					count = c.getInt(0);
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.out("DatabaseApi", "exception: " + e.toString() + ", sql: " + sql);
		}
		// 0 both for an empty table and for a failed query.
		return count;
	}
}
