/*
 * Stand-in for the KV (key/value) store server of the storage common library: the store itself,
 * kept in files so that its data survives a restart. KvClientManager and BasicKvProvider use it.
 *
 * Folder: the system property spbm.kv.dir names it (default "kvstore", relative to the working
 * folder). Layout:
 *   <folder>/generation          the last generation handed out, as decimal text
 *   <folder>/<table>/<key>.kv    one file per stored value
 * Table and key names are written into file names with the characters A-Z a-z 0-9 . _ - kept
 * (a leading "." excepted) and every other byte of their UTF-8 form as %XX.
 *
 * A .kv file (java.io.DataOutputStream form): the UTF string "SPBMKV1", the key (UTF), the
 * version (long), the number of secondary keys (int) and each as name and value (UTF), the length
 * of the value (int) and the value, written by java.io.ObjectOutputStream.
 *
 * Every write takes new generations from one counter shared by all tables; the generation a value
 * was last written at is its version, and pages list values in generation order. Files are
 * written to a temporary file and then moved over the old one, and the counter is written before
 * the values, so a crash leaves each value either old or new. One store object serves each
 * folder in a process; it keeps the entries of a table in memory once the table has been read.
 */
package com.vmware.vim.storage.common.kv;

import com.vmware.vim.storage.common.kv.exceptions.KvValueUnmarshalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FileKvStore {

   /** System property that names the store folder. */
   static final String FOLDER_PROPERTY = "spbm.kv.dir";
   /** Store folder when the property is not set, relative to the working folder. */
   static final String DEFAULT_FOLDER = "kvstore";
   /** Most values per page. */
   static final int PAGE_SIZE = 1000;

   private static final String MAGIC = "SPBMKV1";
   private static final String SUFFIX = ".kv";
   private static final String GENERATION_FILE = "generation";

   private static final Logger _log = LoggerFactory.getLogger(FileKvStore.class);

   private static final Map<Path, FileKvStore> _stores = new ConcurrentHashMap<>();

   private final Path _folder;
   private final Map<String, NavigableMap<String, Entry>> _tables = new HashMap<>();
   private long _generation = -1;

   private FileKvStore(Path folder) {
      _folder = folder;
   }

   /** @return the store of the folder that the system property names */
   static FileKvStore get() {
      Path folder = Paths.get(System.getProperty(FOLDER_PROPERTY, DEFAULT_FOLDER))
            .toAbsolutePath().normalize();
      return _stores.computeIfAbsent(folder, FileKvStore::new);
   }

   Path folder() {
      return _folder;
   }

   /** Creates the folder and reads the generation counter. */
   synchronized void open() {
      generation();
   }

   /** A stored value, its bytes as written. */
   static final class Entry {
      final String key;
      final long version;
      final Map<String, String> secondaryKeys;
      final byte[] value;

      Entry(String key, long version, Map<String, String> secondaryKeys, byte[] value) {
         this.key = key;
         this.version = version;
         this.secondaryKeys = secondaryKeys;
         this.value = value;
      }
   }

   /** A write for {@link #write}: a value to put (or delete) under a key of a table. */
   static final class Change {
      final String table;
      final String key;
      final Object value;
      final Map<String, String> secondaryKeys;
      /** Version the stored entry must have; 0 for none (write whatever is stored). */
      final long expectedVersion;
      final boolean mustBeAbsent;
      final boolean delete;
      /** Version given by the write. */
      long newVersion;

      Change(String table, String key, Object value, Map<String, String> secondaryKeys,
             long expectedVersion, boolean mustBeAbsent, boolean delete) {
         this.table = table;
         this.key = key;
         this.value = value;
         this.secondaryKeys = secondaryKeys;
         this.expectedVersion = expectedVersion;
         this.mustBeAbsent = mustBeAbsent;
         this.delete = delete;
      }
   }

   synchronized Entry get(String table, String key) {
      return key == null ? null : table(table).get(key);
   }

   /** @return all entries of the table, in key order */
   synchronized List<Entry> all(String table) {
      return new ArrayList<>(table(table).values());
   }

   /** @return the entries whose keys start with the prefix, in key order */
   synchronized List<Entry> byPrefix(String table, String prefix) {
      List<Entry> result = new ArrayList<>();
      for (Entry e : table(table).tailMap(prefix, true).values()) {
         if (!e.key.startsWith(prefix)) {
            break;
         }
         result.add(e);
      }
      return result;
   }

   /**
    * @return up to PAGE_SIZE entries written after the threshold generation, in generation order,
    *         and (as the last element, null when none) the first entry past the page
    */
   synchronized List<Entry> page(String table, long thresholdGeneration) {
      List<Entry> newer = new ArrayList<>();
      for (Entry e : table(table).values()) {
         if (e.version > thresholdGeneration) {
            newer.add(e);
         }
      }
      newer.sort((a, b) -> Long.compare(a.version, b.version));
      List<Entry> page = new ArrayList<>(newer.subList(0, Math.min(PAGE_SIZE, newer.size())));
      page.add(newer.size() > PAGE_SIZE ? newer.get(PAGE_SIZE) : null);
      return page;
   }

   /**
    * Writes all changes, or none when a check fails: a change with an expected version needs the
    * stored entry to have it, an insert needs the key to be absent.
    *
    * @throws ConcurrentModificationException when a version check fails
    * @throws IllegalStateException when an insert finds its key stored
    */
   synchronized void write(List<Change> changes) {
      for (Change c : changes) {
         Entry stored = table(c.table).get(c.key);
         if (c.mustBeAbsent && stored != null) {
            throw new IllegalStateException("Key " + c.key + " is already stored in " + c.table);
         }
         if (c.expectedVersion != 0 && (stored == null || stored.version != c.expectedVersion)) {
            throw new ConcurrentModificationException("Key " + c.key + " of " + c.table
                  + " was changed since version " + c.expectedVersion + " was read (stored: "
                  + (stored == null ? "none" : "version " + stored.version) + ")");
         }
      }
      List<byte[]> values = new ArrayList<>(changes.size());
      for (Change c : changes) {
         values.add(c.delete ? null : serialize(c));
      }
      long generation = generation();
      long last = generation + changes.size();
      writeGeneration(last);
      _generation = last;
      for (int i = 0; i < changes.size(); i++) {
         Change c = changes.get(i);
         c.newVersion = generation + i + 1;
         NavigableMap<String, Entry> table = table(c.table);
         Path file = tableFolder(c.table).resolve(encode(c.key) + SUFFIX);
         try {
            if (c.delete) {
               Files.deleteIfExists(file);
               table.remove(c.key);
            } else {
               Entry e = new Entry(c.key, c.newVersion, copy(c.secondaryKeys), values.get(i));
               writeAtomically(file, entryBytes(e));
               table.put(c.key, e);
            }
         } catch (IOException ex) {
            throw new UncheckedIOException("Cannot write key " + c.key + " of " + c.table, ex);
         }
      }
   }

   /** @return the value of the entry, read back into an object */
   static Object readValue(Entry e) {
      try (ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(e.value))) {
         return in.readObject();
      } catch (IOException | ClassNotFoundException ex) {
         throw new KvValueUnmarshalException(new ByteArrayInputStream(e.value), ex);
      }
   }

   private static byte[] serialize(Change c) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(c.value);
      } catch (IOException ex) {
         throw new IllegalArgumentException("Cannot store the value of key " + c.key + " of "
               + c.table + ": " + ex, ex);
      }
      return bytes.toByteArray();
   }

   private static Map<String, String> copy(Map<String, String> secondaryKeys) {
      return secondaryKeys == null ? Collections.emptyMap()
            : Collections.unmodifiableMap(new LinkedHashMap<>(secondaryKeys));
   }

   private NavigableMap<String, Entry> table(String name) {
      NavigableMap<String, Entry> table = _tables.get(name);
      if (table == null) {
         table = readTable(name);
         _tables.put(name, table);
      }
      return table;
   }

   private NavigableMap<String, Entry> readTable(String name) {
      NavigableMap<String, Entry> table = new TreeMap<>();
      Path folder = tableFolder(name);
      try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + SUFFIX)) {
         for (Path file : files) {
            Entry e = readEntry(file);
            table.put(e.key, e);
            if (e.version > generation()) {
               // The counter is written before the values, so this only happens when the
               // generation file was lost; keep versions increasing anyway.
               _generation = e.version;
               writeGeneration(e.version);
            }
         }
      } catch (IOException ex) {
         throw new UncheckedIOException("Cannot read table " + name + " in " + _folder, ex);
      }
      _log.debug("Read {} values of KV table {}", table.size(), name);
      return table;
   }

   private static Entry readEntry(Path file) throws IOException {
      try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
         if (!MAGIC.equals(in.readUTF())) {
            throw new IOException("Not a KV store file: " + file);
         }
         String key = in.readUTF();
         long version = in.readLong();
         int n = in.readInt();
         Map<String, String> secondaryKeys = new LinkedHashMap<>();
         for (int i = 0; i < n; i++) {
            secondaryKeys.put(in.readUTF(), in.readUTF());
         }
         byte[] value = new byte[in.readInt()];
         in.readFully(value);
         return new Entry(key, version, Collections.unmodifiableMap(secondaryKeys), value);
      }
   }

   private static byte[] entryBytes(Entry e) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(e.value.length + 64);
      try (DataOutputStream out = new DataOutputStream(bytes)) {
         out.writeUTF(MAGIC);
         out.writeUTF(e.key);
         out.writeLong(e.version);
         out.writeInt(e.secondaryKeys.size());
         for (Map.Entry<String, String> k : e.secondaryKeys.entrySet()) {
            out.writeUTF(k.getKey());
            out.writeUTF(k.getValue() == null ? "" : k.getValue());
         }
         out.writeInt(e.value.length);
         out.write(e.value);
      }
      return bytes.toByteArray();
   }

   private long generation() {
      if (_generation < 0) {
         try {
            Files.createDirectories(_folder);
            Path file = _folder.resolve(GENERATION_FILE);
            _generation = Files.exists(file)
                  ? Long.parseLong(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim())
                  : 0;
         } catch (IOException ex) {
            throw new UncheckedIOException("Cannot open the KV store in " + _folder, ex);
         }
         _log.info("KV store in {} (generation {})", _folder, _generation);
      }
      return _generation;
   }

   private void writeGeneration(long generation) {
      try {
         writeAtomically(_folder.resolve(GENERATION_FILE),
               Long.toString(generation).getBytes(StandardCharsets.UTF_8));
      } catch (IOException ex) {
         throw new UncheckedIOException("Cannot write the generation of the KV store in " + _folder, ex);
      }
   }

   private Path tableFolder(String table) {
      Path folder = _folder.resolve(encode(table));
      try {
         Files.createDirectories(folder);
      } catch (IOException ex) {
         throw new UncheckedIOException("Cannot create table folder " + folder, ex);
      }
      return folder;
   }

   private static void writeAtomically(Path file, byte[] content) throws IOException {
      Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
      try (OutputStream out = Files.newOutputStream(tmp)) {
         out.write(content);
      }
      try {
         Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
         Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
      }
   }

   /** @return the name as a file name (see the class comment) */
   static String encode(String name) {
      StringBuilder sb = new StringBuilder();
      byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
      for (int i = 0; i < bytes.length; i++) {
         int b = bytes[i] & 0xff;
         boolean plain = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
               || b == '_' || b == '-' || (b == '.' && i > 0);
         if (plain) {
            sb.append((char) b);
         } else {
            sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
              .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
         }
      }
      return sb.toString();
   }

   /** Reads objects with the thread's context class loader, falling back to the default. */
   private static final class ContextObjectInputStream extends ObjectInputStream {

      ContextObjectInputStream(InputStream in) throws IOException {
         super(in);
      }

      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
         ClassLoader loader = Thread.currentThread().getContextClassLoader();
         if (loader != null) {
            try {
               return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
               // fall back to the default resolution
            }
         }
         return super.resolveClass(desc);
      }
   }
}
