package com.drararix.commons.cache.lock.aop;

import com.drararix.commons.cache.anonation.CacheableWithLock;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.ParseException;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Evaluates the CacheableWithLock key expression for each intercepted call.
 */
public class LockAnnotaionInterceptor implements MethodInterceptor {
    private Logger logger = LoggerFactory.getLogger(LockAnnotaionInterceptor.class);
    private ParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // The annotation is read from the invoked method itself, not from its class; a method
        // matched without it (class annotation or the Service pointcut) just runs.
        CacheableWithLock annotaion = invocation.getMethod().getAnnotation(CacheableWithLock.class);
        if (annotaion == null) {
            return invocation.proceed();
        }
        String[] cacheNames = annotaion.cacheNames();

        Method targetMethod = invocation.getMethod();
        // The names can be null when the class carries no parameter name metadata.
        String[] parametersName = parameterNameDiscoverer.getParameterNames(targetMethod);
        AspectExpressContext context = new AspectExpressContext(targetMethod, parametersName, null);

        // evaluates the key expression and only logs it, then runs the target method
        try {
            // Parse and evaluation failures are swallowed, so a bad or blank key expression never
            // fails the call.
            String text = context.getValue(annotaion.key());
            logger.info(text);
        } catch (ParseException e) {
        } catch (EvaluationException e) {
        } catch (IllegalStateException e) {
        }

        return invocation.proceed();
    }

    private StandardEvaluationContext setContextVariables(MethodInvocation invocation) {
        StandardEvaluationContext standardEvaluationContext = new StandardEvaluationContext();
        final Object[] args = invocation.getArguments();
        final Method targetMethod = invocation.getMethod();
        String[] parametersName = parameterNameDiscoverer.getParameterNames(targetMethod);
        if (args == null || args.length <= 0) {
            return standardEvaluationContext;
        } else {
            for (int i = 0; i < args.length; i++) {
                standardEvaluationContext.setVariable(parametersName[i], args[i]);
            }
            return standardEvaluationContext;
        }
    }

    private String generateKey(String key, StandardEvaluationContext context) {

        return "";
    }

}
