/*
 * Parses and evaluates a string in one recursive-descent pass, with pos as the shared read
 * position. sum handles + and -, product handles * and /, and factor handles signs, parentheses
 * and numbers. Each level calls the next, which gives * and / precedence, e.g. "1+2*3" yields 7.
 */
package org.valrimex.library;

/**
 * Evaluates an arithmetic expression of decimal numbers with + - * /, unary signs and
 * parentheses, e.g. "1700000000000+2*86400000". A malformed expression throws
 * IllegalArgumentException.
 */
public class EvalClass {

	private final String expr;
	private int pos = 0;

	private EvalClass(String expr) {
		this.expr = expr;
	}

	public static double eval(String expr) {
		EvalClass parser = new EvalClass(expr);
		double value = parser.sum();
		// Leftover text is rejected, e.g. "2 3" stops after 2 with pos at the 3.
		parser.skipSpaces();
		if (parser.pos < expr.length())
			throw parser.error();
		return value;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Bad expression at " + pos + ": " + expr);
	}

	private void skipSpaces() {
		while (pos < expr.length() && Character.isWhitespace(expr.charAt(pos)))
			pos++;
	}

	private boolean take(char c) {
		skipSpaces();
		if (pos < expr.length() && expr.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private double sum() {
		double value = product();
		// The loop folds left to right, so "8-2-1" is (8-2)-1 = 5.
		while (true) {
			if (take('+'))
				value += product();
			else if (take('-'))
				value -= product();
			else
				return value;
		}
	}

	private double product() {
		double value = factor();
		while (true) {
			if (take('*'))
				value *= factor();
			else if (take('/'))
				value /= factor();
			else
				return value;
		}
	}

	private double factor() {
		if (take('+'))
			return factor();
		if (take('-'))
			return -factor();
		if (take('(')) {
			double value = sum();
			if (!take(')'))
				throw error();
			return value;
		}
		int start = pos;
		// Only digits and dots are read, so "1.2.3" fails in parseDouble and "1e5" leaves the e
		// for eval to reject.
		while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.'))
			pos++;
		if (start == pos)
			throw error();
		try {
			return Double.parseDouble(expr.substring(start, pos));
		} catch (NumberFormatException e) {
			throw error();
		}
	}
}
