/*
 * Spring AOP advisor that applies the lock interceptor as advice to methods chosen by a combined
 * pointcut. The advice is fixed at construction, and the bean factory reaches it only when it can
 * accept one.
 */
package com.drararix.commons.cache.lock.aop;

import com.drararix.commons.cache.anonation.CacheableWithLock;

import lombok.NonNull;

import org.aopalliance.aop.Advice;
import org.springframework.aop.Pointcut;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.ComposablePointcut;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class LockAnnotaionAdvisor extends AbstractPointcutAdvisor implements BeanFactoryAware {

    private Advice advice;
    private Pointcut pointcut;

    public LockAnnotaionAdvisor(@NonNull LockAnnotaionInterceptor lockAnnotaionInterceptor) {
        this.advice = lockAnnotaionInterceptor;
        this.pointcut = buildPointcut();
    }

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public Advice getAdvice() {
        return advice;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Forwards the factory only when the interceptor implements BeanFactoryAware; otherwise
        // nothing happens.
        if (this.advice instanceof BeanFactoryAware) {
            ((BeanFactoryAware) this.advice).setBeanFactory(beanFactory);
        }
    }

    private Pointcut buildPointcut() {
        // Matches every method of a class carrying CacheableWithLock, and the true flag also
        // checks inherited annotations.
        Pointcut cpc = new AnnotationMatchingPointcut(CacheableWithLock.class, true);
        Pointcut mpc = AnnotationMatchingPointcut.forMethodAnnotation(CacheableWithLock.class);

        AspectJExpressionPointcut apc = new AspectJExpressionPointcut();
        apc.setExpression("execution( * com.woqu..*Service.*(..)) ");

        // This is a union, so a method is advised when any one of the three pointcuts matches.
        // Methods of Service-named classes under the expression's package are therefore advised
        // even without the annotation.
        return new ComposablePointcut(cpc).union(mpc).union((Pointcut) apc);
    }


}
