/*
 * JUnit tests of RavenLoadBalanceRouteBuilder against HTTP instances registered in one embedded
 * ZooKeeper, which is shared by all tests. Each test uses its own service name, so instances that
 * other tests registered under /raven are not picked up. The route helper registers the instances
 * first and then builds and starts a fresh Camel context. Replies echo the instance name and
 * query, so assertions show both which instance answered and what was sent.
 */
package com.quavolix;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.ribbon.RibbonConfiguration;
import org.apache.camel.http.base.HttpOperationFailedException;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.curator.test.TestingServer;
import org.junit.BeforeClass;
import org.junit.Test;

public class RavenLoadBalanceRouteBuilderTest {

    /**
     * Set once before any test, so every route and instance in the class uses the same server.
     */
    private static String zooKeeper;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zooKeeper = new TestingServer().getConnectString();
    }

    // Registers a stand-in instance for each status under the service, and starts a route to them.
    private static ProducerTemplate route(String service, int retryAttempts, Map<String, Object> extraParameters,
            int... statuses) throws Exception {
        // With statuses 200, 200 and service "spread", instances "spread0" and "spread1" are
        // registered, and each reply body starts with that name.
        for (int i = 0; i < statuses.length; i++) {
            RavenDbApiStub.start(zooKeeper, "/raven", service, service + i, statuses[i]);
        }
        RavenLoadBalanceRouteBuilder builder = new RavenLoadBalanceRouteBuilder();
        builder.setServiceName(service);
        builder.setZooKeeperConnectionString(zooKeeper);
        builder.setBasePath("/raven");
        builder.setRibbonconfiguration(new RibbonConfiguration());
        builder.setRetryAttempts(retryAttempts);
        builder.setExtraParameters(extraParameters);
        CamelContext context = new DefaultCamelContext();
        context.addRoutes(builder);
        context.start();
        return context.createProducerTemplate();
    }

    /**
     * Any failure of the route reaches the caller as CamelExecutionException.
     */
    private static String call(ProducerTemplate template) {
        return template.requestBody("direct:raven-db-api", null, String.class);
    }

    @Test
    public void spreadsRequestsOverTheRegisteredInstances() throws Exception {
        // The replies are compared as sets, so two calls must reach both instances once each, in
        // either order.
        ProducerTemplate template = route("spread", 0, null, 200, 200);
        assertEquals(new HashSet<>(Arrays.asList("spread0 timeout=100", "spread1 timeout=100")),
                new HashSet<>(Arrays.asList(call(template), call(template))));
    }

    @Test
    public void sendsTheExtraParameters() throws Exception {
        Map<String, Object> extraParameters = new LinkedHashMap<>();
        extraParameters.put("name", "a b");
        extraParameters.put("ids", Arrays.asList("1", "2"));
        // The expected query has keys in alphabetical order, the space as "+", the list joined by
        // commas, and timeout=100.
        assertEquals("extra0 ids=1,2&name=a+b&timeout=100", call(route("extra", 0, extraParameters, 200)));
    }

    @Test
    public void redeliversFailedRequestsOnlyWithRetryAttempts() throws Exception {
        // retry0 answers 500 and retry1 answers 200, so with one retry both calls must end with
        // retry1's reply.
        ProducerTemplate retrying = route("retry", 1, null, 500, 200);
        assertEquals("retry1 timeout=100", call(retrying));
        assertEquals("retry1 timeout=100", call(retrying));

        // With no retries, at least one of the two calls is expected to reach once0, and its 500
        // must surface as HttpOperationFailedException.
        ProducerTemplate once = route("once", 0, null, 500, 200);
        try {
            call(once);
            call(once);
            fail("no request failed");
        } catch (CamelExecutionException e) {
            assertTrue(e.getCause() instanceof HttpOperationFailedException);
        }
    }
}
