/*
 * Substitutes for s: the replacement is evaluated with the incoming s and n, and its result
 * becomes orig's s while n passes through unchanged. For example, with orig SExpression the result
 * is simply the replacement's value.
 */
package net.dalvebex.checkPPML;

class ReplaceSExpression extends OrderExpression {
    private OrderExpression orig, replacement;

    public ReplaceSExpression(OrderExpression orig,
                              OrderExpression replacement) {
        this.orig = orig;
        this.replacement = replacement;
    }

    public int calculate(int s, int n) {
        return orig.calculate(replacement.calculate(s, n), n);
    }

    public String toString() {
        return orig + "[s->" + replacement + "]";
    }
}
