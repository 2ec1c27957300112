/*
 * Publishes one Echo server for the whole class and tests it end to end. A client from
 * EchoExample.client gets its text back. A bare CXF proxy without HeaderIntercepter gets a SOAP
 * fault carrying the interceptor's empty-information message.
 */
package com.garvalor.xsecret.soap.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.ServerSocket;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EchoExampleTest {
    private static String address;
    private static Server server;

    @BeforeClass
    public static void publish() throws Exception {
        // Port 0 picks a free port. The socket closes at the end of the try block, before publish,
        // so the server can then bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            address = "http://localhost:" + socket.getLocalPort() + "/echo";
        }
        server = EchoExample.publish(address);
    }

    @AfterClass
    public static void destroy() {
        server.destroy();
    }

    @Test
    public void stampedClientIsVerified() {
        assertEquals("Alice", EchoExample.client(address).echo("Alice"));
    }

    @Test
    public void unstampedClientGetsFault() {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(Echo.class);
        factory.setAddress(address);
        Echo plain = (Echo) factory.create();
        SOAPFaultException fault = assertThrows(SOAPFaultException.class, () -> plain.echo("Alice"));
        assertEquals("Software Dactylogram Verify that the information can not be empty.", fault.getMessage());
    }
}
