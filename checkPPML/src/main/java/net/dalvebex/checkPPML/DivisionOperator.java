/*
 * Integer division operator for order expressions, at priority 2.
 */
package net.dalvebex.checkPPML;

class DivisionOperator extends Operator {
    /**
     * Truncates toward zero, so 7/2 gives 3; a zero divisor throws ArithmeticException.
     */
    public int calculate(int arg1,int arg2) {
        return arg1/arg2;
    }

    public int getPriority() {
        return 2;
    }

    public String toString() {
        return "/";
    }
}
