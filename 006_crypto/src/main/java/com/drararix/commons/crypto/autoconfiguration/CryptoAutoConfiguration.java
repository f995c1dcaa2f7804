/*
 * Spring configuration that builds three beans: a password hasher, a license checker and the
 * license aspect. The aspect gets its WQLicense by autowiring, so the license bean must exist in
 * the same context.
 */
package com.drararix.commons.crypto.autoconfiguration;

import com.drararix.commons.crypto.annotation.LicenseAspect;
import com.drararix.commons.crypto.hash.DefaultHash;
import com.drararix.commons.crypto.util.SimpleByteSource;
import com.drararix.commons.crypto.util.WQLicense;
import com.drararix.commons.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CryptoAutoConfiguration {

    @Value("${commons.crypto.user.pwd.salt:123456}")
    private String salt;

    @Value("${commons.licenseClassMethod:}")
    private String licenseClassMethod;


    /**
     * Salted SHA-512 hasher run for 1024 iterations, using only the configured private salt and no
     * random public salt.
     */
    @Bean
    public DefaultHash baseHash() {
        DefaultHash hash = new DefaultHash();
        hash.setHashAlgorithmName("SHA-512");
        hash.setPrivateSalt(new SimpleByteSource(salt));
        hash.setGeneratePublicSalt(false);
        hash.setHashIterations(1024);
        return hash;
    }

    /**
     * Replaces the injected salt, but only takes effect if it is called before baseHash builds the
     * hasher.
     */
    public void setSalt(String salt) {
        this.salt = salt;
    }

    @Bean
    public WQLicense license() {
        WQLicense wqLicense = new WQLicense();
        return wqLicense;
    }

    @Bean
    public LicenseAspect licenseAspect() {
        Set<String> sets = new HashSet<String>();
        // StringUtils.split treats runs of commas as one separator and drops empty tokens, so
        // "a,,b" gives {a, b} and the default empty property gives an empty set.
        licenseClassMethod = StringUtil.trimAll(licenseClassMethod);
        for (String s : StringUtils.split(licenseClassMethod, ",")) {
            sets.add(s);
        }
        return new LicenseAspect(sets);
    }
}
