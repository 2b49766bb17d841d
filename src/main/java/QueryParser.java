/*
 * Turns a query string such as "(a = '1' OR b = '2') LIMIT 10" into a list of alternative
 * condition groups. parse reads the text with nextToken and a recursive descent through parseGroup
 * and parseComparison, and writes a postfix token list: column, value, operator for each
 * comparison, then each AND or OR after both of its sides. reduceOperators then evaluates that
 * list on a stack, building one Registry per comparison from the factory. OR joins the
 * alternatives and AND crosses them. cursor tracks the read position in query, token holds the
 * current token, position walks the postfix list, and any failure sets error, which stops the
 * later stages.
 */
import java.util.Stack;
import java.util.Vector;

/**
 * Parses simple database range queries.<br>
 * <br>
 * Comparisons of a column, an operator and a value can be grouped in parentheses
 * and joined with AND or OR, followed by an optional sort order and LIMIT.
 */
public final class QueryParser {

	/** Flags and internal variables */
	private boolean error = false;
	private String token;
	private String query;
	private Vector tokens = new Vector();
	private String [] operators;
	private String [] columns;
	private SceneRunner session = null;
	private Registry conditionFactory = null;
	public SortOrder sortOrder = null;
	public int limit = -1;
	private int position = 0;
	private Stack operandStack = new Stack();
	private int cursor = 0;

	public QueryParser(SceneRunner session, Registry factory) {
		this.session = session;
		conditionFactory = factory;
	}

	public final void parse(String query, String [] operators, String [] columns) {
		error = false;
		cursor = 0;
		position = 0;
		limit = -1;
		sortOrder = null;
		this.operators = operators;
		this.columns = columns;
		this.query = query;
		// A query with both '/' and '\\' after its first character returns here before tokenizing,
		// leaving tokens and the operand stack as the previous call left them.
		if(this.query.indexOf('/') > 0 && this.query.indexOf('\\') > 0) return;
		this.query = this.query.replace('\\', '/');
		tokens.removeAllElements();
		nextToken();
		parseGroup();
		if(!error) parseSortOrder();
		if(!error) parseLimit();
		// When a LIMIT was read, its number is still the current token, so this step moves past
		// it; anything non-empty after that marks the query malformed.
		nextToken();
		if(error || token.compareTo("") != 0) error = true;
		// Reduction runs only on an accepted query, since it pops operands on the assumption of
		// well-formed postfix input.
		if(!error) reduceOperators();
	}

	public final Registry [] getResults() {
		// Exactly one operand must remain; it is popped, so a second call without a new parse
		// returns null.
		if(null != operandStack && operandStack.size() == 1) {
			Vector groups = (Vector) operandStack.pop();
			if(null == groups) return null;
			else {
				Registry [] results = new Registry[groups.size()];
				int count = 0;
				for(int x=0; x < groups.size(); x++) {
					// Groups for which removeEmpty returns false are dropped, but the array keeps
					// its full length: with 3 groups and 1 dropped, the last slot is null.
					if(((Registry) groups.elementAt(x)).removeEmpty()) results[count++] = (Registry) groups.elementAt(x);
				}
				if(count == 0) return null;
				else return results;
			}
		} else return null;
	}

	private void reduceOperators() {
		operandStack.removeAllElements();
		while(position < tokens.size()) {
			String token;
			// In accepted input a conjunction follows both of its groups, so both are already on
			// the stack and the first pop is the right-hand side.
			if((token = (String) tokens.elementAt(position)).compareTo("OR") == 0) {
				Vector l_operand = (Vector) operandStack.pop();
				Vector r_operand = (Vector) operandStack.pop();
				Vector combined = new Vector();
				// OR keeps every alternative from both sides: one group OR two groups gives three.
				for(int x=0; x < l_operand.size(); x++) combined.addElement(l_operand.elementAt(x));
				for(int x=0; x < r_operand.size(); x++) combined.addElement(r_operand.elementAt(x));
				operandStack.push(combined);
			} else if (token.compareTo("AND") == 0) { 
				Vector l_operand = (Vector) operandStack.pop();
				Vector r_operand = (Vector) operandStack.pop();
				// AND forms the cross product, (a OR b) AND c giving a with c and b with c; each
				// merge works on a copy of one side's registry, and pairs whose merge returns
				// false are left out.
				int size = l_operand.size() * r_operand.size();
				Vector combined = new Vector(size);
				for(int a=0; a < l_operand.size(); a++) {
					for(int b=0; b < r_operand.size(); b++) {
						Registry condition = ((Registry)(l_operand.elementAt(a))).copy();
						if(condition.merge((Registry)(r_operand.elementAt(b)))) combined.addElement(condition);
					}
				}
				operandStack.push(combined);
			} else {
				Registry condition = conditionFactory.create();
				// A comparison takes three consecutive tokens: column, value, operator. Arguments
				// are read left to right, and the two increments plus the loop's own step move
				// past all three.
				condition.register((String)tokens.elementAt(position++), (String)tokens.elementAt(position++), (String)tokens.elementAt(position));
				Vector t = new Vector(1);
				t.addElement(condition);
				operandStack.push(t);
			}
			position++;
		}
	}

	private void parseGroup() {
		// A group is either one comparison or a parenthesized pair of groups joined by a single
		// AND or OR, so "(a = '1' AND b = '2' AND c = '3')" fails and three terms need nesting.
		if(token.compareTo("(") == 0) {
			nextToken();
			parseGroup();
			if(token.compareTo("AND") == 0 || token.compareTo("OR") == 0) {
				String conjunction = token;
				nextToken();
				parseGroup();
				// The conjunction is added after both sides' tokens, which gives reduceOperators
				// its postfix order.
				addToken(conjunction);
			} else error = true;
			if(token.compareTo(")") == 0) nextToken();
			else error = true;
		} else if(!parseComparison()) error = true;
	}

	private void parseSortOrder() {
		if(SortOrder.isValid(token)) {
			sortOrder = new SortOrder(token);
			nextToken();
			// A sort keyword must be followed by one of the known columns, or the query is
			// rejected.
			if(isColumn()) {
				sortOrder.setColumn(token);
				nextToken();
			} else error = true;
		}
	}

	private void parseLimit() {
		if(token.equals("LIMIT")) {
			nextToken();
			// A missing or non-numeric limit marks the query malformed; -1 stays as the no-limit
			// value otherwise.
			try { limit = Integer.parseInt(token); }
			catch(Exception e) { error = true; }
		}
	}

	private boolean parseComparison() {
		if(isColumn()) {
			addToken(token);
			nextToken();
			if(isOperator()) {
				String operator = token;
				nextToken();
				if(resolveValue()) {
					addToken(token);
					nextToken();
					// The operator is read before the value but stored after it, to keep the
					// column, value, operator order.
					addToken(operator);
					return true;
				} else return false;
			} else return false;
		} else return false;
	}

	private boolean isColumn() {
		boolean found = false;
		for(int x=0; x < columns.length; x++) {
			if(token.equals(columns[x])) {
				found = true;
				break;
			}
		}
		return found;
	}

	private boolean isOperator() {
		boolean found = false;
		for(int x=0; x < operators.length; x++) {
			if(token.equals(operators[x])) {
				found = true;
				break;
			}
		}
		return found;
	}

	private boolean resolveValue() {
		// Values must be quoted or start with $ or @; bare words and numbers reach the final
		// branch and are rejected, so price = 5 fails while price = '5' parses.
		if(token.startsWith("'") && token.length() == 1) { // Parse empty quoted strings
			int i = cursor - 2;
			int k = query.indexOf("'", cursor);
			cursor++;
			token = query.substring(i+1, k);
			return true;
		}
		else if(token.startsWith("'") && token.endsWith("'") && token.length() > 1) { // Parse quoted strings
			// Only the outer quotes are removed: 'it's' yields it's.
			token = token.substring(1, token.length()-1);
			return true;
		}
		else if(token.startsWith("$")) { // Look up text content
			token = token.substring(1, token.length());
			// A $ prefix names session text content and @ a session variable; any exception during
			// the lookup rejects the comparison.
			try { token = session.getTextContent(token); }
			catch(Exception e) { return false; }
			return true;
		}
		else if(token.startsWith("@")) { // Look up variables
			token = token.substring(1, token.length());
			try { token = session.getVariable(token).toString(); }
			catch(Exception e) { return false; }
			return true;
		}
		else return false;
	}

	private void nextToken() {
		token = "";
		if(cursor < query.length()) {
			int i;
			while((i = query.indexOf(32, cursor)) == cursor) cursor++; // Ignore empty tokens caused by extra spaces
			if(cursor == query.length()) return; // Only spaces were left
			// A value that starts with a quote is read by readQuoted, which may span spaces and
			// inner quotes.
			if(query.charAt(cursor) == '\'') token = readQuoted(query.substring(cursor), 0);
			else {
				i = (i == -1) ? query.length() : i;
				token = query.substring(cursor, i);
				// A leading parenthesis is split off alone, so "(a" yields "(" now and "a" on the
				// next call.
				if(token.startsWith("(")) {
					token = "(";
					cursor++;
				} else if(token.startsWith(")")) {
					token = ")";
					cursor++;
				} else if(token.endsWith(")")) {
					while(token.endsWith(")")) token = token.substring(0, token.length()-1);
					// The cursor moves only by the stripped length, so "c))" yields "c" and then
					// ")" twice.
					cursor += token.length();
				} else cursor = i+1;
			}
		}
	}

	private String readQuoted(String unparsed, int start) {
		// A quote closes the value only if the text after it, past spaces, ends or starts with a
		// keyword; otherwise the search resumes from that quote. For "'it's x' OR b" the quote
		// before s is passed over, the one before OR is accepted, 'it's x' is returned and the
		// cursor advances by 8.
		int x = unparsed.indexOf("'", start+1);
		// With no closing quote, or one that ends the text, the whole rest of the text becomes the
		// token.
		if(x == unparsed.length() -1 || x == -1) { // No more tokens, or no closing quote
			cursor = query.length();
			return unparsed;
		} else {
			// Keep reading 'til we find a likely token
			do { x++; } while(x != unparsed.length() && unparsed.charAt(x) == ' ');
			if(x == unparsed.length()) {
				cursor = query.length();
				return unparsed.substring(0, unparsed.indexOf("'", start+1)+1);
			}
			else if(isKeyword(unparsed, x)) {
				// unparsed begins at cursor, so adding the closing quote's offset plus one leaves
				// cursor just past that quote.
				cursor += unparsed.indexOf("'", start+1)+1;
				return unparsed.substring(0, unparsed.indexOf("'", start+1)+1);
			} else return readQuoted(unparsed, unparsed.indexOf("'", start+1));
		}
	}

	private static boolean isKeyword(String data, int cursor) {
		String token;
		int end = data.indexOf(" ", cursor+1);
		// The word runs from the given index to the next space; anything starting with ')' also
		// counts, so a quoted value may be followed directly by a closing parenthesis.
		token = data.substring(cursor, end == -1 ? data.length() : end);
		return(token.equals("OR") || token.equals("AND") || token.equals("LIMIT")
			|| token.equals("BY_ASC") || token.equals("BY_DESC") || token.startsWith(")"));
	}


	private void addToken(String token) {
		tokens.addElement(token);
	}

}
