/*
 * Expression for n: calculate ignores s and returns n, so calculate(3, 7) gives 7.
 */
package net.dalvebex.checkPPML;

class NExpression extends OrderExpression {

	public NExpression() {
		super();
	}

	/* 
	 * @see OrderExpression#calculate(int, int)
	 */
	@Override
	public int calculate(int s, int n) {
		return n;
	}

	@Override
	public String toString() {
		return "n";
	}

}
