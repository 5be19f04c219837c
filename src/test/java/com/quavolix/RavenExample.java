/*
 * Starts an embedded ZooKeeper, registers two raven-db-api HTTP instances under /services that
 * both answer 200, and configures the load-balancing route with retries, back-off and extra query
 * parameters. It then sends four requests through direct:raven-db-api and prints each reply.
 */
package com.quavolix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.ribbon.RibbonConfiguration;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.curator.test.TestingServer;

public class RavenExample {

    public static void main(String[] args) throws Exception {
        // The connect string must be shared by the instances and the route, so both resolve the
        // service in the same ZooKeeper.
        String zooKeeper = new TestingServer().getConnectString();
        // Each instance replies with its name and the query it received, so the printout shows
        // which instance served each call.
        RavenDbApiStub.start(zooKeeper, "/services", "raven-db-api", "instance-a", 200);
        RavenDbApiStub.start(zooKeeper, "/services", "raven-db-api", "instance-b", 200);

        Map<String, Object> extraParameters = new HashMap<>();
        extraParameters.put("database", "raven one");
        extraParameters.put("ids", Arrays.asList("1", "2"));
        RavenLoadBalanceRouteBuilder builder = new RavenLoadBalanceRouteBuilder();
        builder.setServiceName("raven-db-api");
        builder.setZooKeeperConnectionString(zooKeeper);
        builder.setBasePath("/services");
        builder.setRibbonconfiguration(new RibbonConfiguration());
        builder.setRetryAttempts(3);
        builder.setBackOfMultiplier(2);
        builder.setExtraParameters(extraParameters);

        CamelContext context = new DefaultCamelContext();
        context.addRoutes(builder);
        context.start();
        ProducerTemplate template = context.createProducerTemplate();
        for (int i = 0; i < 4; i++) {
            System.out.println(template.requestBody("direct:raven-db-api", null, String.class));
        }
        // None of the servers or the Camel context is stopped, so the JVM is ended explicitly.
        System.exit(0);
    }
}
