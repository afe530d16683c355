/*
 * Remainder operator with priority 2; its sign follows x, so -7 % 3 is -1.
 */
package net.dalvebex.checkPPML;

class ModulusOperator extends Operator {

	@Override
	public int calculate(int x, int y) {
		return x % y;
	}

	@Override
	public int getPriority() {
		return 2;
	}

	@Override
	public String toString() {
		return "%";
	}
	
}
