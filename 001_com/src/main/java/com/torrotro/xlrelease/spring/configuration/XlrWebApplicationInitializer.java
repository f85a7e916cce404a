/*
 * Prepares the Spring environment before the context uses it. initialize activates profiles based
 * on the cluster setting, installs a conversion service that decrypts encrypted string values, and
 * registers two classpath property sources. The default HOCON config is added at lowest
 * precedence, and the server configuration file is inserted directly ahead of it. A loading
 * failure is logged rather than rethrown, so startup goes on with whatever sources were already
 * added.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.spring.HoconPropertySourceFactory;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.DefaultPropertySourceFactory;
import org.springframework.core.io.support.EncodedResource;

/**
 * Sets up active profiles, the password converter and the property sources of the web application context.
 */
public class XlrWebApplicationInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {


    private static final Logger LOGGER = LoggerFactory.getLogger(XlrWebApplicationInitializer.class);

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        addProfiles(environment);
        addConverters(environment);
        addPropertySources(environment);
    }

    private void addPropertySources(ConfigurableEnvironment environment) {
        try {
            HoconPropertySourceFactory hoconPropertySourceFactory = new HoconPropertySourceFactory();
            // Parses the classpath resource named by XlrConfig.defaultConfigName as HOCON.
            PropertySource propertySource = hoconPropertySourceFactory.createPropertySource(XlrConfig.defaultConfigName(),
              new EncodedResource(new ClassPathResource(XlrConfig.defaultConfigName())));
            // addLast gives it the lowest precedence, behind every source already in the
            // environment.
            environment.getPropertySources().addLast(propertySource);
            // The server configuration file is added before the default config, so the server
            // configuration wins for keys present in both.
            DefaultPropertySourceFactory defaultPropertySourceFactory = new DefaultPropertySourceFactory();
            // DefaultPropertySourceFactory reads the file in properties format, not as HOCON.
            PropertySource defaultPS = defaultPropertySourceFactory.createPropertySource("xl-release-server.conf",
              new EncodedResource(new ClassPathResource("xl-release-server.conf")));
            environment.getPropertySources().addBefore(propertySource.getName(), defaultPS);
        } catch (IOException e) {
            // If the second file fails to load, the HOCON source added just before stays in place.
            LOGGER.error("Some properties might not be loaded correctly, see following stacktrace", e);
        }
    }

    private void addProfiles(ConfigurableEnvironment environment) {
        XlrConfig bootConfig = XlrConfig.getInstance();
        // In cluster mode two profiles are activated: the generic cluster profile and the
        // config-option string of the configured cluster mode.
        if (bootConfig.isClusterEnabled()) {
            LOGGER.info(String.format("Running in cluster mode: %s", bootConfig.clusterMode().configOption()));
            environment.addActiveProfile(XlrProfiles.CLUSTER);
            environment.addActiveProfile(bootConfig.clusterMode().configOption());
        } else {
            LOGGER.info("Running in standalone mode");
            environment.addActiveProfile(XlrProfiles.DEFAULT);
        }
    }

    /**
     * Registers a converter that decrypts encrypted string property values.
     */
    private void addConverters(ConfigurableEnvironment environment) {
        // Replaces the environment's conversion service with Spring's default converters plus the
        // password converter.
        DefaultConversionService conversionService = new DefaultConversionService();
        conversionService.addConverter(new PasswordConverter());
        environment.setConversionService(conversionService);
    }

    private class PasswordConverter implements ConditionalGenericConverter {

        /**
         * Filled on each getConvertibleTypes call; because it is a HashSet of equal pairs, it
         * never holds more than one String-to-String pair.
         */
        private Set<GenericConverter.ConvertiblePair> convertiblePairs = new HashSet<GenericConverter.ConvertiblePair>();

        @Override
        public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
            TypeDescriptor stringDescriptor = TypeDescriptor.valueOf(String.class);
            // Uses reference equality, so it matches only when both descriptors are the same
            // instances that TypeDescriptor.valueOf returns for String.
            return sourceType == stringDescriptor && targetType == stringDescriptor;
        }

        @Override
        public Set<GenericConverter.ConvertiblePair> getConvertibleTypes() {
            convertiblePairs.add(new GenericConverter.ConvertiblePair(String.class, String.class));
            return convertiblePairs;
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
            // Null passes through. A value that the encrypter does not recognise as encoded and
            // decryptable is returned unchanged, so plain-text properties still work.
            if (source == null) {
                return null;
            } else if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(source.toString())) {
                return PasswordEncrypter.getInstance().decrypt(source.toString());
            }
            return source;
        }
    }

}
