/*
 * Wraps the javax.microedition.pim API to read and change device contacts and calendar events by
 * UID, reporting failure mostly through -1, null or false. An operation opens a contact or event
 * list and finds an item by building a template item that holds only the UID and asking the list
 * for matching items. It then reads or writes fields and closes any list it opened itself, while
 * several read methods also accept an already open list from the caller and leave that list open.
 * The write and delete methods always open their own READ_WRITE list. Numeric column ids select
 * fields: 17-23 for contacts through getFieldIds, and 26 and 27 for the event summary and start.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class PimAccessor {

	/**
	 * Lazily created single instance; the class keeps no other fields, so lists are either opened
	 * per call or passed in by the caller.
	 */
	private static PimAccessor instance	= null;
	
	private PimAccessor() {
	}
	
	public static PimAccessor getInstance() {
		if (instance == null) {
			instance	= new PimAccessor();
		}
		return instance;
	}
	
	/**
	 * Fills names and uids in parallel, one entry per contact, and returns their common size, or
	 * -1 when the sizes differ or the PIM call fails. Both vectors are cleared first; a null
	 * argument is replaced by a local Vector, so the caller then gets only the count.
	 */
	public final int loadContactNames(Vector names, Vector uids) {
		int results_size;
		PIM pim;
		ContactList list = null;
		
		results_size = -1;
		
		if (names == null) {
			names = new Vector();
		}
		
		if (uids == null) {
			uids = new Vector();
		}
		
		names.removeAllElements();
		uids.removeAllElements();
		
		try {
			pim		= PIM.getInstance();
			list	= (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			Enumeration contacts = list.items();
			Contact contact;
			while (contacts.hasMoreElements()) {
				contact = (Contact)contacts.nextElement();
				// Prefers the formatted name; otherwise it joins the given and family names, e.g.
				// given A and family B give "A B", only family B gives " B", and neither gives "".
				// A contact gets no name entry when neither field is supported, which makes the
				// two sizes differ.
				if (list.isSupportedField(Contact.FORMATTED_NAME) && contact.countValues(Contact.FORMATTED_NAME) > 0)
					names.addElement(contact.getString(Contact.FORMATTED_NAME,0));
				else if (list.isSupportedField(Contact.NAME)) {
					// A contact without a NAME value gets an empty five-slot array, so both
					// lookups below see null.
					String [] raw_name = contact.countValues(Contact.NAME) > 0 ? contact.getStringArray(Contact.NAME, 0) : new String[5];
					String name = "";
					if (raw_name[Contact.NAME_GIVEN] != null)
						name = name + raw_name[Contact.NAME_GIVEN];
					if (raw_name[Contact.NAME_FAMILY] != null)
						name = name + " " + raw_name[Contact.NAME_FAMILY];
					names.addElement(name);
				}
				// UIDs are only collected when the list supports them; otherwise uids stays
				// shorter than names and the method returns -1, unless there were no contacts, in
				// which case it returns 0.
				if (list.isSupportedField(Contact.UID))
					uids.addElement(contact.getString(Contact.UID,0));
			}
			if (uids.size() == names.size()) {
				results_size = names.size();
			}
			list.close();
		} catch (SecurityException se) {
			results_size = -1;
		} catch (Exception e) {
			results_size = -1;
			closeContactList(list);
		}
		return results_size;			
	}
	
	/**
	 * Collects the phone numbers of the contact with the given UID as parallel label and number
	 * rows and returns the row count, or -1 when no contact matches, UID is unsupported or the PIM
	 * call fails.
	 */
	public final int loadContactAttributes(String uid, Vector labels, Vector numbers) {
		int results_size;
		PIM pim;
		ContactList list;
		PIMList pimlist = null;
		PIMItem pimitem = null;
		results_size = -1;
		
		if (labels == null) {
			labels = new Vector();
		}
		
		if (numbers == null) {
			numbers = new Vector();
		}
		
		labels.removeAllElements();
		numbers.removeAllElements();
		
		try {
			pim		= PIM.getInstance();
			list	= (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			pimlist = list;
			// Template contact: items(template) returns the list items whose fields match the
			// values set on it, here only the UID.
			pimitem = list.createContact();
			if (pimlist.isSupportedField(Contact.UID))
				pimitem.addString(Contact.UID, 0, uid);
			Enumeration contacts = pimlist.items(pimitem);
			// Returns early unless a match exists and the UID field could be set on the template;
			// the list is closed first.
			if (!contacts.hasMoreElements() || !pimlist.isSupportedField(Contact.UID)) {
				pimlist.close();
				return -1;
			}

			pimitem = (Contact)contacts.nextElement();
			if (pimlist.isSupportedField(Contact.TEL)) {
				int count = pimitem.countValues(Contact.TEL);
				int attributes[] = pimitem.getPIMList().getSupportedAttributes(Contact.TEL);
				// Emits one row per supported attribute bit set on each number, labelled with the
				// list's label for that attribute: a number flagged both mobile and work gives two
				// rows with the same number, and a number with no supported attribute gives none.
				for (int y = 0; y < count; y++) {
					int attrs = pimitem.getAttributes(Contact.TEL, y);
						for (int z = 0; z < attributes.length; z++) {
							if ((attrs & attributes[z]) != 0) {
								labels.addElement(pimitem.getPIMList().getAttributeLabel(attributes[z]));
								numbers.addElement(pimitem.getString(Contact.TEL, y));
							}
						}
				}
			}
			// Rows are always added in pairs, so the sizes match and this yields the row count.
			if (labels.size() == numbers.size()) {
				results_size = labels.size();
			}
			pimlist.close();
		} catch (SecurityException se) {
			results_size = -1;
		} catch (Exception e) {
			results_size = -1;
		}
		return results_size;			
	}
	
	// Maps a contact column id to { PIM field, attribute or name array index }.
	private static int[] getFieldIds(int column) {
		
		// Columns outside 17-23 leave both entries at -1. For TEL the second entry is an attribute
		// mask where 0 means no preference, for NICKNAME it is 0, and for NAME it is the slot in
		// the name string array.
		int field_id		= -1;
		int field_subfield	= -1;
		
		if (column == 17) {
			field_id		= Contact.NAME;
			field_subfield	= Contact.NAME_GIVEN;
		} else if (column == 18) {
			field_id		= Contact.NAME;
			field_subfield	= Contact.NAME_FAMILY;
		} else if (column == 19) {
			field_id		= Contact.NICKNAME;
			field_subfield	= 0;
		} else if (column == 20) {
			field_id		= Contact.TEL;
			field_subfield	= 0;
		} else if (column == 21) {
			field_id		= Contact.TEL;
			field_subfield	= Contact.ATTR_MOBILE;
		} else if (column == 22) {
			field_id		= Contact.TEL;
			field_subfield	= Contact.ATTR_WORK;
		} else if (column == 23) {
			field_id		= Contact.TEL;
			field_subfield	= Contact.ATTR_HOME;
		}
		
		int [] field 	= new int[2];
		field[0] 		= field_id;
		field[1] 		= field_subfield;
		
		return field;
	}
	
	/**
	 * Opens the contact list in the given PIM mode (PIM.READ_ONLY or PIM.READ_WRITE); any failure,
	 * including a SecurityException, yields null, so callers must check the result before using
	 * it.
	 */
	public final Object openContactList(int read_write_mode) {
		PIM pim;
		PIMList list 		= null;
		Object contact_list = null;
		
		try {
			pim 			= PIM.getInstance();
			contact_list	= (ContactList) pim.openPIMList(PIM.CONTACT_LIST, read_write_mode);
		} catch (SecurityException se) {
		} catch (Exception e) {
		} finally {
			if (contact_list == null && list != null) {
				try {
					list.close();
				} catch (PIMException e) {
				}
			}
		}
		return contact_list;
	}
	
	/**
	 * Accepts any object: null or anything that is not a ContactList is ignored, and a
	 * PIMException on close is swallowed.
	 */
	public final void closeContactList(Object contact_list) {
		if (contact_list instanceof ContactList) {
			try {
				((ContactList) contact_list).close();
			} catch (PIMException e) {
			}
		}
	}
	
	/**
	 * Returns the first contact whose UID matches, or null when the list is null, the uid is null,
	 * empty or a single space, or the list does not support UID. If the search throws, the passed
	 * list is closed before null is returned, so a caller's list can end up closed on that path.
	 */
	public final Object findContact(String uid, Object contact_list) {
		Object contact 		= null;
		
		if ((contact_list != null) && (uid != null) && (!uid.equals("")) && (!uid.equals(" "))) {
			
			try {
				PIMItem contact_item = ((ContactList) contact_list).createContact();
				if (((ContactList) contact_list).isSupportedField(Contact.UID)) {
					contact_item.addString(Contact.UID, 0, uid);
					Enumeration matches = ((ContactList) contact_list).items(contact_item);
					if (matches.hasMoreElements()) {
						contact = (Contact) matches.nextElement();
					}
				}
			} catch (SecurityException se) {
				try {
					((ContactList) contact_list).close();
				} catch (PIMException e) {
				}
				return null;
			} catch (Exception e) {
				try {
					((ContactList) contact_list).close();
				} catch (PIMException e1) {
				}
				return null;
			}
		}
		return contact;
	}
	
	/**
	 * Returns every contact UID, or null when the list cannot be opened, UID is unsupported, an
	 * error occurs or there are no contacts, so callers never receive an empty Vector. A list
	 * opened here is closed in finally; a passed list stays open.
	 */
	public final Vector listContactUids(Object contact_list) {
		
		PIMList list;
		if (contact_list == null) {
			list 			= (ContactList) openContactList(PIM.READ_ONLY);
			if (list == null)	return null;
		} else {
			list 			= (ContactList) contact_list;
		}
		
		Vector uids 	= new Vector();
		
		try {
			Enumeration contacts = list.items();
			Contact contact;
			if (!list.isSupportedField(Contact.UID)) return null;
			while (contacts.hasMoreElements()) {
				contact = (Contact)contacts.nextElement();
				// getString(UID, 0) throws for a contact without a UID value, and the whole call
				// then returns null.
				uids.addElement(contact.getString(Contact.UID,0));
			}
		} catch (SecurityException se) {
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (contact_list == null && list != null) {
				try {
					list.close();
				} catch (PIMException e) {
				}
			}
		}
		
		if (uids.size() > 0) {
			return uids;
		} else {
			return null;
		}
	}
	
	/**
	 * Reads one column of the contact with the given UID as text, or returns null when nothing
	 * matches or an error occurs. A list opened here is closed before returning; a passed list is
	 * not closed by this method itself.
	 */
	public final String getContactField(String uid, int column, Object contact_list) {
		
		PIMList list;
		if (contact_list == null) {
			list 			= (ContactList) openContactList(PIM.READ_ONLY);
			if (list == null)	return null;
		} else {
			list 			= (ContactList) contact_list;
		}
		
		String value;
		PIMItem contact		= (Contact) findContact(uid, list);
		value 				= null;
		
		if ((list != null) && (contact != null)) {
			
			int [] field 	= getFieldIds(column);
			int field_id	= field[0];
			int subfield_id	= field[1];
			
			try {
				if (list.isSupportedField(field_id)) {
					
					if (field_id == Contact.NAME) {
						// getStringArray throws when the contact has no NAME value, and the catch
						// below turns that into null.
						String [] names		= contact.getStringArray(Contact.NAME, 0);
				        if (names[subfield_id] != null) {
				            value = names[subfield_id];
				        }
				    } else if (field_id ==  Contact.NICKNAME) {
				        value = contact.getString(Contact.NICKNAME, subfield_id);
				    } else if (field_id == Contact.TEL) {
				    	
				    	int phoneCount = contact.countValues(Contact.TEL);

				    	if (subfield_id == 0) { // Any phone number: prefer home, then mobile, then work.
				    		
				    		boolean found 	= false;
				    		int j = 0;
				    		
					    	// Up to three passes, one per preference. Each pass scans every number
					    	// and keeps the last match, so with two home numbers the second one is
					    	// returned and mobile is never tried.
					    	while ( (j < 3) && (found == false) ) {
					    		for (int i=0; i < phoneCount; i++) {
								    int attributes = contact.getAttributes(Contact.TEL, i);
				
								    if ( (((attributes & Contact.ATTR_HOME) != 0) && (j == 0))  
								    		|| (((attributes & Contact.ATTR_MOBILE) != 0) && (j == 1))
								    		|| (((attributes & Contact.ATTR_WORK) != 0) && (j == 2))  ) {
								        value 			= contact.getString(Contact.TEL, i);
								        found	= true;
								    }
						    	}
					    		j++;
				    		}
				    	} else { // Phone number with the requested attribute.
						    // Keeps the last number carrying the requested bit; with mobile
						    // numbers at index 0 and 2, index 2 is returned.
						    for (int k=0; k < phoneCount; k++) {
							    int attributes = contact.getAttributes(Contact.TEL, k);
			
							    if ((attributes & subfield_id) != 0) {
							        value = contact.getString(Contact.TEL, k);
							    }
					    	}
				    	}
				    }
				}
			} catch (SecurityException se) {
				return null;
			} catch (Exception e) {
				return null;
			} finally {
				if (contact_list == null && list != null) {
					try {
						list.close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
			if (contact_list == null) closeContactList(list);
			return null;
		}
		
		return value;
	}
	
	/**
	 * Writes one column of the contact with the given UID in its own READ_WRITE list and commits;
	 * it returns true only after a successful commit. The list is closed on every path, through
	 * finally or closeContactList.
	 */
	public final boolean setContactField(String uid, int column, String field_value) {
		
		ContactList list 	= (ContactList) openContactList(PIM.READ_WRITE);
		Contact contact		= (Contact) findContact(uid, list);
		
		if ((list != null) && (contact != null)) {
			
			int [] field 	= getFieldIds(column);
			int field_id	= field[0];
			int subfield_id	= field[1];
			
			try {
				if (list.isSupportedField(field_id)) {
		
					if (field_id == Contact.NAME) {
						
					    // Builds a fresh name array holding the requested slot and copies across
					    // the other one of given and family, so every remaining name slot ends up
					    // null. Example: setting column 17 to A on a contact whose family name is
					    // B stores given A and family B.
					    String[] names 			= new String[5];	
					    names[subfield_id] 		= field_value;
					    
					    String[] current_names 	= contact.countValues(Contact.NAME) > 0 ? contact.getStringArray(Contact.NAME, 0) : new String[5];

					    if (subfield_id == Contact.NAME_GIVEN && current_names[Contact.NAME_FAMILY] != null) {
					        names[Contact.NAME_FAMILY] = current_names[Contact.NAME_FAMILY];
					    } else if (subfield_id == Contact.NAME_FAMILY && current_names[Contact.NAME_GIVEN] != null) {
					        names[Contact.NAME_GIVEN] = current_names[Contact.NAME_GIVEN];
					    }
					    // A contact with no NAME value needs addStringArray; setStringArray
					    // replaces the existing value at index 0.
					    if (contact.countValues(Contact.NAME) == 0) contact.addStringArray(Contact.NAME, 0, names);
					    else contact.setStringArray(Contact.NAME, 0, 0, names);
				    } else if (field_id ==  Contact.NICKNAME) {
				        // subfield_id is 0 here, so the new nickname is added with no attributes.
				        if (contact.countValues(Contact.NICKNAME) == 0) contact.addString(Contact.NICKNAME, subfield_id, field_value);
				        else contact.setString(Contact.NICKNAME, 0, subfield_id, field_value);
				    } else if (field_id == Contact.TEL) {
				        // Column 20, meaning any number, writes to a home number.
				        if (subfield_id == 0) {
				            subfield_id = Contact.ATTR_HOME;
				        }
				        // Scans from the last number backwards for one carrying the requested
				        // attribute, then replaces that value (its attributes become the requested
				        // bit) or adds a new number if none has it. Example: with numbers [home,
				        // mobile], column 21 replaces index 1.
				        int k = contact.countValues(Contact.TEL) - 1;
				        while (k >= 0 && (contact.getAttributes(Contact.TEL, k) & subfield_id) == 0) k--;
				        if (k < 0) contact.addString(Contact.TEL, subfield_id, field_value);
				        else contact.setString(Contact.TEL, k, subfield_id, field_value);
				    } else {
				        return false;
				    }

				    // Nothing is saved to the device store until commit succeeds.
				    contact.commit();
					return true;
				}
			} catch (SecurityException se) {
				return false;
			} catch (Exception e) {
				return false;
			} finally {
				if (list != null) {
					try {
						list.close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
			closeContactList(list);
		}
		return false;
	}
	
	/**
	 * Removes the contact with the given UID using its own READ_WRITE list; returns false when no
	 * contact matches or the PIM call fails.
	 */
	public final boolean deleteContact(String uid) {
		
		ContactList list 	= (ContactList) openContactList(PIM.READ_WRITE);
		Contact contact		= (Contact) findContact(uid, list);
		
		if ((list != null) && (contact != null)) {
			try {
				list.removeContact(contact);
				return true;
			} catch (SecurityException se) {
				return false;
			} catch (Exception e) {
				return false;
			} finally {
				if (list != null) {
					try {
						list.close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
			closeContactList(list);
		}
		return false;
	}
	
	/**
	 * Creates and commits a new contact from whichever arguments are non-null; a storage type of
	 * "SIM" is refused with false. Returns true once the commit succeeds.
	 */
	public final boolean addContact(String firstName, String lastName, String secondName, String mainPhone, String mobilePhone, String workPhone, String homePhone, String storageType){ 
        if (storageType != null && storageType.equals("SIM")) {
        	return false;
        } else {
        	ContactList list 	= (ContactList) openContactList(PIM.READ_WRITE);
    		if (list == null)	return false;
    		try {
    			PIMItem contact 	= list.createContact();
    			if (contact == null) {
    				return false;
    			}
    			boolean hasName 	= false;
    			// Given and family names share one NAME array, which is written only when at least
    			// one of them is present.
    			String [] names 	= new String[5];
    			if (firstName != null) {
    				names[Contact.NAME_GIVEN] 	= firstName;   
    				hasName				 		= true;
    			}
    			if (lastName  != null) {
    				names[Contact.NAME_FAMILY] 	= lastName;
    				hasName						= true;
    			}
    			if (hasName) 
    				contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, names);
    			if (secondName != null) {
    				contact.addString(Contact.NICKNAME, PIMItem.ATTR_NONE, secondName);
    			}
    			// mainPhone is stored as a home number only when no homePhone is given, so the two
    			// never both become home numbers.
    			if (mainPhone != null && homePhone == null) {
    				contact.addString(Contact.TEL, Contact.ATTR_HOME, mainPhone);
    			}
    			if (mobilePhone != null) {
    				contact.addString(Contact.TEL, Contact.ATTR_MOBILE, mobilePhone);
    			}
    			if (workPhone != null) {
    				contact.addString(Contact.TEL, Contact.ATTR_WORK, workPhone);
    			}
    			if (homePhone != null) {
    				contact.addString(Contact.TEL, Contact.ATTR_HOME, homePhone);
    			}	    			
    			contact.commit();
    		} catch (SecurityException se) {
    			return false;
    		} catch (Exception e) {
    			return false;
    		} finally {
    			if (list != null) {
    				try {
    					list.close();
    				} catch (PIMException e) {
    				}
    			}
    		}
    		return true;
        }
	}
	
	/**
	 * Creates and commits a calendar event with the summary and a start time in epoch
	 * milliseconds, setting each field only if the event list supports it; returns false on any
	 * PIM failure.
	 */
	public final boolean addEvent(String summary, long start) {
		
		PIM pim 			= 	PIM.getInstance();
		EventList list 		= 	null;
		Event newEvent 		= 	null;
		try {
			list 			= (EventList) pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
			newEvent 		= list.createEvent();
			if (list.isSupportedField(Event.SUMMARY)) {
				newEvent.addString(Event.SUMMARY, PIMItem.ATTR_NONE, summary);
			}
			if (list.isSupportedField(Event.START)) {
				newEvent.addDate(Event.START, PIMItem.ATTR_NONE, start);
			}
			// Event.ALARM counts seconds before the start, so a value of 0 rings at the start
			// time.
			if (list.isSupportedField(Event.ALARM)) {
				newEvent.addInt(Event.ALARM, PIMItem.ATTR_NONE, 0);
			}
			newEvent.commit();
			list.close();
		} catch (SecurityException se) {
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
		
	/**
	 * Event-list counterpart of openContactList: returns null on any failure.
	 */
	public final Object openEventList(int read_write_mode) {
		PIM pim;		
		PIMList list 		= null;
		Object event_list 	= null;
		
		try {
			pim 			= PIM.getInstance();
			event_list 		= (EventList) pim.openPIMList(PIM.EVENT_LIST, read_write_mode);
		} catch (SecurityException se) {
		} catch (Exception e) {
		} finally {
			if (event_list == null && list != null) {
				try {
					list.close();
				} catch (PIMException e) {
				}
			}
		}
		return event_list;
	}
	
	/**
	 * Ignores null or non-EventList objects and swallows any exception from close.
	 */
	public final void closeEventList(Object event_list) {
		if (event_list instanceof EventList) {
			try {
				((EventList) event_list).close();
			} catch (PIMException e) {
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Same UID template search as findContact, on the event list; it also closes the passed list
	 * if the search throws.
	 */
	private static Object findEvent(String uid, Object event_list) {
		Object event 		= null;
		
		if ((event_list != null) && (uid != null) && (!uid.equals("")) && (!uid.equals(" "))) {
			try {
				PIMItem event_item = ((EventList) event_list).createEvent();
				if (((EventList) event_list).isSupportedField(Event.UID)) {
					event_item.addString(Event.UID, 0, uid);
					Enumeration matches = ((EventList) event_list).items(event_item);
					if (matches.hasMoreElements()) {
						event = (Event) matches.nextElement();
					}
				}
			} catch (SecurityException se) {
				try {
					((EventList) event_list).close();
				} catch (PIMException e) {
				}
				return null;
			} catch (Exception e) {
				try {
					((EventList) event_list).close();
				} catch (PIMException e1) {
				}
				return null;
			}
		}
		return event;
	}
	
	/**
	 * Returns every event UID from its own READ_ONLY list, which is closed in finally. Returns
	 * null on failure or when no UIDs were collected, which includes the case where UID is
	 * unsupported.
	 */
	public final Vector listEventUids() {
		
		EventList list 		= null;
		Vector uids 	= new Vector();
				
		try {
			list 			= (EventList) openEventList(PIM.READ_ONLY);
			if (list == null)		return null;
			Enumeration events 	= list.items();
			Event event 		= null;
			
			while (events.hasMoreElements()) {
				event 			= (Event)events.nextElement();
				if (list.isSupportedField(Event.UID)) {
					uids.addElement(event.getString(Event.UID,0));
				}
				
			}
		} catch (SecurityException se) {
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (list != null) {
				try {
					list.close();
				} catch (PIMException e) {
				}
			}
		}
		if (uids.size() > 0) {
			return uids;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns column 26 (summary) or 27 (start) of the event with the given UID; the start comes
	 * back as its epoch milliseconds in decimal, e.g. 0 gives "0". Other columns leave field_id at
	 * -1.
	 */
	public final String getEventField(String uid, int column, Object event_list) {

		PIMList list;
		// A list opened here is closed before returning; if opening fails, findEvent receives null
		// and the method returns null.
		if (event_list == null) {
			list 	= (EventList) openEventList(PIM.READ_ONLY);
		} else {
			list 	= (EventList) event_list;
		}

		String value;
		PIMItem event		= (Event) findEvent(uid, list);
		int field_id		= -1;
		if (column == 26) {
			field_id		= Event.SUMMARY;
		} else if (column == 27) {
			field_id		= Event.START;
		}

		
		if ((list != null) && (event != null)) {
			try {
				if (list.isSupportedField(field_id)) {
						
					// The field's declared data type, not the column number, decides how the value
					// is read.
					if (list.getFieldDataType(field_id) == PIMItem.DATE) {
						long date 	= event.getDate(field_id, 0);
						value 		= date + "";
				    } else if (list.getFieldDataType(field_id) ==  PIMItem.STRING) {
					        value = event.getString(field_id, 0);
				    } else	{
				    	value = null;
				    }
				} else {
					value = null;
				}
			} catch (SecurityException se) {
				return null;
			} catch (Exception e) {
				return null;
			} finally {
				if (event_list == null && list != null) {
					try {
						list.close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
				if (event_list == null && list != null) {
					try {
						list.close();
					} catch (PIMException e) {
					}
				}
			return null;
		}
		
		return value;
	}
	
	/**
	 * The argument order is (uid, value, column), unlike getEventField. Opens its own READ_WRITE
	 * list, closes it on every path, and returns true only after a commit.
	 */
	public final boolean setEventField(String uid, String field_value, int column) {

		EventList list 		= (EventList) openEventList(PIM.READ_WRITE);
		Event event			= (Event) findEvent(uid, list);
		int field_id		= -1;
		if (column == 26) {
			field_id		= Event.SUMMARY;
		} else if (column == 27) {
			field_id		= Event.START;
		}
		
		if ((list != null) && (event != null)) {
			
			try {
				if (list.isSupportedField(field_id)) {
		
					if (list.getFieldDataType(field_id) == PIMItem.DATE) {
						// Replace the event with a copy that carries the new date.
						PIMItem newEvent = list.createEvent();
						if (list.isSupportedField(Event.SUMMARY)){
							String existing_summary = event.getString(Event.SUMMARY, 0);
							newEvent.addString(Event.SUMMARY, 0, existing_summary);
						}
						if (list.isSupportedField(Event.START)){
							// field_value must be decimal epoch milliseconds; a non-number throws
							// before commit, so nothing is saved and the method returns false.
							long new_date = Long.parseLong(field_value);
							
							newEvent.addDate(Event.START, 0, new_date);
						}
				        // The copy is committed before the original is removed, so if the commit
				        // fails the old event is untouched; only SUMMARY and START are carried
				        // over to the copy.
				        newEvent.commit();
						list.removeEvent(event);

					} else if (list.getFieldDataType(field_id) ==  PIMItem.STRING) {
				        // String fields are edited in place at value index 0 with attributes 0.
				        event.setString(field_id, 0, 0, field_value);

					    event.commit();
					    return true;
				    } else	{
				    	return false;
				    }

				    return true;
				}
			} catch (SecurityException se) {
				return false;
			} catch (Exception e) {
				return false;
			} finally {
				if (list != null) {
					try {
						list.close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
			if (list != null) {
				try {
					list.close();
				} catch (PIMException e) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Removes the event with the given UID from its own READ_WRITE list; returns false when
	 * nothing matches or removal fails.
	 */
	public final boolean deleteEvent(String uid) {
		EventList list 		= (EventList) openEventList(PIM.READ_WRITE);
		Event event			= (Event) findEvent(uid, list);
		
		if ((list != null) && (event != null)) {
			try {
				list.removeEvent(event);
				return true;
			} catch (SecurityException se) {
				return false;
			} catch (Exception e) {
				return false;
			} finally {
				if (list != null) {
					try {
						list.close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
			if (list != null) {
				try {
					list.close();
				} catch (PIMException e) {
				}
			}
		}
		return false;
	}
	
	
}
