/*
 * Stand-in for the vmomi server runtime: the HTTP server through which callers call the
 * managed objects that the AdapterServer holds. It is the JDK's HTTP server, bound to
 * 127.0.0.1 on the configured port; every path takes the same calls.
 *
 * A call is an HTTP POST of a SOAP-style envelope. Elements are matched by local name, in any
 * namespace; the values are vmodl data in the project's one plain XML form
 * (vmomi.core.soap.impl.XmlMarshaller), one element each, always with xsi:type:
 *
 *   <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"
 *         xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
 *     <soapenv:Body>
 *       <queryProfile>                               the method of the binding interface
 *         <_this type="ProfileManager">ProfileManager</_this>   the managed object: type, id
 *         <resourceType>                             one element per argument, named by the
 *           <ResourceType xsi:type="ResourceType">   method's parameter, holding the value
 *             <resourceType>STORAGE</resourceType>
 *           </ResourceType>
 *         </resourceType>
 *         <profileCategory>
 *           <string xsi:type="string">REQUIREMENT</string>
 *         </profileCategory>
 *       </queryProfile>
 *     </soapenv:Body>
 *   </soapenv:Envelope>
 *
 * An argument that is left out, or whose element is empty, is null; the method's last
 * parameter, its future, is the server's (a ServerFuture). The answer (HTTP 200) is
 *
 *   <soapenv:Envelope ...><soapenv:Body><queryProfileResponse>
 *     <returnval><ArrayOfProfileId xsi:type="ArrayOfProfileId">...</ArrayOfProfileId></returnval>
 *   </queryProfileResponse></soapenv:Body></soapenv:Envelope>
 *
 * with no returnval when the method delivers nothing (or null). A fault (HTTP 500) is
 *
 *   <soapenv:Envelope ...><soapenv:Body><soapenv:Fault>
 *     <faultcode>soapenv:Server</faultcode><faultstring>the fault's message</faultstring>
 *     <detail><SecurityError xsi:type="SecurityError">...</SecurityError></detail>
 *   </soapenv:Fault></soapenv:Body></soapenv:Envelope>
 *
 * where detail holds the fault as vmodl data (an exception that is no vmodl fault is written
 * as a MethodFault carrying its toString()). A managed object that is not served, or whose type
 * is not the one named, gives ManagedObjectNotFound; an unknown method or argument, or an
 * envelope that cannot be read, gives InvalidArgument.
 *
 * Sessions: the first answer to a caller sets the cookie vmomi_session; calls that send it
 * back share that session (the one that the activation, and so ServerFuture, carries). A call
 * with HTTP Basic credentials is first passed to the configured Authenticator, whose auth data
 * the session then holds; refused credentials give SecurityError. Each call then passes the
 * configured ActivationValidator (if any) before the method runs. The server waits on the
 * method's future and answers with what it delivers.
 */
package com.vmware.vim.vmomi.server.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedMethod;
import com.vmware.vim.vmomi.server.ServerFuture;
import com.vmware.vim.vmomi.server.mob.Authenticator;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

public class Server {

   private static final Logger _log = LoggerFactory.getLogger(Server.class);

   private static final String SOAP_PREFIX = "soapenv";
   private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
   private static final String SESSION_COOKIE = "vmomi_session";
   private static final String THIS = "_this";

   private int _port;
   private AdapterServer _adapterServer;
   private ActivationValidator _activationValidator;
   private Authenticator _authenticator;

   private final Map<String, Session> _sessions = new ConcurrentHashMap<>();
   private final CountDownLatch _stopped = new CountDownLatch(1);
   private HttpServer _httpServer;
   private ExecutorService _executor;

   /** The port to listen on, at 127.0.0.1. */
   public void setPort(int port) {
      _port = port;
   }

   /** The managed objects to serve. */
   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   /** Checks every call before it runs; none when not set. */
   public void setActivationValidator(ActivationValidator activationValidator) {
      _activationValidator = activationValidator;
   }

   /** Checks HTTP Basic credentials; when not set, they are not looked at. */
   public void setAuthenticator(Authenticator authenticator) {
      _authenticator = authenticator;
   }

   /** Starts listening; calls are served on threads of the server's own. */
   public synchronized void start() throws IOException {
      _executor = Executors.newCachedThreadPool();
      _httpServer = HttpServer.create(
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), _port), 0);
      _httpServer.createContext("/", this::handle);
      _httpServer.setExecutor(_executor);
      _httpServer.start();
      _log.info("Serving managed objects at http://127.0.0.1:{}/", _port);
   }

   /** Stops listening and lets join() return. */
   public synchronized void stop() {
      if (_httpServer != null) {
         _httpServer.stop(0);
         _executor.shutdown();
         _httpServer = null;
      }
      _stopped.countDown();
   }

   /** Waits until the server is stopped. */
   public void join() throws InterruptedException {
      _stopped.await();
   }

   private void handle(HttpExchange exchange) throws IOException {
      try {
         if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
         }
         Session session = sessionOf(exchange);
         byte[] body;
         int status;
         try {
            body = serve(exchange, session);
            status = 200;
         } catch (Exception fault) {
            _log.debug("Call failed", fault);
            status = 500;
            try {
               body = faultAnswer(fault);
            } catch (XMLStreamException | RuntimeException e) {
               _log.error("Cannot write the fault " + fault, e);
               exchange.sendResponseHeaders(status, -1);
               return;
            }
         }
         exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
         exchange.sendResponseHeaders(status, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      } finally {
         exchange.close();
      }
   }

   /** The caller's session, by its cookie; a new one (and the cookie) when it has none. */
   private Session sessionOf(HttpExchange exchange) {
      for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
         for (String cookie : header.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
               Session known = _sessions.get(pair[1]);
               if (known != null) {
                  return known;
               }
            }
         }
      }
      String id = UUID.randomUUID().toString();
      Session session = new Session();
      _sessions.put(id, session);
      exchange.getResponseHeaders().add("Set-Cookie",
            SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
      return session;
   }

   /** Reads the call, runs it and returns the answer; throws the call's fault. */
   private byte[] serve(HttpExchange exchange, Session session) throws Exception {
      authenticate(exchange, session);

      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      Unmarshaller unmarshaller = VmodlContext.getContext().createResponseUnmarshaller(null, null);
      String methodName;
      ManagedObjectReference ref = null;
      Map<String, Object> args = new LinkedHashMap<>();
      try (InputStream in = exchange.getRequestBody()) {
         XMLStreamReader r = factory.createXMLStreamReader(in);
         expect(r, "Envelope");
         expect(r, "Body");
         expect(r, null);
         methodName = r.getLocalName();
         while (r.nextTag() == XMLStreamReader.START_ELEMENT) {
            String name = r.getLocalName();
            if (THIS.equals(name)) {
               ref = new ManagedObjectReference(r.getAttributeValue(null, "type"), null);
               ref.setValue(r.getElementText().trim());
            } else {
               r.next();
               args.put(name, unmarshaller.unmarshal(null, r));
            }
         }
      } catch (XMLStreamException e) {
         throw invalidArgument("envelope", "Cannot read the envelope: " + e.getMessage());
      }
      if (ref == null) {
         throw invalidArgument(THIS, "The envelope names no managed object (" + THIS + ")");
      }

      ManagedObject mo = _adapterServer.lookupManagedObject(ref.getValue());
      if (mo == null || !mo._getRef().getType().equals(ref.getType())) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound(ref);
         fault.setMessage("No managed object " + ref);
         throw fault;
      }
      Method method = findMethod(mo, methodName, args.keySet());
      Parameter[] params = method.getParameters();
      Object[] callArgs = new Object[params.length - 1];
      for (int i = 0; i < callArgs.length; i++) {
         callArgs[i] = args.get(params[i].getName());
      }
      Activation activation = new Activation(new ManagedMethod(method), callArgs, session);

      if (_activationValidator != null) {
         Validation validation = new Validation();
         _activationValidator.validate(activation, validation);
         waitFor(validation);
      }

      ServerFuture<Object> future = new ServerFuture<>(activation);
      Object[] invokeArgs = Arrays.copyOf(callArgs, params.length);
      invokeArgs[callArgs.length] = future;
      try {
         method.invoke(mo, invokeArgs);
      } catch (InvocationTargetException e) {
         throw asException(e.getCause());
      } catch (IllegalArgumentException e) {
         throw invalidArgument(methodName,
               "Arguments do not fit " + method + ": " + e.getMessage());
      }
      return answer(methodName, waitFor(future));
   }

   /** Passes HTTP Basic credentials, if the call has them, to the authenticator. */
   private void authenticate(HttpExchange exchange, Session session) throws Exception {
      String header = exchange.getRequestHeaders().getFirst("Authorization");
      if (_authenticator == null || header == null
            || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
         return;
      }
      String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
            StandardCharsets.UTF_8);
      int colon = credentials.indexOf(':');
      if (colon < 0) {
         throw securityError("The Basic credentials have no user:password");
      }
      String user = credentials.substring(0, colon);
      CompletableFuture<SessionAuthData> answer = new CompletableFuture<>();
      _authenticator.authenticate(user, credentials.substring(colon + 1), answer::complete);
      SessionAuthData authData = waitFor(answer);
      if (authData == null) {
         throw securityError("Login of " + user + " refused");
      }
      session.setAuthData(authData);
   }

   /** The reader moves to the next start tag, which must have this name (any, for null). */
   private static void expect(XMLStreamReader r, String name) throws XMLStreamException {
      if (r.nextTag() != XMLStreamReader.START_ELEMENT
            || (name != null && !name.equals(r.getLocalName()))) {
         throw new XMLStreamException("<" + (name == null ? "method" : name) + "> expected");
      }
   }

   /**
    * The method of this name of the object's binding interfaces whose last parameter takes the
    * server's future and whose other parameters include every argument given.
    */
   private static Method findMethod(ManagedObject mo, String name, Set<String> argNames)
         throws InvalidArgument {
      for (Class<?> binding : bindingInterfaces(mo.getClass())) {
         for (Method m : binding.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().equals(name) && types.length > 0
                  && types[types.length - 1].isAssignableFrom(ServerFuture.class)
                  && parameterNames(m).containsAll(argNames)) {
               return m;
            }
         }
      }
      throw invalidArgument(name, mo._getRef().getType() + " has no method " + name
            + " with arguments " + argNames);
   }

   private static Collection<String> parameterNames(Method m) {
      List<String> names = new ArrayList<>();
      Parameter[] params = m.getParameters();
      for (int i = 0; i < params.length - 1; i++) {
         names.add(params[i].getName());
      }
      return names;
   }

   /** The interfaces of the class that extend ManagedObject. */
   private static Set<Class<?>> bindingInterfaces(Class<?> c) {
      Set<Class<?>> result = new LinkedHashSet<>();
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
         addBindingInterfaces(k.getInterfaces(), result);
      }
      return result;
   }

   private static void addBindingInterfaces(Class<?>[] interfaces, Set<Class<?>> result) {
      for (Class<?> i : interfaces) {
         if (i != ManagedObject.class && ManagedObject.class.isAssignableFrom(i) && result.add(i)) {
            addBindingInterfaces(i.getInterfaces(), result);
         }
      }
   }

   /** What the future delivers; the fault it delivers is thrown. */
   private static <T> T waitFor(java.util.concurrent.Future<T> future) throws Exception {
      try {
         return future.get();
      } catch (ExecutionException e) {
         throw asException(e.getCause());
      }
   }

   private static Exception asException(Throwable t) {
      if (t instanceof Error) {
         throw (Error) t;
      }
      return (Exception) t;
   }

   private byte[] answer(String methodName, Object result) throws XMLStreamException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XMLStreamWriter w = startEnvelope(out);
      w.writeStartElement(methodName + "Response");
      if (result != null) {
         w.writeStartElement("returnval");
         VmodlContext.getContext().createMarshaller(null).marshal(null, result, w);
         w.writeEndElement();
      }
      w.writeEndElement();
      endEnvelope(w);
      return out.toByteArray();
   }

   private byte[] faultAnswer(Exception fault) throws XMLStreamException {
      String message = fault instanceof MethodFault || fault instanceof RuntimeFault
            ? fault.getMessage() : fault.toString();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XMLStreamWriter w = startEnvelope(out);
      w.writeStartElement(SOAP_PREFIX, "Fault", SOAP_NS);
      w.writeStartElement("faultcode");
      w.writeCharacters(SOAP_PREFIX + ":Server");
      w.writeEndElement();
      w.writeStartElement("faultstring");
      w.writeCharacters(message == null ? "" : message);
      w.writeEndElement();
      w.writeStartElement("detail");
      VmodlContext.getContext().createMarshaller(null).marshal(null, fault, w);
      w.writeEndElement();
      w.writeEndElement();
      endEnvelope(w);
      return out.toByteArray();
   }

   private static XMLStreamWriter startEnvelope(OutputStream out) throws XMLStreamException {
      XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
      w.writeStartDocument("UTF-8", "1.0");
      w.writeStartElement(SOAP_PREFIX, "Envelope", SOAP_NS);
      w.writeNamespace(SOAP_PREFIX, SOAP_NS);
      w.writeStartElement(SOAP_PREFIX, "Body", SOAP_NS);
      return w;
   }

   private static void endEnvelope(XMLStreamWriter w) throws XMLStreamException {
      w.writeEndElement();
      w.writeEndElement();
      w.writeEndDocument();
      w.close();
   }

   private static InvalidArgument invalidArgument(String property, String message) {
      InvalidArgument fault = new InvalidArgument(property);
      fault.setMessage(message);
      return fault;
   }

   private static SecurityError securityError(String message) {
      SecurityError fault = new SecurityError();
      fault.setMessage(message);
      return fault;
   }

   /** The future through which the activation validator decides. */
   private static final class Validation extends BlockingFuture<Void>
         implements ActivationValidator.Future {
   }
}
