// Stand-in for one instance of the remote Raven DB API, which can't be had here: an HTTP server on
// localhost, registered in ZooKeeper, that answers every request with its name and the query it got.
package com.quavolix;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;

public class RavenDbApiStub {

    public static void start(String zooKeeper, String basePath, String serviceName, String name, int status) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (name + " " + exchange.getRequestURI().getQuery()).getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        CuratorFramework curator = CuratorFrameworkFactory.newClient(zooKeeper, new RetryOneTime(100));
        curator.start();
        ServiceDiscoveryBuilder.builder(Void.class).client(curator).basePath(basePath)
                .thisInstance(ServiceInstance.<Void>builder().name(serviceName).address("localhost")
                        .port(server.getAddress().getPort()).build())
                .build().start();
    }
}
