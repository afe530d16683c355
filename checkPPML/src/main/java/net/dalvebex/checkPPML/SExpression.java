/*
 * Order expression that returns its s argument unchanged and prints as "s".
 */
package net.dalvebex.checkPPML;

class SExpression extends OrderExpression {
    public SExpression() {
    }

    public int calculate(int s, int n) {
        return s;
    }

    public String toString() {
        return "s";
    }
}
