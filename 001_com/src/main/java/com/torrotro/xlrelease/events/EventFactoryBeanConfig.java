/*
 * Registers a Spring bean, named by EVENT_FACTORY_BEAN, that uses Java's ServiceLoader to list
 * every XLReleaseEventListener implementation declared on the classpath; EventListenerRegister
 * injects that list by this name.
 */
package com.torrotro.xlrelease.events;

import org.springframework.beans.factory.serviceloader.ServiceListFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EventFactoryBeanConfig {

    public static final String EVENT_FACTORY_BEAN = "eventFactoryBean";

    @Bean(name = EVENT_FACTORY_BEAN)
    public ServiceListFactoryBean serviceListFactoryBean() {
        ServiceListFactoryBean serviceListFactoryBean = new ServiceListFactoryBean();
        serviceListFactoryBean.setServiceType(XLReleaseEventListener.class);

        return serviceListFactoryBean;
    }
}
