package com.drararix.commons.cache.lock.aop;

import java.lang.reflect.Method;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * SpEL context of one call: each argument is a variable under its parameter name (#id), the method is
 * the root object. Null names or arguments leave the variables unset.
 */
public class AspectExpressContext {

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private final StandardEvaluationContext context;

    public AspectExpressContext(Method method, String[] paramNames, Object[] args) {
        context = new StandardEvaluationContext(method);
        if (paramNames != null && args != null) {
            for (int i = 0; i < paramNames.length && i < args.length; i++) {
                context.setVariable(paramNames[i], args[i]);
            }
        }
    }

    /**
     * Throws ParseException or EvaluationException for a bad expression.
     */
    public String getValue(String spel) {
        return PARSER.parseExpression(spel).getValue(context, String.class);
    }
}
