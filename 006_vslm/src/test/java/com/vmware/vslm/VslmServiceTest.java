/*
 * Runs one retrieveContent call against a local HTTP server that records the request body and
 * answers with a fixed SOAP envelope. The test then checks both the XML that was sent and the
 * reference that was read back from the response.
 */
package com.vmware.vslm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.ws.BindingProvider;

import org.junit.jupiter.api.Test;

/**
 * L3: the VSLM client, built from its bundled WSDL, sends an operation to the service's address
 * and reads the answer back into its types.
 */
public class VslmServiceTest {

   @Test
   public void retrieveContentRoundTrip() throws Exception {
      AtomicReference<String> request = new AtomicReference<>();
      // Port 0 lets the system pick a free port, which is read back through server.getAddress()
      // when the endpoint is set.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/vslm", exchange -> {
         // The handler runs on a server thread, so the body is passed through an AtomicReference
         // for the test thread to read afterwards.
         request.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
         byte[] body = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
               + "<RetrieveContentResponse xmlns=\"urn:vslm\"><returnval>"
               + "<sessionManager type=\"VslmSessionManager\">SessionManager</sessionManager>"
               + "</returnval></RetrieveContentResponse></S:Body></S:Envelope>")
               .getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
         // The length given here must match the bytes written below, because the body is sent with
         // a fixed length.
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      try {
         // Without this override the proxy would post to the address its WSDL names; the request
         // context points it at the local server instead.
         VslmPortType port = new VslmService().getVslmPort();
         ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
               "http://127.0.0.1:" + server.getAddress().getPort() + "/vslm");
         ManagedObjectReference instance = new ManagedObjectReference();
         instance.setType("VslmServiceInstance");
         instance.setValue("ServiceInstance");

         VslmServiceInstanceContent content = port.retrieveContent(instance);

         assertTrue(request.get().contains("RetrieveContent"), request.get());
         assertTrue(request.get().contains("ServiceInstance"), request.get());
         // Both the text of sessionManager and its type attribute must come through unmarshalling
         // into the reference.
         assertEquals("SessionManager", content.getSessionManager().getValue());
         assertEquals("VslmSessionManager", content.getSessionManager().getType());
      } finally {
         server.stop(0);
      }
   }
}
