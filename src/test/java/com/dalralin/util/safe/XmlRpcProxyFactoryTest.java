/*
 * Before each test, a real Apache XML-RPC server is started on the loopback address with a single
 * handler behind one method name. An XmlRpcClient pointed at it is then wrapped by
 * XmlRpcProxyFactory into a Calculator proxy. The tests drive that proxy for a normal call, a
 * server fault, and Object methods in verbose mode. The @After hook shuts the server down, so
 * every test gets a fresh server and port.
 */
package com.dalralin.util.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.dalralin.backup.server.facade.ServerException;

import java.net.InetAddress;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XmlRpcProxyFactoryTest {
    public interface Calculator {
        int add(int a, int b) throws ServerException;
    }

    private WebServer server;

    private XmlRpcProxyFactory factory;

    private Calculator calculator;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getPort once the
        // server has started.
        server = new WebServer(0, InetAddress.getByName("127.0.0.1"));
        // A negative first argument makes the handler throw, which the server returns as a fault;
        // e.g. add(-1, 3) faults with "negative" instead of returning 2.
        XmlRpcHandler add = request -> {
            int a = (Integer) request.getParameter(0);
            if (a < 0) {
                throw new XmlRpcException("negative");
            }
            return a + (Integer) request.getParameter(1);
        };
        server.getXmlRpcServer().setHandlerMapping(name -> {
            // Only the exact string Class.getName() plus "add", i.e.
            // "com.dalralin.util.safe.XmlRpcProxyFactoryTest$Calculator" followed directly by
            // "add", reaches the handler. The call tests pass only if the proxy builds method
            // names that way; any other name faults with "no method".
            if (!name.equals(Calculator.class.getName() + "add")) {
                throw new XmlRpcException("no method " + name);
            }
            return add;
        });
        // Started before the client URL is built, because the port is only known once the server
        // socket is bound.
        server.start();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL("http://127.0.0.1:" + server.getPort() + "/"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        factory = new XmlRpcProxyFactory(client);
        calculator = (Calculator) factory.createProxy(Calculator.class);
    }

    @After
    public void stop() {
        // Runs even when a test fails, releasing the port and server thread before the next test's
        // start().
        server.shutdown();
    }

    @Test
    public void callsTheServerAndConvertsTheResult() throws Exception {
        // 2 + 3 goes through the server and comes back as the int 5.
        assertEquals(5, calculator.add(2, 3));
    }

    @Test
    public void aServerFaultReachesTheCallerAsServerException() {
        // The fault from a negative argument must surface as the interface's declared
        // ServerException, not as an XmlRpcException.
        assertThrows(ServerException.class, () -> calculator.add(-1, 3));
    }

    @Test
    public void inVerboseModeObjectMethodsAreAnsweredLocally() {
        // Any call reaching the server under a name other than the add method faults. These
        // assertions therefore pass only if toString and hashCode are answered by the proxy
        // itself.
        factory.setVerbose(true);
        assertNotNull(calculator.toString());
        assertEquals(calculator.hashCode(), calculator.hashCode());
    }
}
