/*
 * Five shared operator instances for the order-expression parser; getInstance maps a character to
 * one of them, or returns null for any other character, which the parser reports as a missing
 * operator. getPriority drives its precedence.
 */
package net.dalvebex.checkPPML;

abstract class Operator {
	public static final Operator MUL = new MultiplicationOperator();
	public static final Operator DIV = new DivisionOperator();
	public static final Operator ADD = new AdditionOperator();
	public static final Operator SUB = new SubtractionOperator();
	public static final Operator MOD = new ModulusOperator();
	
	protected Operator () {
	}
	
	abstract public int calculate(int a, int b);
	abstract public int getPriority();
	
	public static final Operator getInstance(char c) {
		switch (c) {
		case '+':
			return ADD;
		case '-':
			return SUB;
		case '*':
			return MUL;
		case '/':
			return DIV;
		case '%':
			return MOD;
		default:
			return null;
		}
	}
}
