/*
 * Formats one fixed moment held in a Calendar according to a SimpleDateFormat-style pattern, and
 * parses compact digit strings back into epoch milliseconds. A constructor fixes the moment and
 * runs parsePattern, which turns the pattern into an ordered token list: PatternField entries (a
 * Calendar field type plus a repeat count) and literal String or Character pieces. format() walks
 * that list and renders each entry in order. A pattern that fails to parse only sets a flag, so
 * construction does not throw on a bad pattern and format() reports the failure as text. parseDate
 * writes into the same Calendar, so a later format() renders the parsed moment.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A small subset of java.text.SimpleDateFormat. It formats a fixed date
 * according to a pattern given at construction time, and parses compact
 * "yyyyMMdd" strings, optionally followed by a "HH:mm:ss" time part.
 */

public final class DatePatternFormatter {
	
	/**
	 * Ordered output pieces: PatternField entries for runs of pattern letters, String for quoted
	 * text and Character for any other single symbol; format() appends them in list order.
	 */
	private Vector tokens;
	/**
	 * The moment being formatted; parseDate also overwrites its fields.
	 */
	private Calendar calendar;
	/**
	 * Set when parsePattern throws; format() then returns a fixed message instead of reading the
	 * partially filled token list.
	 */
	private boolean invalid;
	/**
	 * Slice of Date.toString() holding the three-letter month abbreviation, which that text places
	 * after the day name and a space; used for M runs of three or more.
	 */
	private static final int [] monthRange	= { 4, 7 };
	/**
	 * Slice of Date.toString() holding the leading three-letter day name; used for E fields.
	 */
	private static final int [] dayRange	= { 0, 3 };

	/**
	 * Holds the current time with no tokens, so format() returns an empty string.
	 */
	public DatePatternFormatter() {
		this.invalid		= false;
		this.calendar		= Calendar.getInstance();
		tokens				= new Vector();
	}
	
	/**
	 * Formats the current time; a null pattern makes parsePattern throw NullPointerException,
	 * which is caught here like any bad pattern and only sets invalid.
	 */
	public DatePatternFormatter(String format) {
		this.invalid		= false;
		this.calendar		= Calendar.getInstance();
		Date date			= new Date();
		this.calendar.setTime(date);
		tokens				= new Vector();
		try {
			parsePattern(format);
			this.invalid	= false;
		} catch (Exception e) {
			this.invalid	= true;
		}
	}
	
	/**
	 * Same as the pattern constructor, but formats the given epoch milliseconds instead of the
	 * current time.
	 */
	public DatePatternFormatter(String format, long date) {
		this.invalid		= false;
		this.calendar		= Calendar.getInstance();
		Date datetime		= new Date(date);
		this.calendar.setTime(datetime);
		tokens				= new Vector();
		try {
			parsePattern(format);
			this.invalid	= false;
		} catch (Exception e) {
			this.invalid	= true;
		}
	}
	
	/**
	 * Builds the result by visiting the tokens in order: each PatternField reads its Calendar
	 * field and zero-pads it to the run length, and every other token is appended through
	 * toString(). For example the pattern HH:mm at 9 h 5 min gives "09:05".
	 */
	public final String format() {
		
		String str;
		
        if (this.invalid) {
            str 		= "Invalid format";
        } else {
	        StringBuffer sb = new StringBuffer();
	        Calendar firstDayOfYear		= Calendar.getInstance();
	        firstDayOfYear.set(Calendar.YEAR, this.calendar.get(Calendar.YEAR) );
	        firstDayOfYear.set(Calendar.MONTH, Calendar.JANUARY );
	        firstDayOfYear.set(Calendar.DATE, 1);
	        Calendar firstDayOfMonth	= Calendar.getInstance();
	        firstDayOfMonth.set(Calendar.YEAR, this.calendar.get(Calendar.YEAR) );
	        firstDayOfMonth.set(Calendar.MONTH, this.calendar.get(Calendar.MONTH));
	        firstDayOfMonth.set(Calendar.DATE, 1);
	
	        for (int i = 0; i < tokens.size(); i++) {
	            if (tokens.elementAt(i) instanceof PatternField) {
	            	PatternField field 	= (PatternField) tokens.elementAt(i);
	                // field.type is the Calendar field number chosen in parsePattern; types with
	                // no case below (pattern letters D, w, W, k, K, F, G and a '*') reach default
	                // and add nothing.
	                switch (field.type) {
	                        case Calendar.DATE : // indicates dates look like "17" or "03".
	                            appendPadded(this.calendar.get(Calendar.DATE), field.length, sb);
	                            break;
	                        case Calendar.DAY_OF_WEEK : // abbreviated day name, e.g. "Mon".
	                        	sb.append(this.calendar.getTime().toString().substring(dayRange[0], dayRange[1]));
	                        	break;
	                        case Calendar.MONTH : // indicates whether month should be spelled out.
	                        	// One or two M letters give the 1-based month number, since
	                        	// Calendar months start at 0; three or more give the three-letter
	                        	// abbreviation, so MMMM does not spell out the full name.
	                        	if (field.length < 3) {
	                        		appendPadded(this.calendar.get(Calendar.MONTH)+1, field.length, sb);
	                        	} else {
	                        		sb.append(this.calendar.getTime().toString().substring(monthRange[0], monthRange[1]));
	                        	}
	                        	break;
	                        case Calendar.YEAR: //indicates whether year should occupy four or just two places.
	                        	// Exactly two y letters keep the last two digits: the year is
	                        	// prefixed with "00" so even a one-digit year yields two
	                        	// characters, e.g. 7 becomes "007" then "07", and 123 becomes
	                        	// "00123" then "23".
	                        	if (field.length == 2) {
	                        		String twoDigitYear = "00" + String.valueOf(this.calendar.get(Calendar.YEAR));
	                                sb.append(twoDigitYear.substring(twoDigitYear.length() - 2));
	                        	} else {
	                            	// Any other run length zero-pads without truncating, so y
	                            	// gives the full year and yyyy gives at least four digits.
	                            	appendPadded(this.calendar.get(Calendar.YEAR), field.length, sb);
	                        	}
                                break;
	                        case Calendar.HOUR: // hour in am/pm (0-11)
	                            appendPadded(this.calendar.get(Calendar.HOUR), field.length, sb);
	                            break;
	                        case Calendar.HOUR_OF_DAY: // hour in day (0-23)
	                            appendPadded(this.calendar.get(Calendar.HOUR_OF_DAY), field.length, sb);
	                            break;
	                        case Calendar.MINUTE: // minute in hour
	                            appendPadded(this.calendar.get(Calendar.MINUTE), field.length, sb);
	                            break;
	                        case Calendar.SECOND: // second in minute
	                            appendPadded(this.calendar.get(Calendar.SECOND), field.length, sb);
	                            break;
	                        case Calendar.MILLISECOND: // millisecond in second
	                            appendPadded(this.calendar.get(Calendar.MILLISECOND), field.length, sb);
	                            break;
	                        case Calendar.AM_PM:  //indicates whether the representation will employ "AM" or "PM"
	                        	sb.append((this.calendar.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM");
	                        	break;
	                        // Pattern letter z lands on ZONE_OFFSET's number and prints the time
	                        // zone ID, not a numeric offset.
	                        case Calendar.ZONE_OFFSET: // time zone ID
	                        	sb.append(calendar.getTimeZone().getID());
	                        	break;
	                        default:
	                            break;
	                }
	            } else {
	            	// Literal tokens are quoted text (String) or single symbols (Character).
	            	sb.append(tokens.elementAt(i).toString());
	            }
	        }
	
	        str 		= sb.toString();
        }

		return str;
	}

	/**
	 * Left-pads with zeros up to length but never truncates: (7, 2) gives "07" and (123, 2) gives
	 * "123".
	 */
	private static void appendPadded(int i, int length, StringBuffer dest) {
		
		String str 		= String.valueOf(i);
		for (int j = length - str.length(); j > 0; j--)
			dest.append('0');
		dest.append(str);
	}
	
	/**
	 * Splits the pattern into tokens. Runs of the same letter merge into one field, so "yyyy-MM"
	 * gives YEAR with length 4, the Character '-', then MONTH with length 2. Any letter outside
	 * the pattern table throws IllegalArgumentException, which the constructors turn into the
	 * invalid flag.
	 */
	private void parsePattern(String format) {
		if (format == null) {
			throw new NullPointerException("date format is not specified");
		}
		PatternField current 	= null;
		char c 			= 0;
		int designation;
		
		for (int start = 0; start < format.length(); start++) {
			
			c 			= format.charAt(start);
			// The position of a pattern letter matches the Calendar field number used in format().
			designation	= "*yM**d*E*ahHmsSzDwWkKFG".indexOf(c);
			
			if (designation != -1) {
				// We have a pattern character.
				if (current != null && designation == current.type) {
					current.length++;
				} else {
					current 	= new PatternField(designation, 1);
					tokens.addElement(current);
				}
			} else {
				// Not a pattern letter: literal text, quoted text, or an invalid letter.
				current 		= null;
				// Letters not found in the table are rejected rather than copied as text; to
				// appear in the output, letters must be quoted.
				if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
					throw new IllegalArgumentException("Invalid letter " + c + " encountered at character " + start + ".");
				} else if (c == '\'') {
					int nextQuote 	= format.indexOf('\'', start+1);
					// Two adjacent quotes outside a quoted section stand for one literal quote.
					if (nextQuote 	== start+1) {
						tokens.addElement("'");
						start 		= nextQuote;
					} else {
						StringBuffer literal = new StringBuffer();
						int openQuote 	= start;
						start 			= start+1;
						// Collects quoted text up to the closing quote, turning each doubled quote
						// inside it into one quote, so 'o''clock' yields the literal o'clock.
						while (nextQuote != -1) {
							literal.append( format.substring(start, nextQuote) );
							if (nextQuote+1 < format.length() && format.charAt(nextQuote+1) == '\'') { // Encountered the escape sequence '' (two consecutive quote characters).
								literal.append('\'');
								start 			= nextQuote + 2;
								nextQuote 		= format.indexOf('\'', nextQuote + 2);
							} else {
								tokens.addElement(literal.toString());
								break;
							}
						}
						// nextQuote is -1 only when the search ran past the end without finding an
						// unpaired closing quote.
						if (nextQuote == -1)	throw new IllegalArgumentException("Quotes starting at character " + openQuote + " not closed.");
						// Leaves start on the closing quote; the for loop's increment steps past
						// it.
						start 	= nextQuote;
					}
				} else {
					tokens.addElement(new Character(c));
				}
			}
		}
	}
	
	/**
	 * Expects digits at fixed positions: year in characters 0-3, month in 4-5 and day in 6-7. A
	 * colon anywhere switches on the time part, which reads the hour from 9-10, the minute from
	 * 12-13 and the second from 15 to the end; characters 8, 11 and 14 are never checked. Each
	 * value is written into the shared calendar, so format() afterwards shows the parsed moment.
	 */
	public final long parseDate(String s) {
		
		long millis	= 0;
		// Any parse error, short input or null s lands in the catch, and the method returns 0.
		try {
			int year 	= Integer.parseInt( s.substring(0,4) );
			// Calendar.getInstance() is lenient by default, so out-of-range numbers such as month
			// 13 roll into the next year instead of failing.
			calendar.set(Calendar.YEAR, year );

			int month 	= Integer.parseInt( s.substring(4,6) );
			calendar.set(Calendar.MONTH, month - 1 ); // Calendar months are zero-based
			
			int date 	= Integer.parseInt( s.substring(6,8) );
			calendar.set(Calendar.DATE, date );
			calendar.set(Calendar.HOUR_OF_DAY, 0 ); // Without a time part: midnight
			calendar.set(Calendar.MINUTE, 0 );
			calendar.set(Calendar.SECOND, 0 );
			calendar.set(Calendar.MILLISECOND, 0 );

			if (( s.indexOf(":") != -1)) {
				// There is also time information
				int hour 	= Integer.parseInt( s.substring(9,11) );
				calendar.set(Calendar.HOUR_OF_DAY, hour );
				
				int minute 	= Integer.parseInt( s.substring(12,14) );
				calendar.set(Calendar.MINUTE, minute );
				
				// Seconds take the whole remainder, so any trailing character after them makes
				// parseInt fail and the result 0.
				int second 	= Integer.parseInt( s.substring(15) );
				calendar.set(Calendar.SECOND, second );
			}
			
			millis 		= calendar.getTime().getTime();
		} catch (Exception e) {
			// Malformed input yields zero.
		}
		
		return millis;
	}
	
}
