/*
 * An order expression leaf that yields a fixed number whatever s and n are; toString prints that
 * number.
 */
package net.dalvebex.checkPPML;

class ConstantExpression extends OrderExpression {
    private int value;

    public ConstantExpression(int value) {
        this.value=value;
    }

    public int calculate(int s,int n) {
        return value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
