package com.draberia.jq;

import com.google.common.collect.ImmutableList;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.immutables.value.Value;

/**
 * A native library that ships inside the jar and is loaded from a local copy.
 */
@Value.Immutable
public abstract class NativeLib {
    /**
     * The library's name without prefix or suffix, e.g. {@code jq}.
     *
     * @return name of the library
     */
    public abstract String getName();

    /**
     * Names of the libraries that must be loaded before this one.
     *
     * @return list of dependency names
     */
    @Value.Default
    @Value.Auxiliary
    public List<String> getDependencies() {
        return ImmutableList.of();
    }

    /**
     * The folder the library is copied into.
     *
     * @return temporary folder
     */
    @Value.Default
    @Value.Auxiliary
    public File getTemporaryFolder() {
        // A fixed folder under java.io.tmpdir, so separate processes write the same file names.
        return new File(System.getProperty("java.io.tmpdir"), "com.draberia.jq");
    }

    /**
     * Name of the running operating system.
     *
     * @return OS name
     */
    @Value.Derived
    public String getOsName() {
        return System.getProperty("os.name");
    }

    /**
     * Architecture of the running operating system, as the JVM names it.
     *
     * @return OS architecture
     */
    @Value.Derived
    public String getOsArch() {
        return System.getProperty("os.arch");
    }

    /**
     * Architecture as the resource folders name it.
     *
     * @return architecture
     */
    @Value.Derived
    @Value.Auxiliary
    public String getArchitecture() {
        // The JVM says amd64 where the library folders say x86_64.
        return "amd64".equals(getOsArch()) ? "x86_64" : getOsArch();
    }

    /**
     * Classpath folder that holds the libraries for this OS and architecture.
     *
     * @return resource path
     */
    @Value.Derived
    public String getPath() {
        // Linux on amd64 gives /native/linux-x86_64.
        return "/native/" + getOsName().toLowerCase(Locale.ROOT) + "-" + getArchitecture();
    }

    /**
     * Names the library's file may have on this OS.
     *
     * @return file names
     */
    @Value.Derived
    public List<String> getFilenames() {
        // mapLibraryName adds the platform prefix and suffix, e.g. libjq.so on Linux or jq.dll on
        // Windows.
        return ImmutableList.of(System.mapLibraryName(getName()));
    }

    /**
     * Path of the local copy of the underlying JQ native library.
     *
     * @return local copy of the native library
     */
    @Value.Lazy
    public File getLocalCopy() {
        // A name whose resource is absent is skipped. The method throws only when no name is
        // found.
        for (String filename : getFilenames()) {
            try (InputStream in = NativeLib.class.getResourceAsStream(getPath() + "/" + filename)) {
                if (in == null) {
                    continue;
                }
                // Written beside it and moved into place, so that another process loading the
                // same folder never sees a partial file.
                Path folder = Files.createDirectories(getTemporaryFolder().toPath());
                // The temp file is made in the target folder, so the move stays on one file
                // system, which ATOMIC_MOVE requires.
                Path partial = Files.createTempFile(folder, filename, null);
                Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
                return Files.move(partial, folder.resolve(filename), StandardCopyOption.ATOMIC_MOVE).toFile();
            } catch (IOException e) {
                // Wrapped so the getter needs no throws clause. Read, copy and move failures all
                // surface here.
                throw new UncheckedIOException(e);
            }
        }
        throw new IllegalStateException("No native library " + getFilenames() + " under " + getPath());
    }

    /**
     * Underlying JNA library.
     *
     * @return NativeLibrary instance
     */
    @Value.Lazy
    public NativeLibrary getNativeLibrary() {
        // Dependencies load first, from the same folder, so this library finds them. They stay
        // reachable until it has loaded, which then holds them itself.
        List<NativeLibrary> dependencies = new ArrayList<>();
        for (String dependency : getDependencies()) {
            // Each dependency is built with the same folder but no dependencies of its own, so
            // nested dependencies are not followed.
            dependencies.add(ImmutableNativeLib.builder()
                    .name(dependency)
                    .temporaryFolder(getTemporaryFolder())
                    .build()
                    .getNativeLibrary());
        }
        // Loading by absolute path makes JNA use this copy instead of searching the system library
        // path.
        NativeLibrary library = NativeLibrary.getInstance(getLocalCopy().getAbsolutePath());
        Reference.reachabilityFence(dependencies);
        return library;
    }
}
