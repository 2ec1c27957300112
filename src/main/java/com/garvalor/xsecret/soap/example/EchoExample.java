/*
 * Publishes the Echo service and builds a proxy for it at the same address, each with its own CXF
 * interceptor. main uses both in one process: it serves, echoes each argument through the stamped
 * client, then waits for Enter before stopping the server and the default bus.
 */
package com.garvalor.xsecret.soap.example;

import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

import com.garvalor.xsecret.soap.interceptor.DactylogramInterceptor;
import com.garvalor.xsecret.soap.interceptor.HeaderIntercepter;

// Hands the interceptors to CXF: DactylogramInterceptor guards the service, HeaderIntercepter stamps the client
public class EchoExample {

    public static Server publish(String address) {
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setServiceClass(Echo.class);
        factory.setServiceBean(new EchoImpl());
        factory.setAddress(address);
        // On the in chain this interceptor sees each request before EchoImpl, so a request it
        // faults on never reaches echo.
        factory.getInInterceptors().add(new DactylogramInterceptor());
        return factory.create();
    }

    public static Echo client(String address) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(Echo.class);
        factory.setAddress(address);
        factory.getOutInterceptors().add(new HeaderIntercepter());
        return (Echo) factory.create();
    }

    public static void main(String[] args) throws Exception {
        // Defaults to a fixed local port unless the address system property is set; publish and
        // client must use the same value.
        String address = System.getProperty("address", "http://localhost:9000/echo");
        Server server = publish(address);
        Echo echo = client(address);
        for (String arg : args) {
            System.out.println(echo.echo(arg));
        }
        System.out.println("Serving at " + address + "; press Enter to stop.");
        System.in.read();
        server.destroy();
        BusFactory.getDefaultBus().shutdown(true);
    }
}
