/*
 * Runs one SMS operation end to end against a loopback HTTP server. The server records the raw
 * SOAP request and answers with a fixed QueryStorageManagerResponse envelope. The client port is
 * built from the bundled WSDL and pointed at that server. The assertions check both directions:
 * the request carries the operation and instance reference, and the reply's returnval text and
 * type attribute come back as the returned reference.
 */
package com.vmware.vim.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.namespace.QName;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;

import org.junit.jupiter.api.Test;

/**
 * L2: an SMS client port sends an operation to the service's address and reads the answer back
 * into its types.
 */
public class SmsPortTypeTest {

   @Test
   public void queryStorageManagerRoundTrip() throws Exception {
      // Carries the request body from the server's handler thread to the test thread.
      AtomicReference<String> request = new AtomicReference<>();
      // Port 0 lets the system pick a free port, which is read back to build the endpoint address.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/sms", exchange -> {
         request.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
         byte[] body = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
               + "<QueryStorageManagerResponse xmlns=\"urn:sms\">"
               + "<returnval type=\"SmsStorageManager\">StorageManager</returnval>"
               + "</QueryStorageManagerResponse></S:Body></S:Envelope>")
               .getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
         // Sends the exact byte length, so the client reads a fixed-size body.
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      try {
         Service service = Service.create(getClass().getResource("/sms.wsdl"),
               new QName("urn:sms", "SmsService"));
         // The request-context override below replaces the WSDL's address, so calls reach the
         // local server.
         SmsPortType port = service.getPort(new QName("urn:sms", "SmsPort"), SmsPortType.class);
         ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
               "http://127.0.0.1:" + server.getAddress().getPort() + "/sms");
         ManagedObjectReference instance = new ManagedObjectReference();
         instance.setType("SmsServiceInstance");
         instance.setValue("ServiceInstance");

         ManagedObjectReference manager = port.queryStorageManager(instance);

         assertTrue(request.get().contains("QueryStorageManager"), request.get());
         assertTrue(request.get().contains("ServiceInstance"), request.get());
         assertEquals("StorageManager", manager.getValue());
         assertEquals("SmsStorageManager", manager.getType());
      } finally {
         // A delay of 0 stops the server at once, even if the test failed.
         server.stop(0);
      }
   }
}
