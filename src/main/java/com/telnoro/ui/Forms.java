/*
 * Builds an Android form on screen from a message's JSON field list and, when a send button is
 * pressed, gathers the entered values for the activity. display clears the message container,
 * parses message.fields as a JSON array and passes each node (or each child of a "nested" node,
 * laid out in a horizontal row) to addFieldToView. addFieldToView creates widgets by type and
 * registers every button and input-bearing field as a FormField in one FormData shared by the
 * whole form. Option-based fields sort their options by key so list positions match widget
 * positions, and selections are kept in FormField.selectedIndex or FormMultiData. Images are
 * fetched on a worker thread, cached in app-private files named by an md5 of the URL, and swapped
 * in on the UI thread by updateImage. display does nothing until setActivity has supplied the
 * activity.
 */
package com.telnoro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnoro.Debug;
import com.telnoro.FileUtils;
import com.telnoro.TelnoRoActivity;
import com.telnoro.R;
import com.telnoro.Text;
import com.telnoro.Utils;
import com.telnoro.model.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forms  {

	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static Forms instance = null;	// singleton
	
	/**
	 * Used as the Context for every view, for private file I/O and as the receiver of label,
	 * button and form callbacks; null until setActivity is called.
	 */
	private TelnoRoActivity activity = null;
	
	/**
	 * One choice of a select, radio, checkbox or multiselect field: key is what gets submitted,
	 * text is what the user sees.
	 */
	public class FormFieldOption {
		
		public String key = null;
		public String text = null;
		
		public FormFieldOption(String k, String t) {
			key = k;
			text = t;
		}
		
	}
	
	/**
	 * Holds the multiselect dialog state in parallel arrays built from formField.options in list
	 * order, so index i in options and selections always refers to formField.options.get(i). The
	 * instance is stored as the button's tag, so choices persist when the dialog is reopened.
	 */
	public class FormMultiData {
		
		public CharSequence[] options = null;
	     public boolean[] selections = null;
	     public FormField formField = null;
		
	     public FormMultiData(FormField ff) {
	    	 formField = ff;
	    	 options = new CharSequence[ff.options.size()];
	    	 // Every entry starts unchecked; the dialog's click listener writes into this array,
	    	 // and it is read back at submit time.
	    	 selections = new boolean[options.length];
	    	 int i=0;
	    	 for (FormFieldOption option : ff.options) {
	    		 options[i] = option.text;
	    		 selections[i] = false;
	    		 i++;
	    	 }
	     }
	}
	
	/**
	 * Links a widget to its JSON definition. object is the EditText, Button, Spinner or
	 * RadioGroup, or an ArrayList<CheckBox> for checkbox fields; node is read again at submit time
	 * for name, type, action and match.
	 */
	public class FormField {
		public Object object;		// view or array of views
		public JSONObject node;		// json data for that field
		public ArrayList<FormFieldOption> options = new ArrayList<FormFieldOption>();
		/**
		 * Defaults to 0, which agrees with the spinner's initial first item and the radio group's
		 * check(0).
		 */
		public int selectedIndex;	// remember which item from 'options' is selected
		
		public FormField(Object o, JSONObject n) {
			object = o;
			node = n;
		}
		
		/**
		 * Replaces options with the entries of jsonOptions, skipping any with an empty key or
		 * text, then sorts them case-insensitively by key. Example: {"b":"Beta","A":"Alpha"}
		 * becomes [A/Alpha, b/Beta]. The sort gives a fixed order, since JSONObject key iteration
		 * order is not guaranteed, and every option-based widget relies on that order for its
		 * indexes.
		 */
		public void sortAndAttachOptions(JSONObject jsonOptions) {
			// parse option keys and text, sort, and move to options array
			options.clear();
			Iterator<String> keys = jsonOptions.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					// A value that cannot be read as a string is logged and that option skipped;
					// the other options are still collected.
					String text = jsonOptions.getString(key);
					if (key != null && key.length()>0 && text != null && text.length()>0) {
						FormFieldOption option = new FormFieldOption(key, text);
						options.add(option);
					}
				} catch (JSONException exception) {
					exception.printStackTrace();
				}
			}
			// Collections.sort is stable, so keys differing only by case keep their iteration
			// order relative to each other.
			Collections.sort(options, new Comparator<FormFieldOption>() { 
	                @Override
	                public int compare(FormFieldOption s1, FormFieldOption s2) {
	                    return s1.key.compareToIgnoreCase(s2.key);
	                }
	            });
		}
	}
	
	/**
	 * One instance per displayed form: the message being shown plus every registered FormField in
	 * the order the widgets were added. Send buttons carry it as their tag.
	 */
	public class FormData {
		public Message message;
		public ArrayList<FormField> fields = new ArrayList<FormField>();
		/**
		 * Matches by reference, so it returns the entry whose widget is exactly the given view, or
		 * null if that view was never registered.
		 */
		public FormField findFormFieldForObject(Object o) {
			for (FormField formField : fields) {
				if (formField.object == o) {
					return formField;
				}
			}
			return null;
		}
	}
	
	/**
	 * Submitted value for one named field: value for input, password, select and radio; array of
	 * keys for checkbox and multiselect; regexp copies an input's "match" pattern so the receiver
	 * can validate.
	 */
	public class FormActionField {
		public String value;
		public JSONArray array = null;
		public String regexp = null;
		public FormActionField() {
		}
		public FormActionField(String value) {
			this.value = value;
		}
		public FormActionField(JSONArray array) {
			this.array = array;
		}
	}
	
	// singleton
	private Forms() {
	}
	/**
	 * Synchronized so two threads calling it first at the same time still end up with a single
	 * instance.
	 */
	public static synchronized Forms getInstance() {
		if (instance == null) {
			instance = new Forms();
		}
		return instance;
	}
	
	public void setActivity(TelnoRoActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Appends a clickable row for the message to parent: read/unread icon, label, optional
	 * timestamp and an optional separator line. The row is only attached when the label is
	 * non-empty. A click passes the message, held in the row's tag, to formLabelClicked.
	 */
	public void displayLabel(final Message message, LinearLayout parent, boolean separator) {
		LinearLayout ll;
		ll = new LinearLayout(activity);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setTag(message);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				activity.formLabelClicked((Message) v.getTag());
			}
		});
		if (message.label != null && message.label.length()>0) {
			// layout for image and data
			LinearLayout lh = new LinearLayout(activity);
			lh.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			lh.setOrientation(LinearLayout.HORIZONTAL);
			lh.setPadding(0, 10, 0, 10);
			lh.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// add message icon
			ImageView iv = new ImageView(activity);
			iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// visited chooses both the icon and a lighter label colour, so read messages look
			// muted.
			iv.setImageResource(message.visited ? R.drawable.message_old : R.drawable.message_new);
			iv.setPadding(0, 0, 5, 0);
			lh.addView(iv);
			// layout for label
			LinearLayout lv = new LinearLayout(activity);
			lv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			lv.setOrientation(LinearLayout.VERTICAL);
			// add label
			TextView tv = new TextView(activity);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tv.setTextColor(message.visited ? 0xff507a98 : 0xff023d67);
			tv.setTextSize(24);
			tv.setTypeface(null, Typeface.BOLD);
			tv.setText(message.label);
			tv.setTag(message);
			tv.setGravity(Gravity.CENTER);
			tv.setAutoLinkMask(Linkify.ALL);
			Linkify.addLinks(tv, Linkify.ALL);
			tv.setLinksClickable(true);
			lv.addView(tv);
			// add date
			if (message.timestamp > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				sdf.setTimeZone(TimeZone.getDefault());
				TextView tvd = new TextView(activity);
				tvd.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				tvd.setTextColor(0xff558fd2);
				tvd.setTextSize(14);
				tvd.setTypeface(null, Typeface.BOLD);
				tvd.setText(sdf.format(new Date(message.timestamp)));
				lv.addView(tvd);				
			}
			lh.addView(lv);
			// add image+data
			ll.addView(lh);
			if (separator == true) {
				View view = new View(activity);
				// Height is 2 pixels; width fills the row.
				view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2));
				view.setBackgroundColor(0xffd5e7f2);
				ll.addView(view);
			}
			parent.addView(ll);
		}
	}
	
	/**
	 * Replaces the contents of the message_container view with the form for message. Each call
	 * creates a fresh FormData, so state from a previously shown form is discarded. If fields is
	 * null the container is left empty.
	 */
	public void display(final Message message) {
		if (activity != null) {			
			LinearLayout parent = (LinearLayout) activity.findViewById(R.id.message_container);
			if (parent != null) {
				parent.removeAllViews();
				// add boilerplate
				LinearLayout ll = new LinearLayout(activity);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				ll.setGravity(Gravity.CENTER);
				ll.setOrientation(LinearLayout.VERTICAL);
				// get fields
				String fields = message.fields;
				// The column ll is only attached after the loop finishes, so a JSON error in any
				// top-level node leaves the container empty rather than half-filled.
				try {
					if (fields != null) {
						JSONArray json = new JSONArray(message.fields);
						if (json != null) {
							// add label if relevant
							String label = message.label;
							if (label != null && label.length()>0) {
								TextView tv = new TextView(activity);
								tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
								tv.setTextColor(0xff000066);
								tv.setTextSize(20);
								tv.setTypeface(null, Typeface.BOLD);
								tv.setText(label);
								tv.setPadding(3, 3, 3, 3);
								tv.setGravity(Gravity.CENTER);
								tv.setAutoLinkMask(Linkify.ALL);
								Linkify.addLinks(tv, Linkify.ALL);
								tv.setLinksClickable(true);
								ll.addView(tv);
							}
							// parse json and add fields
							final FormData formData = new FormData();
							formData.message = message;
							for (int i=0; i<json.length(); i++) {
								JSONObject node = json.getJSONObject(i);
								// A node without "type" throws here and aborts the whole form via
								// the outer catch.
								String type = node.getString("type");
								// handle nested fields first
								if (type.equals("nested")) {
									try {
										JSONArray jsonNested = node.getJSONArray("fields");
										if (jsonNested != null) {
											LinearLayout llNested = new LinearLayout(activity);
											llNested.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
											llNested.setGravity(Gravity.CENTER);
											llNested.setOrientation(LinearLayout.HORIZONTAL);
											// add nested fields
											for (int ii=0; ii<jsonNested.length(); ii++) {
												node = jsonNested.getJSONObject(ii);
												type = node.getString("type");
												addFieldToView(llNested, type, formData, node, message);
											}
											ll.addView(llNested);
										}
									} catch(JSONException jsonException) {
										Debug.out("Form", "error parsing form (nested)");
									}
								} else {
									addFieldToView(ll, type, formData, node, message);
								}
							}
							parent.addView(ll);
						}
					}
				} catch(JSONException jsonException) {
					Debug.out("Form", "error parsing form (fields)");
				}
			}
		}
	}
	
	/**
	 * Creates the widgets for one node according to its case-insensitive type; unknown types add
	 * nothing. A missing required key makes getString throw, and the catch at the end drops just
	 * this field. Anything needed at submit time is registered in formData.
	 */
	private void addFieldToView(ViewGroup viewGroup, String type, final FormData formData, JSONObject node, final Message message) {
		if (type != null) {
			try {
				if (type.equalsIgnoreCase("text")) {
					String label = node.getString("label");
					if (label != null && label.length()>0) {
						TextView tv = new TextView(activity);
						tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						tv.setTextColor(0xff000066);
						tv.setTextSize(18);
						tv.setText(label);
						tv.setAutoLinkMask(Linkify.ALL);
						Linkify.addLinks(tv, Linkify.ALL);
						tv.setLinksClickable(true);
						viewGroup.addView(tv);
					}
				} else if (type.equalsIgnoreCase("input") || type.equalsIgnoreCase("password")) {
					// input or password field
					String label = node.getString("label");
					String name = node.getString("name");
					// Both label and name must be non-empty; the label becomes the hint, the name
					// becomes the submitted key.
					if (label != null && label.length()>0 && name != null && name.length()>0) {
						final EditText et = new EditText(activity);
						et.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						et.setSingleLine();
						et.setHint(label);
						et.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						// input test cases
						String errmsg = node.optString("errmsg");
						String match = node.optString("match");
						// optString returns an empty string for absent keys, so validation is
						// wired only when both errmsg and match are present and non-empty.
						if (errmsg != null && errmsg.length()>0 && match != null && match.length()>0) {
							et.setTag(node);
							// Validates when focus leaves the field, reading the pattern from the
							// node stored in the tag. matches() requires the whole text to fit:
							// with match "[0-9]{4}", "123" shows errmsg while "1234" clears the
							// error.
							et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			                    @Override
			                    public void onFocusChange(View v, boolean hasFocus) {
			                    	JSONObject node = (JSONObject) v.getTag();
	                            	try {
			                    		if (node != null && hasFocus == false) {
			                    			// after testing that view has lost focus, check value
			                    			String errmsg = node.getString("errmsg");
			                    			String regexp = node.getString("match");
			                    			String value = ((EditText) v).getText().toString();
			                    			if (regexp != null && regexp.length()>0) {
			                    				Pattern p = Pattern.compile(regexp);
			                    				Matcher m = p.matcher((value != null) ? value : "");
			                    				if (m.matches()) {
			                    					Debug.out("match", "value matches regexp: " + regexp);
			                    					((EditText) v).setError(null);
			                    				} else {
			                    					Debug.out("match", "value DOES NOT match regexp: " + regexp);
			                    					Debug.out("match", "setting error message to: " + errmsg);
			                    					((EditText) v).setError(errmsg);
			                    				}
			                    			}
			                    		}
			                    	} catch (JSONException jsonException) {
			                    		// do not care
			                    	}
			                    }
			                });		
						}
						if (type.equalsIgnoreCase("password")) {
							et.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
						viewGroup.addView(et);
						// Registered so performActionWithData can read the typed text under the
						// field's name.
						formData.fields.add(new FormField(et, node));
					}
				} else if (type.equalsIgnoreCase("send_button") || type.equalsIgnoreCase("later_button") || type.equalsIgnoreCase("delete_button")) {
					// various buttons
					boolean send = type.equalsIgnoreCase("send_button");
					boolean later = type.equalsIgnoreCase("later_button");
					boolean delete = type.equalsIgnoreCase("delete_button");
					String label = node.getString("label");
					String action = null;
					if (send) {
						action = node.getString("action");
					}
					// The label is always required; a send button additionally needs a non-empty
					// action (getString throws if it is absent), while for later and delete action
					// stays null so the second half holds.
					if (label != null && label.length()>0 && ((send && action != null && action.length()>0) || (!send && action == null))) {
						Button btn = new Button(activity);
						btn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						btn.setText(label); 
						// Send buttons carry the FormData so the whole form can be gathered; later
						// and delete only need the message.
						btn.setTag(send ? formData : message);
						if (delete) {
							// Multiplying by white keeps the original colours and adding 0xff0000
							// raises red to full, tinting the delete button red.
							btn.getBackground().setColorFilter(new LightingColorFilter(0xffffffff, 0xffff0000));
						}
						viewGroup.addView(btn);
						// Every button is registered, including later and delete; this lets
						// performActionWithData look up the send button's own node for its action,
						// and the collection loop skips button types because no branch matches
						// them.
						formData.fields.add(new FormField(btn, node));
						if (send == true) {
							btn.setOnClickListener(new View.OnClickListener() {
								@Override 
								public void onClick(View v) {
									// Click handlers already run on the UI thread, where
									// runOnUiThread runs the action immediately.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											performActionWithData((FormData) v.getTag(), v);
										}
									});
								}
							});
						} else if (later == true) {
							btn.setOnClickListener(new View.OnClickListener() {
								@Override 
								public void onClick(View v) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											activity.formLaterPressed((Message) v.getTag());
										}
									});
								}
							});
						} else if (delete == true) {
							btn.setOnClickListener(new View.OnClickListener() {
								@Override 
								public void onClick(View v) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											activity.formDeletePressed((Message) v.getTag());
										}
									});
								}
							});
						}
					}
				}  else if (type.equalsIgnoreCase("select")) {
					// drop-down selection
					String label = node.getString("label");
					// Read only so a select without a name throws and is dropped here instead of
					// failing later at submit.
					node.getString("name");
					JSONObject options = node.getJSONObject("options");
					// An empty options object adds nothing, not even the label.
					if (options != null && options.length()>0) {
						if (label != null && label.length()>0) {
							TextView tv = new TextView(activity);
							tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							tv.setTextColor(0xff000066);
							tv.setTextSize(18);
							tv.setText(label);
							tv.setAutoLinkMask(Linkify.ALL);
							Linkify.addLinks(tv, Linkify.ALL);
							tv.setLinksClickable(true);
							viewGroup.addView(tv);
						}
						// add spinner
						Spinner spinner = new Spinner(activity);
						spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						spinner.setPrompt(label);
						FormField formField = new FormField(spinner, node);
						formField.sortAndAttachOptions(options);
                        // The tag lets the shared listener find the FormField whose selectedIndex
                        // it updates.
                        spinner.setTag(formField);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		                    @Override
		                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		                    	FormField ff = (FormField) parent.getTag();
		                    	// pos is the adapter position, which equals the index into the
		                    	// sorted options list.
		                    	ff.selectedIndex = pos;
		                    }
		                    @Override
		                    public void onNothingSelected(AdapterView<?> parent) {
		                    }
		                });
						// fill spinner
						String[] items = new String[formField.options.size()];
						int i=0;
						for (FormFieldOption option : formField.options) {
							items[i++] = option.text;
						}
						ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
						spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(spinnerArrayAdapter);
						// add spinner
						viewGroup.addView(spinner);
						formData.fields.add(formField);
					}
				}  else if (type.equalsIgnoreCase("radio")) {
					// radio buttons
					String label = node.getString("label");
					// Read only so a radio field without a name is dropped here.
					node.getString("name");
					JSONObject options = node.getJSONObject("options");
					if (options != null && options.length()>0) {
						if (label != null && label.length()>0) {
							TextView tv = new TextView(activity);
							tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							tv.setTextColor(0xff000066);
							tv.setTextSize(18);
							tv.setText(label);
							tv.setAutoLinkMask(Linkify.ALL);
							Linkify.addLinks(tv, Linkify.ALL);
							tv.setLinksClickable(true);
							viewGroup.addView(tv);
						}
						// add radio group
						RadioGroup radioGroup = new RadioGroup(activity);
						radioGroup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						radioGroup.setOrientation(LinearLayout.VERTICAL);
						FormField formField = new FormField(radioGroup, node);
						formField.sortAndAttachOptions(options);
						radioGroup.setTag(formField);
						// fill radio group
						int i=0;
						for (FormFieldOption option : formField.options) {
							String text = option.text;
							RadioButton radioButton = new RadioButton(activity);
							radioButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							radioButton.setTextColor(0xff000066);
							radioButton.setText(text);
							radioButton.setHint(text);
							radioButton.setTag(formField);
							// Button ids run 0, 1, 2, … in option order, so
							// getCheckedRadioButtonId returns the option index. Example: sorted
							// keys "a","b","c" get ids 0,1,2, and tapping "c" sets selectedIndex
							// to 2.
							radioButton.setId(i++);
							radioButton.setOnClickListener(new View.OnClickListener() {
								@Override 
								public void onClick(View v) {
									FormField ff = (FormField) v.getTag();
									RadioGroup rg = (RadioGroup) ff.object;
									ff.selectedIndex = rg.getCheckedRadioButtonId();
								}
							});
							radioGroup.addView(radioButton);
						}
						// Preselects the first option, in agreement with the default selectedIndex
						// of 0.
						radioGroup.check(0);
						// add radio group
						viewGroup.addView(radioGroup);
						formData.fields.add(formField);
					}
				}  else if (type.equalsIgnoreCase("checkbox")) {
					// check boxes
					String label = node.getString("label");
					// Read only so a checkbox field without a name is dropped here.
					node.getString("name");
					JSONObject options = node.getJSONObject("options");
					if (options != null && options.length()>0) {
						if (label != null && label.length()>0) {
							TextView tv = new TextView(activity);
							tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							tv.setTextColor(0xff000066);
							tv.setTextSize(18);
							tv.setText(label);
							tv.setAutoLinkMask(Linkify.ALL);
							Linkify.addLinks(tv, Linkify.ALL);
							tv.setLinksClickable(true);
							viewGroup.addView(tv);
						}
						// sort options
						ArrayList<CheckBox> list = new ArrayList<CheckBox>();
						// The list is filled below after sorting; the FormField keeps a reference
						// to the same list.
						FormField formField = new FormField(list, node);
						formField.sortAndAttachOptions(options);
						// fill list
						for (FormFieldOption option : formField.options) {
							CheckBox checkbox = new CheckBox(activity);
							checkbox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							checkbox.setTextColor(0xff000066);
							checkbox.setText(option.text);
							// The option key is kept in the tag and read back for checked boxes at
							// submit.
							checkbox.setTag(option.key);
							viewGroup.addView(checkbox);
							list.add(checkbox);
						}
						formData.fields.add(formField);
					}
				}  else if (type.equalsIgnoreCase("multiselect")) {
					// multiple selection via dialog
					String label = node.getString("label");
					// Read only so a multiselect without a name is dropped here.
					node.getString("name");
					JSONObject options = node.getJSONObject("options");
					if (options != null && options.length()>0) {
						if (label != null && label.length()>0) {
							TextView tv = new TextView(activity);
							tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							tv.setTextColor(0xff000066);
							tv.setTextSize(18);
							tv.setText(label);
							tv.setAutoLinkMask(Linkify.ALL);
							Linkify.addLinks(tv, Linkify.ALL);
							tv.setLinksClickable(true);
							viewGroup.addView(tv);
						}
						// add button opening the selection dialog
						Button btn = new Button(activity);
						btn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						btn.setText(Text.getText(Text.MULTISELECT_INPUT));
						// The FormMultiData tag is set further down before the button is added, so
						// it is present by the time a click can happen.
						btn.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                        // handle chosen selections
		                    	if (activity != null) {
		                        	final FormMultiData multiData = (FormMultiData) v.getTag();
		                			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		                	        alert.setTitle(Text.getText(Text.MULTISELECT_INPUT_TITLE));
		                	        // Passing selections as the checked array shows earlier
		                	        // choices when the dialog reopens.
		                	        alert.setMultiChoiceItems(multiData.options, multiData.selections, new DialogInterface.OnMultiChoiceClickListener() {
		                	            @Override
		                	            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		                	            	multiData.selections[which] = isChecked;
		                	            }
		                	        });
		                	        // OK only dismisses; each choice was already stored by the
		                	        // multi-choice listener.
		                	        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {			                	            
		                	            @Override
		                	            public void onClick(DialogInterface dialog, int whichButton) {
		                	            }
		                	        });
		                	        alert.create();
		                	        alert.show();
		                    	}
		                    }
		                }); 
						FormField formField = new FormField(btn, node);
						formField.sortAndAttachOptions(options);
						// Built after sorting so its arrays line up with formField.options.
						btn.setTag(new FormMultiData(formField));
						viewGroup.addView(btn);
						formData.fields.add(formField);
					}
				} else if (type.equalsIgnoreCase("img")) { 
					// image handling
					final String src = node.getString("src");
					final String alt = node.getString("alt");
					final TextView tv = new TextView(activity);
					tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					tv.setTextColor(0xff000066);
					tv.setTextSize(14);
					tv.setText(alt);
					tv.setPadding(5, 5, 5, 5);
					tv.setAutoLinkMask(Linkify.ALL);
					Linkify.addLinks(tv, Linkify.ALL);
					tv.setLinksClickable(true);
					viewGroup.addView(tv);
					final ImageView iv = new ImageView(activity);
					iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					iv.setPadding(5, 5, 5, 5);
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					iv.setAdjustViewBounds(true);
					// Stays hidden, taking no space, until updateImage shows it.
					iv.setVisibility(View.GONE);
					viewGroup.addView(iv);
					// File and network I/O run on a worker thread so the UI thread is not blocked;
					// the views are only touched later through updateImage.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							if (src != null && src.length() > 0) {
								// The md5 of the URL names the cache file, so each later display
								// of the same src reads the local copy instead of downloading. The
								// ".jpg" suffix is only part of the name; BitmapFactory decodes by
								// content.
								String md5 = Utils.md5(src);
								if (md5 != null && md5.length() > 0) {
									Bitmap bitmap = null;
									String path = "img_" + md5 + ".jpg";
									if (activity != null) {
										try {
											// A missing cache file raises FileNotFoundException,
											// an IOException, which is ignored so the code falls
											// through to downloading.
											InputStream input = activity.openFileInput(path);
											if (input != null) {
												Debug.out("Forms", "loading from file " + path);
												bitmap = BitmapFactory.decodeStream(input);
												input.close();
											}
										} catch (IOException exception) {
										}
									}
									if (bitmap == null) {
										Debug.out("Forms", "downloading image from " + src);
										InputStream in = null;
										FileOutputStream out = null;
										try {
											FileUtils.delete(path);
											URL url = new URL(src);
											URLConnection connection = url.openConnection();
											connection.connect();
											in = connection.getInputStream();
											// Replaces any existing file of this name.
											out = activity.openFileOutput(path, Context.MODE_PRIVATE);
											if (in != null && out != null) {
												Debug.out("Forms", "connected to " + src);
												// Copies in 256-byte chunks until read returns -1; a
												// zero-length read writes nothing and the loop
												// continues.
												byte[] buffer = new byte[256];
												int bytes = 0;
												int total = 0;
												while (true) {
													bytes = in.read(buffer);
													if (bytes < 0) {
														break;
													} else if (bytes > 0) {
														out.write(buffer, 0, bytes);
														total += bytes;
													}
												}
												Debug.out("Forms", "downloaded bytes: " + total);
											}
											// Both streams are closed before the file is reopened,
											// so all written bytes are on disk when it is decoded.
											if (in != null) {
												in.close();
											}
											if (out != null) {
												out.close();
											}
											// now load from disk
											InputStream input = activity.openFileInput(path);
											if (input != null) {
												Debug.out("Forms", "loading from file " + path);
												bitmap = BitmapFactory.decodeStream(input);
												input.close();
												// An undecodable file is removed so the next display
												// of this src tries the download again instead of
												// reusing it.
												if (bitmap == null) {
													// delete file because we could not decode
													FileUtils.delete(path);
												}
											}
										} catch (MalformedURLException exception) {
										} catch (IOException exception) {
											Debug.out("Forms", exception.toString());
										} finally {
											// A failed download still releases both streams
											try { if (in != null) in.close(); } catch (IOException e) {}
											try { if (out != null) out.close(); } catch (IOException e) {}
										}
									}
									// On any failure the bitmap stays null and the alt text
									// remains visible.
									if (bitmap != null) {									
										updateImage(tv, iv, bitmap);
									}
								}
							}
						}
					});
					thread.start();
				 }
			} catch(JSONException jsonException) {
				Debug.out("Form", "error parsing form");
			}
		}
	}

	/**
	 * Swaps the alt text for the image. It is called from the worker thread, so the view changes
	 * are posted to the UI thread; nothing happens once activity is null.
	 */
	private void updateImage(final TextView textView, final ImageView imageView, final Bitmap bitmap) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textView.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
	
	/**
	 * Called with the pressed send button as v. Its FormField supplies the action, and every
	 * registered field is read into a map keyed by its "name". A later field with the same name
	 * overwrites an earlier one. Any JSONException, such as a missing name, abandons the whole
	 * submission without calling formAction.
	 */
	private void performActionWithData(FormData formData, View v) {
		FormField formField = formData.findFormFieldForObject(v);
		try {
			if (formField != null) {
				String action = formField.node.getString("action");
				if (action != null && action.length() > 0){
					HashMap<String,FormActionField> fieldsData = new HashMap<String,FormActionField>();
					for (FormField ff : formData.fields) {
						String type = ff.node.getString("type");
						// get value according to type
						if (type.equalsIgnoreCase("input") || type.equalsIgnoreCase("password")) {
							// handle EditText fields
							EditText et = (EditText) ff.object;
							String value = et.getText().toString();
							String name = ff.node.getString("name");
							if (name != null && name.length() > 0) {
								FormActionField faf = new FormActionField(value);
								try {
									// match is optional; when it is absent the exception is
									// ignored and regexp stays null.
									faf.regexp = ff.node.getString("match");
								} catch (JSONException exception) {
									// do not care
								}
								// The text is stored even when empty or not matching; only the
								// pattern is passed on for checking.
								fieldsData.put(name, faf);
							}
						} else if (type.equalsIgnoreCase("select") || type.equalsIgnoreCase("radio")) {
							// handle Spinner and RadioGroup fields
							String name = ff.node.getString("name");
							JSONObject options = ff.node.getJSONObject("options");
							if (options != null && options.length()>0) {
								// Walks to the selectedIndex-th sorted option; for [A, b] with
								// selectedIndex 1 the value is "b". An index past the end leaves
								// value null and the field is left out.
								int counter = 0;
								String value = null;
								for (FormFieldOption option : ff.options) {
									if (counter == ff.selectedIndex) {
										value = option.key;
										break;
									}
									counter++;
								}
								if (value != null) {
									fieldsData.put(name, new FormActionField(value));
								}
							}
						} else if (type.equalsIgnoreCase("checkbox")) {
							// handle CheckBox fields
							String name = ff.node.getString("name");
							JSONArray array = new JSONArray();
							// The checkbox branch of addFieldToView stores an ArrayList<CheckBox>
							// as the object of every checkbox field.
							for (CheckBox checkbox : (ArrayList<CheckBox>) ff.object) {
								if (checkbox.isChecked()) {
									String key = (String) checkbox.getTag();
									if (key != null && key.length()>0) {
										array.put(key);
									}
								}
							}
							// Always put, with an empty array when nothing is checked.
							fieldsData.put(name, new FormActionField(array));
						} else if (type.equalsIgnoreCase("multiselect")) {
							// handle multiselect fields
							String name = ff.node.getString("name");
							JSONArray array = new JSONArray();
							Button btn = (Button) ff.object;
							FormMultiData multiData = (FormMultiData) btn.getTag();
							for (int i=0; i<multiData.selections.length; i++) {
								if (multiData.selections[i] == true) {
									// Index i is valid for formField.options because FormMultiData
									// built its arrays from that list in order.
									String key = multiData.formField.options.get(i).key;
									if (key != null && key.length()>0) {
										array.put(key);
									}
								}
							}
							// Always put, with an empty array when no entry was selected.
							fieldsData.put(name, new FormActionField(array));
						}
					}
					// perform action and send data
					activity.formAction(formData.message, action, fieldsData);
				}
			}
		} catch (JSONException jsonException) {
			// do not care
		}
	}
}
