/*
 * Builds an embedded Jetty server from a ServerConfiguration: a thread pool, one plain or TLS
 * connector and a servlet context with sessions. The context starts a Spring web application
 * context through ContextLoaderListener, sends every request through the Spring Security filter
 * chain bean and maps all paths to one RESTEasy dispatcher. At startup the dispatcher takes the
 * Spring context that the listener made, builds a RESTEasy deployment from its beans with
 * deploymentOf and stores it in the servlet context before RESTEasy's own init runs. The
 * constructor only wires the parts together; nothing listens until start is called.
 */
package com.torrotro.xlrelease;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.DelegatingFilterProxy;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.spring.configuration.XlrWebApplicationInitializer;

/**
 * The embedded HTTP server: Jetty with the Spring context of the server, Spring Security's filter chain and one
 * RESTEasy dispatcher for every JAX-RS resource and provider bean of that context.
 */
public class XLReleaseServer {

    private static final Logger logger = LoggerFactory.getLogger(XLReleaseServer.class);

    private final String productName;
    private final Server server;
    private final ServletContextHandler context;

    public XLReleaseServer(String productName, ServerConfiguration config, String springConfigLocations, String contextRoot,
                           XLReleaseServerLaunchOptions launchOptions, long startTimestamp) {
        this.productName = productName;
        ServerConfiguration.setInstance(config);
        // QueuedThreadPool takes the maximum and then the minimum; a value of zero or below falls
        // back, so max 0 and min 10 give a pool of 150 and 10 threads.
        server = new Server(new QueuedThreadPool(config.getMaxThreads() > 0 ? config.getMaxThreads() : 150,
                config.getMinThreads() > 0 ? config.getMinThreads() : 30));
        // With SSL the connector gets a TLS factory from sslContextFactory; otherwise it serves
        // plain HTTP on the same bind address and port.
        ServerConnector connector = config.isSsl() ? new ServerConnector(server, sslContextFactory(config)) : new ServerConnector(server);
        connector.setHost(config.getHttpBindAddress());
        connector.setPort(config.getHttpPort());
        server.addConnector(connector);

        context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // A null or empty context root serves the application at the root path "/".
        context.setContextPath(contextRoot == null || contextRoot.isEmpty() ? "/" : contextRoot);
        context.setInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, springConfigLocations);
        // ContextLoader applies the named initializer to the Spring context before that context is
        // refreshed.
        context.setInitParameter(ContextLoader.CONTEXT_INITIALIZER_CLASSES_PARAM, XlrWebApplicationInitializer.class.getName());
        context.addEventListener(new ContextLoaderListener());
        // The proxy hands each request to the bean named springSecurityFilterChain in the
        // listener's web context; with only REQUEST dispatches, forwards, includes and error
        // dispatches skip it.
        context.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain")), "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder dispatcher = new ServletHolder(new SpringResteasyDispatcher());
        // A positive init order makes Jetty initialise the servlet at startup instead of on the
        // first request, and the listener has made the Spring context by then, which
        // SpringResteasyDispatcher.init needs.
        dispatcher.setInitOrder(1);
        context.addServlet(dispatcher, "/*");
        server.setHandler(context);
    }

    private static SslContextFactory.Server sslContextFactory(ServerConfiguration config) {
        SslContextFactory.Server factory = new SslContextFactory.Server();
        factory.setKeyStorePath(config.getKeyStorePath());
        factory.setKeyStorePassword(config.getKeyStorePassword());
        factory.setKeyManagerPassword(config.getKeyStoreKeyPassword());
        // Only mutual SSL sets a trust store and requires a client certificate; plain SSL leaves
        // client authentication off.
        if (config.isMutualSsl()) {
            factory.setTrustStorePath(config.getTrustStorePath());
            factory.setTrustStorePassword(config.getTrustStorePassword());
            factory.setNeedClientAuth(true);
        }
        return factory;
    }

    public ServletContextHandler getContext() {
        return context;
    }

    public void start(long startTimestamp) throws Exception {
        server.start();
        // The elapsed time is measured from the timestamp passed here, so it covers whatever the
        // caller did before start as well as the Jetty start itself.
        logger.info("{} has started in {} ms and listens on {}", productName, System.currentTimeMillis() - startTimestamp, server.getURI());
    }

    /**
     * A started RESTEasy deployment of the JAX-RS resources ({@link Path}) and providers ({@link Provider}) that are beans
     * of the context, and of the providers of the code base that are no beans.
     */
    public static ResteasyDeployment deploymentOf(ApplicationContext ctx) {
        ResteasyDeployment deployment = new ResteasyDeployment();
        // Beans are added as instances, so RESTEasy uses the Spring-managed objects with their
        // injected dependencies.
        deployment.getResources().addAll(ctx.getBeansWithAnnotation(Path.class).values());
        deployment.getProviders().addAll(ctx.getBeansWithAnnotation(Provider.class).values());
        // With false the scanner has no default filters, so only classes annotated with @Provider
        // are found, whether or not they are components.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (BeanDefinition provider : scanner.findCandidateComponents("com.torrotro")) {
            // A scanned provider class with no bean of its type is registered by class name for
            // RESTEasy to create; a class with a bean was already added as an instance above, so
            // it is not added twice.
            if (ctx.getBeanNamesForType(ClassUtils.resolveClassName(provider.getBeanClassName(), null)).length == 0) {
                deployment.getProviderClasses().add(provider.getBeanClassName());
            }
        }
        // The deployment is started here, so callers get one that is ready to dispatch.
        deployment.start();
        return deployment;
    }

    /**
     * Serves the JAX-RS resources ({@link Path}) and providers ({@link Provider}) that are beans of the Spring context,
     * and the providers of the code base that are no beans.
     */
    static class SpringResteasyDispatcher extends HttpServletDispatcher {
        @Override
        public void init(ServletConfig servletConfig) throws ServletException {
            WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servletConfig.getServletContext());
            ResteasyDeployment deployment = deploymentOf(ctx);
            // HttpServletDispatcher's init looks for a deployment under this attribute name and
            // uses it instead of building its own, so it must be set before super.init.
            servletConfig.getServletContext().setAttribute(ResteasyDeployment.class.getName(), deployment);
            super.init(servletConfig);
        }
    }
}
