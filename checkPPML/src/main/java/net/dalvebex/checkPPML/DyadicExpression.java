/*
 * An order expression node that applies an operator to two subexpressions, both evaluated with the
 * same s and n.
 */
package net.dalvebex.checkPPML;

class DyadicExpression extends OrderExpression {
    private OrderExpression arg1,arg2;
    private Operator op;

    public DyadicExpression(OrderExpression arg1,Operator op,OrderExpression arg2) {
        this.arg1=arg1;
        this.arg2=arg2;
        this.op=op;
    }

    public int calculate(int s,int n) {
        return op.calculate(arg1.calculate(s,n),arg2.calculate(s,n));
    }

    /**
     * The result is always parenthesised, so dividing the constants 6 and 2 prints as (6/2).
     */
    public String toString() {
        return "("+arg1+op+arg2+")";
    }
}
