/*
 * Binary minus operator: calculate returns arg1 minus arg2, at priority 1.
 */
package net.dalvebex.checkPPML;

class SubtractionOperator extends Operator {
    public int calculate(int arg1,int arg2) {
        return arg1-arg2;
    }

    public int getPriority() {
        return 1;
    }

    public String toString() {
        return "-";
    }
}
