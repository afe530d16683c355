/*
 * Substitutes for n: the replacement is evaluated with the incoming s and n, and its result is
 * passed to orig as n while s passes through unchanged. For example, orig SExpression ignores n,
 * so it returns s whatever the replacement is.
 */
package net.dalvebex.checkPPML;

class ReplaceNExpression extends OrderExpression {
    private OrderExpression orig, replacement;

    public ReplaceNExpression(OrderExpression orig,
                              OrderExpression replacement) {
        this.orig = orig;
        this.replacement = replacement;
    }

    public int calculate(int s, int n) {
        return orig.calculate(s, replacement.calculate(s, n));
    }

    public String toString() {
        return orig + "[n->" + replacement + "]";
    }
}
