/*
 * Sets up a Camel route that takes messages from a direct endpoint and sends each one to an
 * instance of a named service, found through ZooKeeper and picked by a Ribbon load balancer. The
 * setters hold the settings that configure reads, so they must all be set before Camel calls
 * configure. Failed exchanges are redelivered up to the retry count, and the extra parameters
 * become a query string added to every target URL.
 */
package com.quavolix;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.ribbon.RibbonConfiguration;
import org.apache.camel.component.ribbon.cloud.RibbonServiceLoadBalancer;

public class RavenLoadBalanceRouteBuilder extends RouteBuilder {

    /**
     * Passed to maximumRedeliveries; the default of zero means a failed call is not redelivered.
     */
    private int retryAttempts;
    private String zooKeeperConnectionString;
    private String basePath;
    /**
     * Camel component that sends the call; it stays "http" unless setComponent changes it.
     */
    private String component = "http";
    private RibbonConfiguration ribbonconfiguration;
    private Map<String, Object> extraParameters;
    private String serviceName;
    /**
     * Given to the redelivery policy as its back-off multiplier.
     */
    private double backOfMultiplier;

    @Override
    public void configure() {
        // The query string is built once here, so changes to extraParameters after configure runs
        // do not reach the route.
        String extraQuery = concatenateMapKeyValues(extraParameters);

        // This handler covers every exception thrown in the routes this builder defines, logging
        // each retry at WARN.
        onException(Exception.class)
                .maximumRedeliveries(retryAttempts)
                .backOffMultiplier(backOfMultiplier)
                .retryAttemptedLogLevel(LoggingLevel.WARN);

        from("direct:raven-db-api")
                .serviceCall()
                .name(serviceName)
                .expression().simple("http://${header.CamelServiceCallServiceHost}:${header.CamelServiceCallServicePort}?timeout=100"+extraQuery)
                .loadBalancer(new RibbonServiceLoadBalancer(ribbonconfiguration))
                .zookeeperServiceDiscovery(zooKeeperConnectionString, basePath)
                .component(component)
        .end();
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    public String getZooKeeperConnectionString() {
        return zooKeeperConnectionString;
    }

    public void setZooKeeperConnectionString(String zooKeeperConnectionString) {
        this.zooKeeperConnectionString = zooKeeperConnectionString;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public RibbonConfiguration getRibbonconfiguration() {
        return ribbonconfiguration;
    }

    public void setRibbonconfiguration(RibbonConfiguration ribbonconfiguration) {
        this.ribbonconfiguration = ribbonconfiguration;
    }

    // Builds the extra query parameters appended after the timeout parameter; list values are comma-joined.
    private String concatenateMapKeyValues(Map<String, Object> map) {
        try {
            final StringBuilder sb = new StringBuilder(4096);
            // A null map gives an empty string, so only the timeout parameter is sent.
            if (map != null) {
                for (Map.Entry<String, Object> stringObjectEntry : map.entrySet()) {
                    sb.append('&').append(stringObjectEntry.getKey()).append('=');
                    if (stringObjectEntry.getValue() instanceof List) {
                        // List elements are joined as given, without URL encoding, so ["1","2"]
                        // under key b yields "&b=1,2".
                        sb.append(String.join(",", (List<String>) stringObjectEntry.getValue()));
                    } else {
                        String value = stringObjectEntry.getValue().toString();
                        // Other values are URL encoded as UTF-8, so "x y" becomes "x+y".
                        sb.append(URLEncoder.encode(value, "UTF-8"));
                    }
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch only wraps the checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    public Map<String, Object> getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(Map<String, Object> extraParameters) {
        this.extraParameters = extraParameters;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public double getBackOfMultiplier() {
        return backOfMultiplier;
    }

    public void setBackOfMultiplier(double backOfMultiplier) {
        this.backOfMultiplier = backOfMultiplier;
    }
}
