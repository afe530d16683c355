/*
 * Parses and evaluates integer formulas in the two variables s and n, built from unsigned decimal
 * constants, parentheses and the five Operator symbols. parse walks the string with a shared
 * Offset and builds ConstantExpression, SExpression, NExpression and DyadicExpression nodes.
 * replaceS and replaceN wrap a tree so that one variable is substituted by another expression.
 * Subclasses supply calculate.
 */
package net.dalvebex.checkPPML;

public class OrderExpression {
	/**
	 * Command-line check: the arguments are s, n, the expression and an optional expression
	 * substituted for s; the result goes to standard error.
	 */
	public static void main(String[] args) {
		int s = Integer.parseInt(args[0]);
		int n = Integer.parseInt(args[1]);
		String expr = args[2];
		String replace = null;
		if (args.length > 3) {
			replace = args[3];
		}
		try {
			OrderExpression o = parse(expr);
			if (replace != null) {
				o = o.replaceS(replace);
			}
			System.err.println("s = " + s + ", n = " + n + ", expr = " + expr + ", parse = " + o + ", result = " + o.calculate(s, n));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the whole string; any unconsumed leftover after the inner parse is reported as an
	 * unexpected closing parenthesis.
	 */
	public static OrderExpression parse(String expr) throws Exception {
		Offset offset = new Offset(0);
		skipWhiteSpace(expr, offset);
		OrderExpression result = parse(expr, offset, 0);
        if (offset.value() < expr.length()) {
            throw new Exception("Unexpected ) at offset " + offset.value() + " in expression \"" + expr + "\"");
        }
        return result;
	}
	
	/**
	 * Precedence climbing: reads one operand, then keeps folding in operators whose priority
	 * exceeds priority. The recursive call for the right operand stops at operators of equal or
	 * lower priority, which makes chains left-associative; with a positive priority for '-',
	 * "1-2-3" becomes (1-2)-3.
	 */
	public static OrderExpression parse(String expr, Offset offset, int priority) throws Exception {
		int length = expr.length();
		char c;
		OrderExpression result = null; 
		
		if (offset.value() >= length) {
			throw new Exception("Expected an operand at offset " + (offset.value() + 1) + " in expression \"" + expr + "\"");
		} else {
			c = expr.charAt(offset.value());
		}
		// Multi-digit constants accumulate in int, and values past Integer.MAX_VALUE wrap. There
		// is no sign, since '-' is only read as an operator, so "-1" fails as a missing operand.
		if (c  >= '0' && c <= '9') {
			int value = c - '0';
			offset.inc();
			while(offset.value() < length) {
				c = expr.charAt(offset.value());
				if (c  >= '0' && c <= '9') {
					value = value * 10 + (c - '0');
					offset.inc();
				} else {
					break;
				}
			}
			result = new ConstantExpression(value);
		} else if (c == 's') {
			offset.inc();
			result = new SExpression();
		} else if (c == 'n') {
			offset.inc();
			result = new NExpression();
		} else if (c == '(') {
			// The nested parse starts again at level 0 and returns at the ')', which is consumed
			// here; reaching the end instead means the parenthesis was never closed.
			offset.inc();
			skipWhiteSpace(expr, offset);
			result = parse(expr, offset, 0);
			if (offset.value() >= length) {
				throw new Exception("Expected ) at offset " + (offset.value() + 1) + " in expression \"" + expr + "\"");
			}
			offset.inc();
		} else {
			throw new Exception("Expected an operand at offset " + (offset.value() + 1) + " in expression \"" + expr + "\"");
		}
		skipWhiteSpace(expr, offset);
		while (offset.value() < length) {
			c = expr.charAt(offset.value());
			// The ')' is left for the enclosing '(' branch to consume, or for the top-level parse
			// to reject.
			if (c == ')') {
				return result;
			}
			Operator op = Operator.getInstance(c);
			if (op != null) {
				if (op.getPriority() > priority) {
					offset.inc();
					skipWhiteSpace(expr, offset);
					result = new DyadicExpression(result, op, parse(expr, offset, op.getPriority()));
					skipWhiteSpace(expr, offset);
				} else {
					return result;
				}
			} else {
				throw new Exception("Expected an operator at offset " + (offset.value() + 1) + " in expression \"" + expr + "\"");
			}
		}
		return result;
	}
	
	/**
	 * Only space, tab, CR and LF count as white space.
	 */
	private static void skipWhiteSpace(String expr, Offset offset) {
		int length = expr.length();
		while(offset.value() < length) {
			char c = expr.charAt(offset.value());
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				offset.inc();
			} else {
				break;
			}
		}
	}
	
	public OrderExpression replaceS(String expr) throws Exception {
		return new ReplaceSExpression(this, parse(expr));
	}
	
	public OrderExpression replaceS(OrderExpression expr) {
		return new ReplaceSExpression(this, expr);
	}
	
	public OrderExpression replaceN(String expr) throws Exception {
		return new ReplaceNExpression(this, parse(expr));
	}
	
	public OrderExpression replaceN(OrderExpression expr) {
		return new ReplaceNExpression(this, expr);
	}
	
	/**
	 * The base value is 0; the node subclasses built by parse supply the real evaluation.
	 */
	public int calculate(int s, int n) {
		return 0;
	}
	
	public static OrderExpression constant(int value) {
		return new ConstantExpression(value);
	}

	public OrderExpression add(OrderExpression expr) {
		return new DyadicExpression(this, Operator.ADD, expr);
	}
}
