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

	private static PimAccessor instance	= null;
	
	private PimAccessor() {
	}
	
	public static PimAccessor getInstance() {
		if (instance == null) {
			instance	= new PimAccessor();
		}
		return instance;
	}
	
	public final int loadContactNames(Vector names, Vector emails) {
		int results_size;
		PIM pim;
		ContactList list = null;
		
		results_size = -1;
		
		if (names == null) {
			names = new Vector();
		}
		
		if (emails == null) {
			emails = new Vector();
		}
		
		names.removeAllElements();
		emails.removeAllElements();
		
		try {
			pim		= PIM.getInstance();
			list	= (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			Enumeration contacts = list.items();
			Contact contact;
			while (contacts.hasMoreElements()) {
				contact = (Contact)contacts.nextElement();
				if (list.isSupportedField(Contact.FORMATTED_NAME) && contact.countValues(Contact.FORMATTED_NAME) > 0)
					names.addElement(contact.getString(Contact.FORMATTED_NAME,0));
				else if (list.isSupportedField(Contact.NAME)) {
					String [] raw_name = contact.countValues(Contact.NAME) > 0 ? contact.getStringArray(Contact.NAME, 0) : new String[5];
					String name = "";
					if (raw_name[Contact.NAME_GIVEN] != null)
						name = name + raw_name[Contact.NAME_GIVEN];
					if (raw_name[Contact.NAME_FAMILY] != null)
						name = name + " " + raw_name[Contact.NAME_FAMILY];
					names.addElement(name);
				}
				if (list.isSupportedField(Contact.UID))
					emails.addElement(contact.getString(Contact.UID,0));
			}
			if (emails.size() == names.size()) {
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
	
	public final int loadContactAttributes(String emailaddress, Vector fields, Vector data) {
		int results_size;
		PIM pim;
		ContactList list;
		PIMList pimlist = null;
		PIMItem pimitem = null;
		results_size = -1;
		
		if (fields == null) {
			fields = new Vector();
		}
		
		if (data == null) {
			data = new Vector();
		}
		
		fields.removeAllElements();
		data.removeAllElements();
		
		try {
			pim		= PIM.getInstance();
			list	= (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			pimlist = list;
			pimitem = list.createContact();
			if (pimlist.isSupportedField(Contact.UID))
				pimitem.addString(Contact.UID, 0, emailaddress);
			Enumeration contacts = pimlist.items(pimitem);
			if (!contacts.hasMoreElements() || !pimlist.isSupportedField(Contact.UID)) {
				pimlist.close();
				return -1;
			}

			pimitem = (Contact)contacts.nextElement();
			if (pimlist.isSupportedField(Contact.TEL)) {
				int addr0 = pimitem.countValues(Contact.TEL);
				int addr1[] = ((PIMItem) pimitem).getPIMList().getSupportedAttributes(Contact.TEL);
				for (int y = 0; y < addr0; y++) {
					int c = pimitem.getAttributes(Contact.TEL, y);
						for (int z = 0; z < addr1.length; z++) {
							if ((c & addr1[z]) != 0) {
								fields.addElement(((PIMItem) pimitem).getPIMList().getAttributeLabel(addr1[z]));
								data.addElement(pimitem.getString(Contact.TEL, y));
							}
						}
				}
			}
			if (fields.size() == data.size()) {
				results_size = fields.size();
			}
			pimlist.close();
		} catch (SecurityException se) {
			results_size = -1;
		} catch (Exception e) {
			results_size = -1;
		}
		return results_size;			
	}
	
	// Maps an activity field code to { PIM field, attribute or name array index }.
	private static int[] getFieldIds(int activity_field_name) {
		
		int field_id		= -1;
		int field_subfield	= -1;
		
		if (activity_field_name == 17) {
			field_id		= Contact.NAME;
			field_subfield	= Contact.NAME_GIVEN;
		} else if (activity_field_name == 18) {
			field_id		= Contact.NAME;
			field_subfield	= Contact.NAME_FAMILY;
		} else if (activity_field_name == 19) {
			field_id		= Contact.NICKNAME;
			field_subfield	= 0;
		} else if (activity_field_name == 20) {
			field_id		= Contact.TEL;
			field_subfield	= 0;
		} else if (activity_field_name == 21) {
			field_id		= Contact.TEL;
			field_subfield	= Contact.ATTR_MOBILE;
		} else if (activity_field_name == 22) {
			field_id		= Contact.TEL;
			field_subfield	= Contact.ATTR_WORK;
		} else if (activity_field_name == 23) {
			field_id		= Contact.TEL;
			field_subfield	= Contact.ATTR_HOME;
		}
		
		int [] field 	= new int[2];
		field[0] 		= field_id;
		field[1] 		= field_subfield;
		
		return field;
	}
	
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
	
	public final void closeContactList(Object contact_list) {
		if (contact_list instanceof ContactList) {
			try {
				((ContactList) contact_list).close();
			} catch (PIMException e) {
			}
		}
	}
	
	public final Object findContact(String email_address, Object contact_list) {
		Object contact 		= null;
		
		if ((contact_list != null) && (email_address != null) && (!email_address.equals("")) && (!email_address.equals(" "))) {
			
			try {
				PIMItem contact_item = ((ContactList) contact_list).createContact();
				if (((ContactList) contact_list).isSupportedField(Contact.UID)) {
					contact_item.addString(Contact.UID, 0, email_address);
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
	
	public final Vector listContactEmails(Object contact_list) {
		
		PIMList list;
		if (contact_list == null) {
			list 			= (ContactList) openContactList(PIM.READ_ONLY);
			if (list == null)	return null;
		} else {
			list 			= (ContactList) contact_list;
		}
		
		Vector emailAddresses 	= new Vector();
		
		try {
			Enumeration contacts = list.items();
			Contact contact;
			if (!((ContactList) list).isSupportedField(Contact.UID)) return null;
			while (contacts.hasMoreElements()) {
				contact = (Contact)contacts.nextElement();
				emailAddresses.addElement(contact.getString(Contact.UID,0));
			}
		} catch (SecurityException se) {
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (contact_list == null && list != null) {
				try {
					((ContactList) list).close();
				} catch (PIMException e) {
				}
			}
		}
		
		if (emailAddresses.size() > 0) {
			return emailAddresses;
		} else {
			return null;
		}
	}
	
	public final String getContactField(String email_address, int activity_field_name, Object contact_list) {
		
		PIMList list;
		if (contact_list == null) {
			list 			= (ContactList) openContactList(PIM.READ_ONLY);
			if (list == null)	return null;
		} else {
			list 			= (ContactList) contact_list;
		}
		
		String value;
		PIMItem contact		= (Contact) findContact(email_address, list);
		value 				= null;
		
		if ((list != null) && (contact != null)) {
			
			int [] field 	= getFieldIds(activity_field_name);
			int field_id	= field[0];
			int subfield_id	= field[1];
			
			try {
				if (list.isSupportedField(field_id)) {
					
					if (field_id == Contact.NAME) {
						String [] names		= contact.getStringArray(Contact.NAME, 0);
				        if (names[subfield_id] != null) {
				            value = names[subfield_id];
				        }
				    } else if (field_id ==  Contact.NICKNAME) {
				        value = contact.getString(Contact.NICKNAME, subfield_id);
				    } else if (field_id == Contact.TEL) {
				    	
				    	int addressCount = contact.countValues(Contact.TEL);

				    	if (subfield_id == 0) { // Any phone number: prefer home, then mobile, then work.
				    		
				    		boolean found_mailing 	= false;
				    		int j = 0;
				    		
					    	while ( (j < 3) && (found_mailing == false) ) {
					    		for (int i=0; i < addressCount; i++) {
								    int mailing_address_field = contact.getAttributes(Contact.TEL, i);
				
								    if ( (((mailing_address_field & Contact.ATTR_HOME) != 0) && (j == 0))  
								    		|| (((mailing_address_field & Contact.ATTR_MOBILE) != 0) && (j == 1))
								    		|| (((mailing_address_field & Contact.ATTR_WORK) != 0) && (j == 2))  ) {
								        value 			= contact.getString(Contact.TEL, i);
								        found_mailing	= true;
								    }
						    	}
					    		j++;
				    		}
				    	} else { // Phone number with the requested attribute.
						    for (int k=0; k < addressCount; k++) {
							    int desired_address = contact.getAttributes(Contact.TEL, k);
			
							    if ((desired_address & subfield_id) != 0) {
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
						((ContactList) list).close();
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
	
	public final boolean setContactField(String email_address, int activity_field_name, String field_value) {
		
		ContactList list 	= (ContactList) openContactList(PIM.READ_WRITE);
		Contact contact		= (Contact) findContact(email_address, list);
		
		if ((list != null) && (contact != null)) {
			
			int [] field 	= getFieldIds(activity_field_name);
			int field_id	= field[0];
			int subfield_id	= field[1];
			
			try {
				if (list.isSupportedField(field_id)) {
		
					if (field_id == Contact.NAME) {
						
					    String[] names 			= new String[5];	
					    names[subfield_id] 		= field_value;
					    
					    String[] current_names 	= contact.countValues(Contact.NAME) > 0 ? contact.getStringArray(Contact.NAME, 0) : new String[5];

					    if (subfield_id == Contact.NAME_GIVEN && current_names[Contact.NAME_FAMILY] != null) {
					        names[Contact.NAME_FAMILY] = current_names[Contact.NAME_FAMILY];
					    } else if (subfield_id == Contact.NAME_FAMILY && current_names[Contact.NAME_GIVEN] != null) {
					        names[Contact.NAME_GIVEN] = current_names[Contact.NAME_GIVEN];
					    }
					    if (contact.countValues(Contact.NAME) == 0) contact.addStringArray(Contact.NAME, 0, names);
					    else contact.setStringArray(Contact.NAME, 0, 0, names);
				    } else if (field_id ==  Contact.NICKNAME) {
				        if (contact.countValues(Contact.NICKNAME) == 0) contact.addString(Contact.NICKNAME, subfield_id, field_value);
				        else contact.setString(Contact.NICKNAME, 0, subfield_id, field_value);
				    } else if (field_id == Contact.TEL) {
				        if (subfield_id == 0) {
				            subfield_id = Contact.ATTR_HOME;
				        }
				        int k = contact.countValues(Contact.TEL) - 1;
				        while (k >= 0 && (contact.getAttributes(Contact.TEL, k) & subfield_id) == 0) k--;
				        if (k < 0) contact.addString(Contact.TEL, subfield_id, field_value);
				        else contact.setString(Contact.TEL, k, subfield_id, field_value);
				    } else {
				        return false;
				    }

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
	
	public final boolean deleteContact(String email_address) {
		
		ContactList list 	= (ContactList) openContactList(PIM.READ_WRITE);
		Contact contact		= (Contact) findContact(email_address, list);
		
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
						((PIMList) list).close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
			closeContactList(list);
		}
		return false;
	}
	
	public final boolean addContact(String firstName, String lastName, String name, String eMail, String homePhone, String workPhone, String mobilePhone, String storageType){ 
        if (storageType != null && storageType.equals("SIM")) {
        	return false;
        } else {
        	ContactList list 	= (ContactList) openContactList(PIM.READ_WRITE);
    		if (list == null)	return false;
    		try {
    			PIMItem newUser 	= list.createContact();
    			if (newUser == null) {
    				return false;
    			}
    			boolean setFirst 	= false;
    			String [] newuser 	= new String[5];
    			if (firstName != null) {
    				newuser[Contact.NAME_GIVEN] 	= firstName;   
    				setFirst				 		= true;
    			}
    			if (lastName  != null) {
    				newuser[Contact.NAME_FAMILY] 	= lastName;
    				setFirst						= true;
    			}
    			if (setFirst) 
    				newUser.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, newuser);
    			if (name != null) {
    				newUser.addString(Contact.NICKNAME, PIMItem.ATTR_NONE, name);
    			}
    			if (eMail != null && mobilePhone == null) {
    				newUser.addString(Contact.TEL, Contact.ATTR_HOME, eMail);
    			}
    			if (homePhone != null) {
    				newUser.addString(Contact.TEL, Contact.ATTR_MOBILE, homePhone);
    			}
    			if (workPhone != null) {
    				newUser.addString(Contact.TEL, Contact.ATTR_WORK, workPhone);
    			}
    			if (mobilePhone != null) {
    				newUser.addString(Contact.TEL, Contact.ATTR_HOME, mobilePhone);
    			}	    			
    			newUser.commit();
    		} catch (SecurityException se) {
    			return false;
    		} catch (Exception e) {
    			return false;
    		} finally {
    			if (list != null) {
    				try {
    					((PIMList) list).close();
    				} catch (PIMException e) {
    				}
    			}
    		}
    		return true;
        }
	}
	
	public final boolean addEvent(String name, long duedate) {
		
		PIM pim 			= 	PIM.getInstance();
		EventList list 		= 	null;
		Event newEvent 		= 	null;
		try {
			list 			= (EventList) pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
			newEvent 		= list.createEvent();
			if (list.isSupportedField(Event.SUMMARY)) {
				newEvent.addString(Event.SUMMARY, PIMItem.ATTR_NONE, name);
			}
			if (list.isSupportedField(Event.START)) {
				newEvent.addDate(Event.START, PIMItem.ATTR_NONE, duedate);
			}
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
	
	public final void closeEventList(Object event_list) {
		if (event_list instanceof EventList) {
			try {
				((EventList) event_list).close();
			} catch (PIMException e) {
			} catch (Exception e) {
			}
		}
	}
	
	private static Object findEvent(String event_name, Object event_list) {
		Object event 		= null;
		
		if ((event_list != null) && (event_name != null) && (!event_name.equals("")) && (!event_name.equals(" "))) {
			try {
				PIMItem event_item = ((EventList) event_list).createEvent();
				if (((EventList) event_list).isSupportedField(Event.UID)) {
					event_item.addString(Event.UID, 0, event_name);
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
	
	public final Vector listEventTitles() {
		
		EventList list 		= null;
		Vector eventTitles 	= new Vector();
				
		try {
			list 			= (EventList) openEventList(PIM.READ_ONLY);
			if (list == null)		return null;
			Enumeration events 	= list.items();
			Event event 		= null;
			
			while (events.hasMoreElements()) {
				event 			= (Event)events.nextElement();
				if (list.isSupportedField(Event.UID)) {
					eventTitles.addElement(event.getString(Event.UID,0));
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
		if (eventTitles.size() > 0) {
			return eventTitles;
		} else {
			return null;
		}
	}
	
	public final String getEventField(String event_name, int activity_field_name, Object event_list) {

		PIMList list;
		if (event_list == null) {
			list 	= (EventList) openEventList(PIM.READ_ONLY);
		} else {
			list 	= (EventList) event_list;
		}

		String value;
		PIMItem event		= (Event) findEvent(event_name, list);
		int field_id		= -1;
		if (activity_field_name == 26) {
			field_id		= Event.SUMMARY;
		} else if (activity_field_name == 27) {
			field_id		= Event.START;
		}

		
		if ((list != null) && (event != null)) {
			try {
				if (list.isSupportedField(field_id)) {
						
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
						((EventList) list).close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
				if (event_list == null && list != null) {
					try {
						((EventList) list).close();
					} catch (PIMException e) {
					}
				}
			return null;
		}
		
		return value;
	}
	
	public final boolean setEventField(String event_name, String field_value, int activity_field_name) {

		EventList list 		= (EventList) openEventList(PIM.READ_WRITE);
		Event event			= (Event) findEvent(event_name, list);
		int field_id		= -1;
		if (activity_field_name == 26) {
			field_id		= Event.SUMMARY;
		} else if (activity_field_name == 27) {
			field_id		= Event.START;
		}
		
		if ((list != null) && (event != null)) {
			
			try {
				if (((PIMList) list).isSupportedField(field_id)) {
		
					if (((PIMList) list).getFieldDataType(field_id) == PIMItem.DATE) {
						// Replace the event with a copy that carries the new date.
						PIMItem newEvent = list.createEvent();
						if (((PIMList) list).isSupportedField(Event.SUMMARY)){
							String existing_summary = ((Event) event).getString(Event.SUMMARY, 0);
							newEvent.addString(Event.SUMMARY, 0, existing_summary);
						}
						if (((PIMList) list).isSupportedField(Event.START)){
							long new_date = Long.parseLong(field_value);
							
							newEvent.addDate(Event.START, 0, new_date);
						}
				        newEvent.commit();
						list.removeEvent(event);

					} else if (((PIMList) list).getFieldDataType(field_id) ==  PIMItem.STRING) {
				        ((Event) event).setString(field_id, 0, 0, field_value);

					    ((Event) event).commit();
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
						((PIMList) list).close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
			if (list != null) {
				try {
					((PIMList) list).close();
				} catch (PIMException e) {
				}
			}
		}
		return false;
	}
	
	public final boolean deleteEvent(String event_name) {
		EventList list 		= (EventList) openEventList(PIM.READ_WRITE);
		Event event			= (Event) findEvent(event_name, list);
		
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
						((PIMList) list).close();
					} catch (PIMException e) {
					}
				}
			}
		} else {
			if (list != null) {
				try {
					((PIMList) list).close();
				} catch (PIMException e) {
				}
			}
		}
		return false;
	}
	
	
}
