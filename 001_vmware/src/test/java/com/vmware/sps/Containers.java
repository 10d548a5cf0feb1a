package com.vmware.sps;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.storage.common.util.PropertiesWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Starts StorageMain as its start command does, once per test class (each test class runs in a
 * JVM of its own): the shipped configuration in ../conf, copies of the sample inventory and SMS
 * data, a KV folder, a features file and an SSO user (alice) in a new folder; and calls the
 * served managed objects over HTTP.
 */
public final class Containers {

   /** The run's folder: vc-inventory.xml, sms-vasa-data.xml, features.properties, kvstore/, qs/ */
   public static Path dir;

   /** The session of the last answer that opened one, as a request header */
   public static String cookie;

   /**
    * Basic credentials of the configured sample user: base64 of "user:password" in UTF-8.
    */
   private static final String SIGNED_IN = "Authorization: Basic "
         + Base64.getEncoder().encodeToString("foo:bar".getBytes(StandardCharsets.UTF_8));

   private static int _port;

   private Containers() {
   }

   /** Starts the program with these features on ("RISE", "FCD", ...) and waits until it serves. */
   public static void start(String... features) throws Exception {
      // A new folder per start, so runs never share data files.
      dir = Files.createTempDirectory("sps-run");
      copy("vc-inventory.xml");
      copy("sms-vasa-data.xml");
      StringBuilder flags = new StringBuilder();
      for (String feature : features) {
         // One "NAME=true" line per feature; with none the file is empty.
         flags.append(feature).append("=true\n");
      }
      Files.writeString(dir.resolve("features.properties"), flags);
      Files.writeString(dir.resolve("sso-users.properties"), "alice=secret\n");
      // Port 0 gets a free port from the system; the socket is closed so the program can bind it.
      try (ServerSocket socket = new ServerSocket(0)) {
         _port = socket.getLocalPort();
      }
      // Set before StorageMain.main runs, with ../conf relative to the working directory.
      // restart() passes these names as -D options, so a property added here must go in its list
      // too.
      System.setProperty("pbm.config", "../conf/pbm-spring-config.xml");
      System.setProperty("sms.config", "../conf/sms-spring-config.xml");
      System.setProperty("xml.config", "file:../conf/sps-spring-config.xml");
      System.setProperty("pbm.http.port", String.valueOf(_port));
      System.setProperty("spbm.features.file", dir.resolve("features.properties").toString());
      System.setProperty("vc.inventory", dir.resolve("vc-inventory.xml").toString());
      System.setProperty("vc.record", dir.resolve("vc-record.xml").toString());
      System.setProperty("sms.vasa.data", dir.resolve("sms-vasa-data.xml").toString());
      System.setProperty("sms.vasa.data.pollSeconds", "1");
      System.setProperty("spbm.sso.users", dir.resolve("sso-users.properties").toString());
      System.setProperty("spbm.kv.dir", dir.resolve("kvstore").toString());
      System.setProperty("sms.kvstore.dir", dir.resolve("kvstore/sms").toString());
      System.setProperty("qs.dir", dir.resolve("qs").toString());
      // main() blocks while serving, so it runs on its own thread; exceptions are only printed,
      // and the wait below notices the thread ending.
      Thread main = new Thread(() -> {
         try {
            StorageMain.main(new String[0]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }, "storage-main");
      // Daemon, so the serving thread does not keep the test JVM alive.
      main.setDaemon(true);
      main.start();
      long end = System.currentTimeMillis() + 120_000;
      // Started when main waits in the server's join(), after the system profiles are made.
      while (Arrays.stream(main.getStackTrace()).noneMatch(e -> e.getMethodName().equals("join")
            && e.getClassName().equals(PbmLocalService.class.getName()))) {
         // A dead thread means main returned or threw before serving; 120 s is the limit.
         if (!main.isAlive() || System.currentTimeMillis() > end) {
            throw new IllegalStateException("StorageMain did not start");
         }
         Thread.sleep(200);
      }
   }

   /**
    * Calls the method of the managed object (type, id) with the arguments (one element per
    * parameter, in the server's XML form), signed in as the sample user; returns the answer.
    */
   public static String call(String method, String type, String id, String args)
         throws IOException {
      return post(envelope(method, type, id, args), SIGNED_IN);
   }

   public static String envelope(String method, String type, String id, String args) {
      return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><" + method
            + "><_this type=\"" + type + "\">" + id + "</_this>" + args + "</" + method
            + "></soapenv:Body></soapenv:Envelope>";
   }

   /** Posts the envelope with these request headers ("Name: value"); the answer. */
   public static String post(String envelope, String... headers) throws IOException {
      HttpURLConnection http;
      try {
         // Each call opens a new connection to the current port, which restart() swaps while a
         // second program runs.
         http = (HttpURLConnection) new URL("http://127.0.0.1:" + _port + "/").openConnection();
         http.setDoOutput(true);
         for (String header : headers) {
            // Split at the first ": " only, so a value may hold further colons.
            String[] pair = header.split(": ", 2);
            http.setRequestProperty(pair[0], pair[1]);
         }
         http.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
         // Non-200 answers, such as SOAP faults, are read from the error stream and returned as
         // text too.
         InputStream in = http.getResponseCode() == 200 ? http.getInputStream()
               : http.getErrorStream();
         if (http.getHeaderField("Set-Cookie") != null) {
            // Keeps only the name=value before the first ';', dropping attributes such as Path.
            cookie = "Cookie: " + http.getHeaderField("Set-Cookie").split(";")[0];
         }
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (java.net.ConnectException e) {
         // An empty answer when nothing listens yet; restart() keeps polling on it.
         return "";
      }
   }

   private static void copy(String sample) throws IOException {
      try (InputStream in = Containers.class.getResourceAsStream("/" + sample)) {
         Files.copy(in, dir.resolve(sample), StandardCopyOption.REPLACE_EXISTING);
      }
   }

   /**
    * Starts the program again, as a restart finds the run: StorageMain in a JVM of its own with
    * the same settings on copies of the KV folder and of the query service's folder; calls go to
    * it until it is closed. SPS finds itself registered in the query service and keeps that
    * provider's GUID in sps.properties (shared by every run): the GUID is unset there again
    * before and after, as shipped.
    */
   public static AutoCloseable restart() throws Exception {
      return restart(dir.resolve("kvstore"));
   }

   /** Starts the program again as restart() does, on a copy of the given KV folder. */
   public static AutoCloseable restart(Path kvFolder) throws Exception {
      // Kept to send calls back to the first program on close or on a failed start.
      int started = _port;
      // Copies, so the second program never writes the first one's folders. Each copy name works
      // once per run, since Files.copy fails on an existing target.
      Path kv = copyFolder(kvFolder, "kvstore-restart");
      Path qs = copyFolder(dir.resolve("qs"), "qs-restart");
      PropertiesWrapper sps = new PropertiesWrapper("sps.properties");
      // Reset before the start and again on close, so every start finds the shipped value.
      sps.setProperty("sps.serverGuid", "##SPS_SERVER_GUID##");
      try (ServerSocket socket = new ServerSocket(0)) {
         _port = socket.getLocalPort();
      }
      // The test's own classpath, so the same build runs in the second JVM.
      java.util.List<String> command = new java.util.ArrayList<>(Arrays.asList(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Dspbm.kv.dir=" + kv,
            "-Dsms.kvstore.dir=" + kv.resolve("sms"), "-Dqs.dir=" + qs,
            "-Dpbm.http.port=" + _port));
      for (String name : new String[] { "pbm.config", "sms.config", "xml.config",
            "spbm.features.file", "vc.inventory", "vc.record", "sms.vasa.data",
            "sms.vasa.data.pollSeconds", "spbm.sso.users" }) {
         command.add("-D" + name + "=" + System.getProperty(name));
      }
      command.add(StorageMain.class.getName());
      Process process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(dir.resolve("restart.log").toFile()).start();
      long end = System.currentTimeMillis() + 120_000;
      // Polls until a queryProfile answer comes back; refused connections give "" and keep it
      // waiting, for up to 120 s.
      while (!call("queryProfile", "ProfileManager", "ProfileManager", "<resourceType>"
            + "<ResourceType xsi:type=\"ResourceType\"><resourceType>STORAGE</resourceType>"
            + "</ResourceType></resourceType>").contains("queryProfileResponse")) {
         if (!process.isAlive() || System.currentTimeMillis() > end) {
            process.destroy();
            _port = started;
            throw new IllegalStateException("StorageMain did not start again");
         }
         Thread.sleep(500);
      }
      // Close stops the process, waits for it to exit, resets the GUID and restores the port.
      return () -> {
         process.destroy();
         process.waitFor();
         sps.setProperty("sps.serverGuid", "##SPS_SERVER_GUID##");
         _port = started;
      };
   }

   /** Copies the folder into the run's folder under the given name; the copy. */
   public static Path copyFolder(Path folder, String copy) throws IOException {
      Path to = dir.resolve(copy);
      try (java.util.stream.Stream<Path> files = Files.walk(folder)) {
         // Files.walk lists a folder before its contents, so each directory exists before files go
         // into it; the first entry, the folder itself, makes the target.
         for (Path from : (Iterable<Path>) files::iterator) {
            Files.copy(from, to.resolve(folder.relativize(from).toString()));
         }
      }
      return to;
   }

   /** Waits until the check holds, for at most the seconds given; whether it did. */
   public static boolean await(long seconds, Callable<Boolean> check) throws Exception {
      // The check runs once before any sleep, so a condition already met returns at once.
      long end = System.currentTimeMillis() + seconds * 1000;
      while (!check.call()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(500);
      }
      return true;
   }

   /** Replaces what the regular expression matches in a data file of the run (in dir). */
   public static void edit(String file, String regex, String replacement) throws IOException {
      String data = Files.readString(dir.resolve(file));
      String edited = data.replaceAll(regex, replacement);
      // An unchanged text means the pattern matched nothing; failing here keeps a test from
      // running on unedited data.
      if (edited.equals(data)) {
         throw new IllegalArgumentException(file + " has nothing to replace: " + regex);
      }
      Files.writeString(dir.resolve(file), edited);
   }

   /** Sets a key of pbm.properties (null removes it) as the program writes it. */
   public static void pbmProperty(String key, String value) throws Exception {
      HashMap<String, String> property = new HashMap<String, String>();
      property.put(key, value);
      Properties.getInstance().setProperty(property);
   }

   /** Creates a storage profile of one sub-profile holding the capability element; its id. */
   public static String createProfile(String name, String capability) throws IOException {
      // If the answer has no uniqueId, replaceAll leaves it unchanged and the whole answer is
      // returned.
      return call("create", "ProfileManager", "ProfileManager", "<createSpec>"
            + "<CapabilityBasedProfileCreateSpec xsi:type=\"CapabilityBasedProfileCreateSpec\"><name>"
            + name + "</name><resourceType><resourceType>STORAGE</resourceType></resourceType>"
            + "<constraints xsi:type=\"SubProfileCapabilityConstraints\"><subProfiles><name>sp</name>"
            + capability + "</subProfiles></constraints></CapabilityBasedProfileCreateSpec>"
            + "</createSpec>").replaceAll("(?s).*<uniqueId>([^<]*)</uniqueId>.*", "$1");
   }

   /** Associates the VM (of the sample VC) with the profile; the answer. */
   public static String associate(String vm, String profileId) throws IOException {
      return call("associate", "ProfileManager", "ProfileManager", "<entity>" + vm(vm)
            + "</entity><profileId><ProfileId xsi:type=\"ProfileId\"><uniqueId>" + profileId
            + "</uniqueId></ProfileId></profileId>");
   }

   /** A VM of the sample VC, as a ServerObjectRef element */
   public static String vm(String key) {
      return "<ServerObjectRef xsi:type=\"ServerObjectRef\"><key>" + key + "</key><objectType>"
            + "virtualMachine</objectType><serverUuid>23da6cfe-0f5e-453e-baf3-fb1f9d9c9272"
            + "</serverUuid></ServerObjectRef>";
   }
}
