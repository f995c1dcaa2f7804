/*
 * Adds extra configuration files to the Spring environment at startup unless config.enabled is
 * true. For every PropertySourceLoader listed in spring.factories, each file extension it supports
 * and both search locations, it resolves an application-* pattern and loads each match. The loaded
 * sources are appended at lowest precedence, so they never override properties already present.
 */
package com.drararix.commons.web.property;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.util.StringUtils;

public class WoktransEnvironmentPostProcessor implements EnvironmentPostProcessor {

    private Logger logger = LoggerFactory.getLogger(WoktransEnvironmentPostProcessor.class);

    private static final String DEFAULT_SEARCH_LOCATIONS = "file:./config/";

    private final ResourcePatternResolver resourceLoad = new PathMatchingResourcePatternResolver();

    private final List<PropertySourceLoader> propertySourceLoaders =
            SpringFactoriesLoader.loadFactories(PropertySourceLoader.class, this.getClass().getClassLoader());

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        Boolean configEnabled = environment.getProperty("config.enabled", Boolean.class);
        final String[] locations = new String[]{"classpath:/config/", DEFAULT_SEARCH_LOCATIONS};
        // Loading runs when the property is missing or false, and is skipped only when it is true.
        if (configEnabled == null || !configEnabled) {
            for (PropertySourceLoader loader : propertySourceLoaders) {
                for (String fileExtensions : loader.getFileExtensions()) {
                    for (String s : locations) {
                        // For example, a loader with extension "yml" and the classpath location
                        // gives "classpath:/config/application-*.yml".
                        final String filePath = s + "application-*." + fileExtensions;
                        String location = StringUtils.cleanPath(filePath);
                        try {
                            Resource[] resources = resourceLoad.getResources(location);
                            for (Resource resource : resources) {
                                logger.info("load filter:{}", location);
                                // The resource file name becomes the property source name, so the
                                // same file name in both locations produces equal names.
                                List<PropertySource<?>> propertySources = loader.load(resource.getFilename(), resource);
                                if (propertySources != null && !propertySources.isEmpty()) {
                                    // addLast first removes any source with the same name, so a
                                    // file-system file replaces a classpath file of that name
                                    // loaded earlier.
                                    propertySources.stream().forEach(environment.getPropertySources()::addLast);
                                }
                            }
                        } catch (Exception e) {
                            // A failure is logged and only skips the current pattern; the
                            // remaining locations and extensions are still tried.
                            logger.error("load property failure, {}", ExceptionUtils.getStackTrace(e));
                        }
                    }
                }
            }
        }
    }
}
