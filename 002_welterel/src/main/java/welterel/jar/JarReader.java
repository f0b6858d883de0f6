package welterel.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import welterel.Main;

/**
 * Reads the game jar's version and repackages the jar with staged entry changes.
 */
public class JarReader {
    private static final String VERSION_ATTRIBUTE = "Client-Version";

    private final Path jar;
    /**
     * Entries to add or replace, by entry name; read at once, since the caller deletes the source.
     */
    private final Map<String, byte[]> addedEntries = new LinkedHashMap<>();
    private final Set<String> removedEntries = new HashSet<>();

    public JarReader(Path jar) throws IOException {
        this.jar = jar;

        try (JarFile jarFile = new JarFile(jar.toFile())) {
            Manifest manifest = jarFile.getManifest();
            String version = manifest == null ? null : manifest.getMainAttributes().getValue(VERSION_ATTRIBUTE);
            if (version == null) {
                throw new IOException("No " + VERSION_ATTRIBUTE + " in " + jar);
            }
            Main.setCurrentVersion(version);
        }
    }

    /**
     * Stages the file as the jar entry entryPath, replacing any entry of that name.
     */
    public synchronized void add(Path source, Path entryPath) throws IOException {
        String name = toEntryName(entryPath);
        addedEntries.put(name, Files.readAllBytes(source));
        removedEntries.remove(name);
    }

    /**
     * Stages the removal of the jar entry entryPath.
     */
    public synchronized void remove(Path entryPath) {
        String name = toEntryName(entryPath);
        addedEntries.remove(name);
        removedEntries.add(name);
    }

    /**
     * Writes the jar with the staged changes and the given Client-Version, then replaces the old jar.
     */
    public synchronized void updateJar(String version) throws IOException {
        Path temp = jar.resolveSibling(jar.getFileName() + ".tmp");

        try (JarFile jarFile = new JarFile(jar.toFile())) {
            Manifest manifest = new Manifest(jarFile.getManifest());
            manifest.getMainAttributes().putValue(VERSION_ATTRIBUTE, version);

            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(temp), manifest)) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.equalsIgnoreCase(JarFile.MANIFEST_NAME) || removedEntries.contains(name) || addedEntries.containsKey(name)) {
                        continue;
                    }
                    out.putNextEntry(new JarEntry(name));
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        in.transferTo(out);
                    }
                    out.closeEntry();
                }
                for (Map.Entry<String, byte[]> entry : addedEntries.entrySet()) {
                    out.putNextEntry(new JarEntry(entry.getKey()));
                    out.write(entry.getValue());
                    out.closeEntry();
                }
            }
        }

        Files.move(temp, jar, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String toEntryName(Path entryPath) {
        return entryPath.toString().replace(File.separatorChar, '/');
    }
}
