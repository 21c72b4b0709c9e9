/*
 * Callers add variables or functions to the builder, then call build() and set variable values
 * before evaluating.
 */
package expression;

import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Builds an evaluable expression from formula text, such as the functions of calc_functions.
 * The work is done by exp4j.
 */
public class ExpressionEvaluator extends ExpressionBuilder {

    public ExpressionEvaluator(String expression) {
        super(expression);
    }
}
