/*
 * Boots the type descriptors and a new password key, then loads the server's Spring XML context,
 * adds its own data source and configuration beans, and refreshes it. The beans have to be
 * registered before refresh, since refresh is what creates them. Callers close the returned
 * context.
 */
package com.torrotro.xlrelease;

import javax.crypto.KeyGenerator;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.typesafe.config.ConfigFactory;

/**
 * The server's own Spring context, on an H2 database in memory of the given name; the output of scripts is polled
 * every 10 milliseconds, so that a write of it outside the lock of its release shows.
 */
public class ServerTestContext {

    public static GenericXmlApplicationContext start(String database) throws Exception {
        DescriptorRegistry.boot();
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        // Set only when no configuration exists yet, so one set earlier in the same JVM is kept.
        if (ServerConfiguration.getInstance() == null) {
            ServerConfiguration.setInstance(new ServerConfiguration());
        }
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        context.load("classpath:spring/xlrelease-context.xml");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, and
        // dispose releases the pool when the context closes; a different database name per caller
        // keeps their data apart.
        context.registerBeanDefinition("xlrDataSource", BeanDefinitionBuilder.genericBeanDefinition(JdbcConnectionPool.class)
                .setFactoryMethod("create").addConstructorArgValue("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1").addConstructorArgValue("sa").addConstructorArgValue("")
                .setDestroyMethodName("dispose").getBeanDefinition());
        // The polling interval overrides the loaded configuration, and every other setting falls
        // back to it.
        context.registerBeanDefinition("xlrConfig", BeanDefinitionBuilder.genericBeanDefinition(XlrConfig.class)
                .addConstructorArgValue(ConfigFactory.parseString("xl.durations.scriptOutputPollingInterval = 10 milliseconds")
                        .withFallback(XlrConfig.getInstance().rootConfig())).getBeanDefinition());
        context.refresh();
        return context;
    }
}
