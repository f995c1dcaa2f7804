/*
 * Guards every method annotated with Licenseable. Before such a method runs, the aspect pulls a
 * customer id from its arguments and asks the injected WQLicense whether that id passes. If the
 * check passes, the call goes on; otherwise it fails with a LicenseException.
 */
package com.drararix.commons.crypto.annotation;

import com.drararix.commons.core.base.AbstractBase;
import com.drararix.commons.crypto.ex.LicenseException;
import com.drararix.commons.crypto.util.WQLicense;

import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class LicenseAspect {

    private Logger logger = LoggerFactory.getLogger(LicenseAspect.class);

    @Autowired
    private WQLicense license;

    private Set<String> sets;

    public LicenseAspect(Set<String> sets) {
        this.sets = sets;
    }

    @Pointcut("execution(@Licenseable * *.*(..))")
    public void doLicense() {
    }

    @Around("doLicense()")
    public Object validateLicense(ProceedingJoinPoint joinPoint) throws Throwable {
        return processJointPoint(joinPoint);
    }

    /**
     * Takes the cid of the first AbstractBase argument whose cid is non-null, so args (null, bean
     * with null cid, bean with cid 7) give 7. If none qualifies, cid stays null and is still
     * passed to isCheck.
     */
    private Object processJointPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        Long cid = null;
        for (int i = 0; i < args.length; i++) {
            if (null != args[i] && args[i] instanceof AbstractBase) {
                AbstractBase bean = (AbstractBase) args[i];
                if (null != bean.getCid()) {
                    cid = bean.getCid();
                    break;
                }
            }
        }

        // A failed check stops the call before the target method runs and surfaces the message key
        // to the caller.
        if (!license.isCheck(cid)) {
            logger.error("license is invalid");
            throw new LicenseException("cc_license_failed");
        }
        return joinPoint.proceed();
    }

}
