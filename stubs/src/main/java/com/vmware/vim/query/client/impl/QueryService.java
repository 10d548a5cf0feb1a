/*
 * Stand-in for the query service itself, run in process: it keeps the registered providers and
 * the documents they post, counts each provider's changes in generations, hands out change feeds,
 * and runs clients' XQuery over the documents with Saxon-HE.
 *
 * The query service is a server of its own that outlives the program: when the system property
 * qs.dir names a folder, the providers and their current documents are kept there and read again
 * when the service starts (without it, they are kept in memory only). Layout:
 *   <folder>/<p>/provider.properties   product, providerKind, providerUuid, providerFeed
 *   <folder>/<p>/<d>.xml               one current document: its id on the first line, then the
 *                                      document as posted
 * where <p> and <d> are the name-based UUIDs (java.util.UUID.nameUUIDFromBytes) of the
 * provider's uuid and of the document's id. An unregistered provider's folder is deleted, and a
 * deleted document's file. Read again, the documents are each one generation of their provider,
 * in the order of their file names.
 */
package com.vmware.vim.query.client.impl;

import com.vmware.cis.notif.client.impl.ValueSelectorImpl;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.NotFoundFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.query.client.PropertyFilterSpec;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.ValueFilterSpec;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.core.provider.AtomFeedEntry.ChangeType;
import com.vmware.vim.query.core.provider.content.ContentAtomFeed;
import com.vmware.vim.query.core.provider.content.ContentAtomFeedEntry;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.query.core.provider.pull.PullAtomFeedEntry;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;

public final class QueryService {

   private static final QueryService INSTANCE = new QueryService();

   /** Builds one document node whose children are the root elements of the given documents. */
   private static final String COMBINE_QUERY =
         "declare variable $docs external; document { $docs }";

   private static final String RESPONSE_START =
         "<qs:response xmlns:qs=\"urn:vmware:queryservice\">";
   private static final String RESPONSE_END = "</qs:response>";

   /**
    * A path that starts with "/" (after "(", ",", "{", "=", ":=", "in", "return", "then" or
    * "else") reads the documents as the service does, also in the body of a declared function,
    * where XQuery gives no context item: it reads doc(ROOT), the same document node.
    */
   private static final Pattern LEADING_SLASH =
         Pattern.compile("((?:^|[(,{=]|\\b(?:in|return|then|else))\\s*)/(?=[\\w*@/])");
   private static final String ROOT = "qs:root";

   /** The base of the paths that doc() takes: /product */
   private static final URI DOC_BASE = URI.create("qs:/");

   /** System property that names the folder of the providers and their documents. */
   private static final String FOLDER_PROPERTY = "qs.dir";
   private static final String PROVIDER_FILE = "provider.properties";

   private final Processor _processor = new Processor(false);
   private final XQueryExecutable _combine;
   /** The folder of the providers and their documents, or null */
   private final Path _folder;

   private final Map<String, ProviderConfiguration> _providers =
         new LinkedHashMap<String, ProviderConfiguration>();
   private final Map<String, ProviderDocuments> _documents =
         new HashMap<String, ProviderDocuments>();

   /** Bumped on every change, so a cached query context is known to be stale. */
   private long _version;
   private final Map<String, CachedContext> _contexts = new HashMap<String, CachedContext>();

   private QueryService() {
      String folder = System.getProperty(FOLDER_PROPERTY);
      _folder = folder == null ? null : Paths.get(folder).toAbsolutePath().normalize();
      try {
         _combine = _processor.newXQueryCompiler().compile(COMBINE_QUERY);
         if (_folder != null) {
            load();
         }
      } catch (SaxonApiException | IOException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Reads the providers and their documents that the folder keeps. */
   private void load() throws IOException, SaxonApiException {
      Files.createDirectories(_folder);
      DocumentBuilder builder = _processor.newDocumentBuilder();
      for (Path dir : sorted(_folder)) {
         Properties saved = new Properties();
         try (Reader in = Files.newBufferedReader(dir.resolve(PROVIDER_FILE))) {
            saved.load(in);
         }
         ProviderConfiguration config = new ProviderConfigurationImpl();
         config.setProduct(saved.getProperty("product"));
         config.setProviderKind(saved.getProperty("providerKind"));
         config.setProviderUuid(saved.getProperty("providerUuid"));
         String feed = saved.getProperty("providerFeed");
         config.setProviderFeed(feed == null ? null : URI.create(feed));
         ProviderDocuments docs = new ProviderDocuments();
         _providers.put(config.getProviderUuid(), config);
         _documents.put(config.getProviderUuid(), docs);
         for (Path file : sorted(dir)) {
            if (!file.getFileName().toString().endsWith(".xml")) {
               continue;
            }
            String[] idAndContent = Files.readString(file).split("\n", 2);
            DocumentState state = new DocumentState(URI.create(idAndContent[0]));
            state.document = builder.build(new StreamSource(new StringReader(idAndContent[1])));
            state.lastContent = state.document;
            state.rootName = rootName(state.document);
            state.change = ChangeType.CREATE;
            state.generation = ++docs.generation;
            docs.documents.put(idAndContent[0], state);
         }
      }
   }

   private static List<Path> sorted(Path dir) throws IOException {
      try (Stream<Path> files = Files.list(dir)) {
         return files.sorted().collect(Collectors.toList());
      }
   }

   /** The provider's folder, or null when nothing is kept in a folder */
   private Path folder(String providerUuid) {
      return _folder == null ? null : _folder.resolve(name(providerUuid));
   }

   private static String name(String id) {
      return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
   }

   /**
    * Writes the text to the file through a temporary file, so a crash leaves it old or new;
    * deletes the file for a null text.
    */
   private static void save(Path file, String text) {
      try {
         if (text == null) {
            Files.deleteIfExists(file);
            return;
         }
         Path temp = file.resolveSibling(file.getFileName() + ".tmp");
         try (Writer out = Files.newBufferedWriter(temp)) {
            out.write(text);
         }
         Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
               StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   public static QueryService getInstance() {
      return INSTANCE;
   }

   // ---- providers ----

   public synchronized void registerProvider(ProviderConfiguration config)
         throws AlreadyExistsFault {
      String uuid = config.getProviderUuid();
      if (_providers.containsKey(uuid)) {
         throw new AlreadyExistsFault();
      }
      _providers.put(uuid, config);
      _documents.put(uuid, new ProviderDocuments());
      _version++;
      Path dir = folder(uuid);
      if (dir != null) {
         Properties saved = new Properties();
         saved.setProperty("providerUuid", uuid);
         if (config.getProduct() != null) {
            saved.setProperty("product", config.getProduct());
         }
         if (config.getProviderKind() != null) {
            saved.setProperty("providerKind", config.getProviderKind());
         }
         if (config.getProviderFeed() != null) {
            saved.setProperty("providerFeed", config.getProviderFeed().toString());
         }
         try {
            Files.createDirectories(dir);
            StringWriter text = new StringWriter();
            saved.store(text, null);
            save(dir.resolve(PROVIDER_FILE), text.toString());
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
   }

   /** Removes the provider and all its documents. */
   public synchronized void unregisterProvider(String uuid) throws NotFoundFault {
      if (_providers.remove(uuid) == null) {
         throw new NotFoundFault();
      }
      _documents.remove(uuid);
      _version++;
      Path dir = folder(uuid);
      if (dir != null) {
         try {
            for (Path file : sorted(dir)) {
               Files.delete(file);
            }
            Files.delete(dir);
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
   }

   /** @return the provider's configuration, or null if it is not registered */
   public synchronized ProviderConfiguration getProvider(String uuid) {
      return _providers.get(uuid);
   }

   public synchronized ProviderConfiguration[] getProvidersByProduct(String product) {
      List<ProviderConfiguration> result = new ArrayList<ProviderConfiguration>();
      for (ProviderConfiguration config : _providers.values()) {
         if (product != null && product.equals(config.getProduct())) {
            result.add(config);
         }
      }
      return result.toArray(new ProviderConfiguration[result.size()]);
   }

   // ---- documents ----

   /**
    * Applies a provider's posted changes in order; each entry is one generation of the provider.
    * Nothing is applied if the provider is unknown or a document does not parse.
    */
   public void postFeed(PushAtomFeed feed) throws ClientException {
      // Parsed outside the lock; a bad document fails the whole feed.
      List<XdmNode> parsed = new ArrayList<XdmNode>();
      DocumentBuilder builder = _processor.newDocumentBuilder();
      for (PushAtomFeedEntry entry : feed.getEntries()) {
         if (entry.getChangeType() == ChangeType.DELETE) {
            parsed.add(null);
            continue;
         }
         if (entry.getContent() == null) {
            throw new ClientException("Entry " + entry.getObjectId() + " of a "
                  + entry.getChangeType() + " change carries no document");
         }
         try {
            parsed.add(builder.build(new StreamSource(new StringReader(entry.getContent()))));
         } catch (SaxonApiException e) {
            throw new ClientException("Document " + entry.getObjectId() + " is not valid XML", e);
         }
      }
      synchronized (this) {
         ProviderDocuments docs = _documents.get(feed.getProviderId());
         if (docs == null) {
            throw new ClientException("Provider " + feed.getProviderId() + " is not registered");
         }
         int i = 0;
         for (PushAtomFeedEntry entry : feed.getEntries()) {
            XdmNode document = parsed.get(i++);
            String id = entry.getObjectId().toString();
            DocumentState state = docs.documents.get(id);
            if (entry.getChangeType() == ChangeType.DELETE) {
               // Deleting an unknown document changes nothing.
               if (state == null || state.document == null) {
                  continue;
               }
               state.document = null;
            } else {
               if (state == null) {
                  state = new DocumentState(entry.getObjectId());
                  docs.documents.put(id, state);
               }
               state.document = document;
               state.lastContent = document;
               state.rootName = rootName(document);
            }
            state.change = entry.getChangeType();
            state.generation = ++docs.generation;
            Path dir = folder(feed.getProviderId());
            if (dir != null) {
               save(dir.resolve(name(id) + ".xml"),
                     document == null ? null : id + "\n" + entry.getContent());
            }
         }
         _version++;
      }
   }

   /** @return the ids of the provider's current documents (none if it is not registered) */
   public synchronized List<URI> getDocumentIds(String providerUuid) {
      List<URI> ids = new ArrayList<URI>();
      ProviderDocuments docs = _documents.get(providerUuid);
      if (docs != null) {
         for (DocumentState state : docs.documents.values()) {
            if (state.document != null) {
               ids.add(state.id);
            }
         }
      }
      return ids;
   }

   /** @return the current document of that id, of whichever provider, as XML; or null */
   public synchronized String getDocument(URI id) {
      for (ProviderDocuments docs : _documents.values()) {
         DocumentState state = docs.documents.get(id.toString());
         if (state != null && state.document != null) {
            return state.document.toString();
         }
      }
      return null;
   }

   private static QName rootName(XdmNode document) {
      for (XdmNode child : document.children()) {
         if (child.getNodeKind() == XdmNodeKind.ELEMENT) {
            net.sf.saxon.s9api.QName name = child.getNodeName();
            return new QName(name.getNamespace(), name.getLocalName());
         }
      }
      return null;
   }

   // ---- feeds ----

   /**
    * @param spec the document types whose changes are wanted, or null for all
    * @return the changes after the given generation, oldest first, and the provider's current
    *         generation
    * @throws ValidationException if the generation is later than any the provider reached
    */
   public synchronized PullAtomFeed getProviderFeed(String providerUuid,
         PropertyFilterSpec spec, long generation) throws ClientException {
      ProviderDocuments docs = documentsSince(providerUuid, generation);
      List<PullAtomFeedEntry> entries = new ArrayList<PullAtomFeedEntry>();
      for (DocumentState state : changedSince(docs, generation)) {
         if (spec == null || spec.getPropertyMap() == null
               || spec.getPropertyMap().containsKey(state.rootName)) {
            entries.add(new PullAtomFeedEntry(state.id, state.change));
         }
      }
      return new PullAtomFeed(docs.generation, entries);
   }

   /**
    * @return the changes after the given generation of the documents that some selector of the
    *         spec matches (for a deleted document, its last content is matched)
    */
   public synchronized ContentAtomFeed getProviderContentFeed(String providerUuid,
         ValueFilterSpec spec, long generation) throws ClientException {
      ProviderDocuments docs = documentsSince(providerUuid, generation);
      List<ContentAtomFeedEntry> entries = new ArrayList<ContentAtomFeedEntry>();
      for (DocumentState state : changedSince(docs, generation)) {
         if (matches(spec, state)) {
            entries.add(new ContentAtomFeedEntry(state.id, state.change));
         }
      }
      return new ContentAtomFeed(docs.generation, providerUuid, entries);
   }

   private ProviderDocuments documentsSince(String providerUuid, long generation)
         throws ClientException {
      ProviderDocuments docs = _documents.get(providerUuid);
      if (docs == null) {
         throw new ClientException("Provider " + providerUuid + " is not registered");
      }
      if (generation < 0 || generation > docs.generation) {
         throw new ValidationException("Generation " + generation + " is not a generation of"
               + " provider " + providerUuid + " (now at " + docs.generation + ")");
      }
      return docs;
   }

   private static List<DocumentState> changedSince(ProviderDocuments docs, long generation) {
      List<DocumentState> changed = new ArrayList<DocumentState>();
      for (DocumentState state : docs.documents.values()) {
         if (state.generation > generation) {
            changed.add(state);
         }
      }
      changed.sort(Comparator.comparingLong(s -> s.generation));
      return changed;
   }

   private static boolean matches(ValueFilterSpec spec, DocumentState state) {
      if (spec == null || spec.getSelectors() == null) {
         return true;
      }
      for (ValueSelectorImpl selector : spec.getSelectors()) {
         if (selector.getType() != null && !selector.getType().equals(state.rootName)) {
            continue;
         }
         QName property = selector.getProperty();
         String[] values = selector.getValues();
         if (property == null || values == null) {
            return true;
         }
         List<String> wanted = Arrays.asList(values);
         for (XdmNode root : state.lastContent.children()) {
            for (XdmNode child : root.children()) {
               if (child.getNodeKind() == XdmNodeKind.ELEMENT
                     && property.getNamespaceURI().equals(child.getNodeName().getNamespace())
                     && property.getLocalPart().equals(child.getNodeName().getLocalName())
                     && wanted.contains(child.getStringValue())) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   // ---- queries ----

   /**
    * Runs the XQuery with, as context item, one document node holding the root elements of every
    * current document of the providers the options select (by product and by uuid), so that
    * "/Type[...]" finds the documents of that type. doc('/P') is the same document node for the
    * providers of product P, whatever the options select.
    *
    * @return the query's result serialized as XML, in one root element (whatever the query
    *         returns, none or many items)
    */
   public byte[] query(String query, Map<String, Object> options) throws ClientException {
      XdmNode context = context(options);
      try {
         XQueryCompiler compiler = _processor.newXQueryCompiler();
         compiler.setBaseURI(DOC_BASE);
         XQueryEvaluator evaluator = compiler.compile(
               LEADING_SLASH.matcher(query).replaceAll("$1doc('" + ROOT + "')/")).load();
         evaluator.setContextItem(context);
         evaluator.setURIResolver((href, base) -> {
            if (ROOT.equals(href)) {
               return context.asSource();
            }
            try {
               String product = DOC_BASE.resolve(href).getPath().substring(1);
               return context(Map.<String, Object>of(
                     QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(), product))
                     .asSource();
            } catch (ClientException | RuntimeException e) {
               throw new TransformerException("No documents at " + href, e);
            }
         });
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         Serializer serializer = _processor.newSerializer(out);
         serializer.setOutputProperty(Serializer.Property.METHOD, "xml");
         serializer.setOutputProperty(Serializer.Property.ENCODING, "UTF-8");
         serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
         out.writeBytes(RESPONSE_START.getBytes(StandardCharsets.UTF_8));
         evaluator.run(serializer);
         out.writeBytes(RESPONSE_END.getBytes(StandardCharsets.UTF_8));
         return out.toByteArray();
      } catch (SaxonApiException e) {
         throw new ClientException("Query failed: " + e.getMessage(), e);
      }
   }

   private XdmNode context(Map<String, Object> options) throws ClientException {
      Object product = options == null ? null
            : options.get(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name());
      Object uuid = options == null ? null
            : options.get(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.name());
      String key = product + "|" + uuid;
      List<XdmNode> documents = new ArrayList<XdmNode>();
      long version;
      synchronized (this) {
         CachedContext cached = _contexts.get(key);
         if (cached != null && cached.version == _version) {
            return cached.context;
         }
         version = _version;
         for (Map.Entry<String, ProviderConfiguration> provider : _providers.entrySet()) {
            if (product != null && !product.toString().equalsIgnoreCase(
                  provider.getValue().getProduct())) {
               continue;
            }
            if (uuid != null && !uuid.toString().equals(provider.getKey())) {
               continue;
            }
            for (DocumentState state : _documents.get(provider.getKey()).documents.values()) {
               if (state.document != null) {
                  documents.add(state.document);
               }
            }
         }
      }
      try {
         XQueryEvaluator combine = _combine.load();
         combine.setExternalVariable(new net.sf.saxon.s9api.QName("docs"),
               new XdmValue(documents));
         XdmNode context = (XdmNode) combine.evaluateSingle();
         synchronized (this) {
            _contexts.put(key, new CachedContext(version, context));
         }
         return context;
      } catch (SaxonApiException e) {
         throw new ClientException("Cannot gather the documents to query", e);
      }
   }

   private static final class ProviderDocuments {
      long generation;
      final Map<String, DocumentState> documents = new LinkedHashMap<String, DocumentState>();
   }

   private static final class DocumentState {
      final URI id;
      QName rootName;
      /** The current content, null once deleted */
      XdmNode document;
      /** The content before the last delete, to match a deleted document against filters */
      XdmNode lastContent;
      ChangeType change;
      long generation;

      DocumentState(URI id) {
         this.id = id;
      }
   }

   private static final class CachedContext {
      final long version;
      final XdmNode context;

      CachedContext(long version, XdmNode context) {
         this.version = version;
         this.context = context;
      }
   }
}
