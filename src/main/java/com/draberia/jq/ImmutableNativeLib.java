package com.draberia.jq;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable implementation of {@link NativeLib}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableNativeLib.builder()}.
 */
@ParametersAreNonnullByDefault
@CheckReturnValue
@Immutable
@SuppressWarnings({ "all" })
public final class ImmutableNativeLib extends NativeLib {
  private final String architecture;
  private final ImmutableList<String> dependencies;
  private final List<String> filenames;
  private final File temporaryFolder;
  private final String name;
  private final String osArch;
  private final String osName;
  private final String path;

  // Runs every attribute default once, so after construction the instance no longer calls back
  // into NativeLib for these attributes.
  private ImmutableNativeLib(Builder builder) {
    // Assigned before any shim call because getName reads this field directly, so a default that
    // calls getName sees the builder's value.
    this.name = builder.name;
    // Only an explicit dependency call overrides the default; dependencies(emptyList) still sets
    // the bit and yields an empty list.
    if (builder.dependenciesIsSet()) {
      initShim.dependencies(builder.dependencies.build());
    }
    // A null folder means none was given, so the NativeLib default is used.
    if (builder.temporaryFolder != null) {
      initShim.temporaryFolder(builder.temporaryFolder);
    }
    // Any of these reads may run a NativeLib default that calls other getters; the shim resolves
    // them in whatever order they are asked for.
    this.dependencies = initShim.getDependencies();
    this.temporaryFolder = initShim.getTemporaryFolder();
    this.architecture = initShim.getArchitecture();
    this.filenames = initShim.getFilenames();
    this.osArch = initShim.getOsArch();
    this.osName = initShim.getOsName();
    this.path = initShim.getPath();
    // Cleared last; from here on the accessors return the final fields.
    this.initShim = null;
  }

  // STAGE_INITIALIZING marks a default that is still running, so a re-entrant read can be told
  // apart from a finished one.
  private static final int STAGE_INITIALIZING = -1;
  private static final int STAGE_UNINITIALIZED = 0;
  private static final int STAGE_INITIALIZED = 1;
  // Volatile so a thread that sees null also sees the final fields assigned before it.
  private transient volatile InitShim initShim = new InitShim();

  // Holds per-attribute values and stages only while the constructor runs.
  private final class InitShim {
    private int architectureBuildStage = STAGE_UNINITIALIZED;
    private String architecture;

    String getArchitecture() {
      // Reaching an attribute while its own default is running means the defaults depend on each
      // other in a loop.
      if (architectureBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (architectureBuildStage == STAGE_UNINITIALIZED) {
        architectureBuildStage = STAGE_INITIALIZING;
        this.architecture = Objects.requireNonNull(ImmutableNativeLib.super.getArchitecture(), "architecture");
        architectureBuildStage = STAGE_INITIALIZED;
      }
      return architecture;
    }

    private int dependenciesBuildStage = STAGE_UNINITIALIZED;
    private ImmutableList<String> dependencies;

    ImmutableList<String> getDependencies() {
      if (dependenciesBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (dependenciesBuildStage == STAGE_UNINITIALIZED) {
        dependenciesBuildStage = STAGE_INITIALIZING;
        // Copied into an ImmutableList, so a null list or null element from the default fails
        // here.
        this.dependencies = ImmutableList.copyOf(ImmutableNativeLib.super.getDependencies());
        dependenciesBuildStage = STAGE_INITIALIZED;
      }
      return dependencies;
    }

    /**
     * Marks the value as done so the NativeLib default never runs.
     */
    void dependencies(ImmutableList<String> dependencies) {
      this.dependencies = dependencies;
      dependenciesBuildStage = STAGE_INITIALIZED;
    }

    private int filenamesBuildStage = STAGE_UNINITIALIZED;
    private List<String> filenames;

    List<String> getFilenames() {
      if (filenamesBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (filenamesBuildStage == STAGE_UNINITIALIZED) {
        filenamesBuildStage = STAGE_INITIALIZING;
        // Unlike dependencies, this list is stored as returned, with no copy.
        this.filenames = Objects.requireNonNull(ImmutableNativeLib.super.getFilenames(), "filenames");
        filenamesBuildStage = STAGE_INITIALIZED;
      }
      return filenames;
    }

    private int temporaryFolderBuildStage = STAGE_UNINITIALIZED;
    private File temporaryFolder;

    File getTemporaryFolder() {
      if (temporaryFolderBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (temporaryFolderBuildStage == STAGE_UNINITIALIZED) {
        temporaryFolderBuildStage = STAGE_INITIALIZING;
        this.temporaryFolder = Objects.requireNonNull(ImmutableNativeLib.super.getTemporaryFolder(), "temporaryFolder");
        temporaryFolderBuildStage = STAGE_INITIALIZED;
      }
      return temporaryFolder;
    }

    void temporaryFolder(File temporaryFolder) {
      this.temporaryFolder = temporaryFolder;
      temporaryFolderBuildStage = STAGE_INITIALIZED;
    }

    private int osArchBuildStage = STAGE_UNINITIALIZED;
    private String osArch;

    String getOsArch() {
      if (osArchBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (osArchBuildStage == STAGE_UNINITIALIZED) {
        osArchBuildStage = STAGE_INITIALIZING;
        this.osArch = Objects.requireNonNull(ImmutableNativeLib.super.getOsArch(), "osArch");
        osArchBuildStage = STAGE_INITIALIZED;
      }
      return osArch;
    }

    private int osNameBuildStage = STAGE_UNINITIALIZED;
    private String osName;

    String getOsName() {
      if (osNameBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (osNameBuildStage == STAGE_UNINITIALIZED) {
        osNameBuildStage = STAGE_INITIALIZING;
        this.osName = Objects.requireNonNull(ImmutableNativeLib.super.getOsName(), "osName");
        osNameBuildStage = STAGE_INITIALIZED;
      }
      return osName;
    }

    private int pathBuildStage = STAGE_UNINITIALIZED;
    private String path;

    String getPath() {
      if (pathBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (pathBuildStage == STAGE_UNINITIALIZED) {
        pathBuildStage = STAGE_INITIALIZING;
        this.path = Objects.requireNonNull(ImmutableNativeLib.super.getPath(), "path");
        pathBuildStage = STAGE_INITIALIZED;
      }
      return path;
    }

    /**
     * Lists every attribute still in progress, e.g. "[architecture, path]" when a chain passes
     * through both.
     */
    private String formatInitCycleMessage() {
      ArrayList<String> attributes = Lists.newArrayList();
      if (architectureBuildStage == STAGE_INITIALIZING) attributes.add("architecture");
      if (dependenciesBuildStage == STAGE_INITIALIZING) attributes.add("dependencies");
      if (filenamesBuildStage == STAGE_INITIALIZING) attributes.add("filenames");
      if (temporaryFolderBuildStage == STAGE_INITIALIZING) attributes.add("temporaryFolder");
      if (osArchBuildStage == STAGE_INITIALIZING) attributes.add("osArch");
      if (osNameBuildStage == STAGE_INITIALIZING) attributes.add("osName");
      if (pathBuildStage == STAGE_INITIALIZING) attributes.add("path");
      return "Cannot build NativeLib, attribute initializers form cycle" + attributes;
    }
  }

  /**
   * @return The value of the {@code architecture} attribute
   */
  @Override
  public String getArchitecture() {
    // The volatile field is read once so the null check and the call use the same reference.
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getArchitecture()
        : this.architecture;
  }

  /**
   * @return The value of the {@code dependencies} attribute
   */
  @Override
  public ImmutableList<String> getDependencies() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getDependencies()
        : this.dependencies;
  }

  /**
   * @return The value of the {@code filenames} attribute
   */
  @Override
  public List<String> getFilenames() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getFilenames()
        : this.filenames;
  }

  /**
   * @return The value of the {@code temporaryFolder} attribute
   */
  @Override
  public File getTemporaryFolder() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getTemporaryFolder()
        : this.temporaryFolder;
  }

  /**
   * @return The value of the {@code name} attribute
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * @return The value of the {@code osArch} attribute
   */
  @Override
  public String getOsArch() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getOsArch()
        : this.osArch;
  }

  /**
   * @return The value of the {@code osName} attribute
   */
  @Override
  public String getOsName() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getOsName()
        : this.osName;
  }

  /**
   * @return The value of the {@code path} attribute
   */
  @Override
  public String getPath() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getPath()
        : this.path;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableNativeLib} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableNativeLib
        && equalTo((ImmutableNativeLib) another);
  }

  // Only these five fields are compared; instances differing only in dependencies,
  // temporaryFolder, architecture or the lazy values are equal.
  private boolean equalTo(ImmutableNativeLib another) {
    return filenames.equals(another.filenames)
        && name.equals(another.name)
        && osArch.equals(another.osArch)
        && osName.equals(another.osName)
        && path.equals(another.path);
  }

  /**
   * Computes a hash code from attributes: {@code filenames}, {@code name}, {@code osArch}, {@code osName}, {@code path}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step is h * 33 + x with int overflow wrapping; the first gives 5381 * 33 = 177573 plus
    // the filenames hash.
    int h = 5381;
    h += (h << 5) + filenames.hashCode();
    h += (h << 5) + name.hashCode();
    h += (h << 5) + osArch.hashCode();
    h += (h << 5) + osName.hashCode();
    h += (h << 5) + path.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code NativeLib} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("NativeLib")
        .omitNullValues()
        .add("filenames", filenames)
        .add("name", name)
        .add("osArch", osArch)
        .add("osName", osName)
        .add("path", path)
        .toString();
  }

  // One bit per lazy attribute in lazyInitBitmap: 0x1 for localCopy, 0x2 for nativeLibrary.
  private static final long LOCAL_COPY_LAZY_INIT_BIT = 0x1L;
  private volatile long lazyInitBitmap;
  private File localCopy;

  /**
   * Path of the local copy of the underlying JQ native library.
   * @return local copy of the native library
   */
  @Override
  public File getLocalCopy() {
    // Double-checked: the unlocked test skips the lock once the bit is set.
    if ((lazyInitBitmap & LOCAL_COPY_LAZY_INIT_BIT) == 0) {
      synchronized (this) {
        if ((lazyInitBitmap & LOCAL_COPY_LAZY_INIT_BIT) == 0) {
          // If the default throws or returns null, the bit stays clear and the next call tries
          // again.
          this.localCopy = Objects.requireNonNull(ImmutableNativeLib.super.getLocalCopy(), "localCopy");
          // The bit is set after the field write, so a reader that sees the bit through the
          // volatile read also sees localCopy.
          lazyInitBitmap |= LOCAL_COPY_LAZY_INIT_BIT;
        }
      }
    }
    return localCopy;
  }

  private static final long NATIVE_LIBRARY_LAZY_INIT_BIT = 0x2L;
  private NativeLibrary nativeLibrary;

  /**
   * Underlying JNA library.
   * @return NativeLibrary instance
   */
  @Override
  public NativeLibrary getNativeLibrary() {
    if ((lazyInitBitmap & NATIVE_LIBRARY_LAZY_INIT_BIT) == 0) {
      synchronized (this) {
        if ((lazyInitBitmap & NATIVE_LIBRARY_LAZY_INIT_BIT) == 0) {
          // Runs at most once per instance, under the instance lock shared with getLocalCopy.
          this.nativeLibrary = Objects.requireNonNull(ImmutableNativeLib.super.getNativeLibrary(), "nativeLibrary");
          lazyInitBitmap |= NATIVE_LIBRARY_LAZY_INIT_BIT;
        }
      }
    }
    return nativeLibrary;
  }

  /**
   * Creates a builder for {@link ImmutableNativeLib ImmutableNativeLib}.
   * <pre>
   * ImmutableNativeLib.builder()
   *    .addDependency(String) // {@link NativeLib#getDependencies() dependencies} elements
   *    .temporaryFolder(File) // optional {@link NativeLib#getTemporaryFolder() temporaryFolder}
   *    .name(String) // required {@link NativeLib#getName() name}
   *    .build();
   * </pre>
   * @return A new ImmutableNativeLib builder
   */
  public static ImmutableNativeLib.Builder builder() {
    return new ImmutableNativeLib.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableNativeLib ImmutableNativeLib}. Initialize attributes and then invoke the {@link #build()} method to create an immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @NotThreadSafe
  public static final class Builder {
    /**
     * INIT_BIT_NAME and OPT_BIT_DEPENDENCIES share the value 0x1 but live in separate words,
     * initBits and optBits.
     */
    private static final long INIT_BIT_NAME = 0x1L;
    private static final long OPT_BIT_DEPENDENCIES = 0x1L;
    /**
     * Starts with the name bit set; build fails until name() clears it.
     */
    private long initBits = 0x1L;
    /**
     * Records whether any dependency method was called, not whether the list is non-empty.
     */
    private long optBits;

    private ImmutableList.Builder<String> dependencies = ImmutableList.builder();
    @Nullable
    private File temporaryFolder;
    @Nullable
    private String name;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code NativeLib} instance. Regular attribute values will be replaced with those from the given instance. Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final ImmutableNativeLib.Builder from(NativeLib instance) {
      Objects.requireNonNull(instance, "instance");
      // Appends to dependencies already added rather than replacing them.
      addAllDependencies(instance.getDependencies());
      // The instance must return a non-null temporaryFolder, or this throws.
      temporaryFolder(instance.getTemporaryFolder());
      name(instance.getName());
      return this;
    }

    /**
     * Adds one element to {@link NativeLib#getDependencies() dependencies} list.
     * @param element A dependencies element
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final ImmutableNativeLib.Builder addDependency(String element) {
      dependencies.add(element);
      optBits |= OPT_BIT_DEPENDENCIES;
      return this;
    }

    /**
     * Adds elements to {@link NativeLib#getDependencies() dependencies} list.
     * @param elements An array of dependencies elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final ImmutableNativeLib.Builder addDependency(String... elements) {
      dependencies.add(elements);
      optBits |= OPT_BIT_DEPENDENCIES;
      return this;
    }


    /**
     * Sets or replaces all elements for {@link NativeLib#getDependencies() dependencies} list.
     * @param elements An iterable of dependencies elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final ImmutableNativeLib.Builder dependencies(Iterable<String> elements) {
      // A fresh builder drops earlier elements before adding the new ones.
      this.dependencies = ImmutableList.builder();
      return addAllDependencies(elements);
    }

    /**
     * Adds elements to {@link NativeLib#getDependencies() dependencies} list.
     * @param elements An iterable of dependencies elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final ImmutableNativeLib.Builder addAllDependencies(Iterable<String> elements) {
      this.dependencies.addAll(elements);
      optBits |= OPT_BIT_DEPENDENCIES;
      return this;
    }

    /**
     * Initializes the value for the {@link NativeLib#getTemporaryFolder() temporaryFolder} attribute.
     * @param temporaryFolder The value for temporaryFolder
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final ImmutableNativeLib.Builder temporaryFolder(File temporaryFolder) {
      this.temporaryFolder = Objects.requireNonNull(temporaryFolder, "temporaryFolder");
      return this;
    }

    /**
     * Initializes the value for the {@link NativeLib#getName() name} attribute.
     * @param name The value for name 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final ImmutableNativeLib.Builder name(String name) {
      this.name = Objects.requireNonNull(name, "name");
      initBits &= ~INIT_BIT_NAME;
      return this;
    }

    /**
     * Builds a new {@link ImmutableNativeLib ImmutableNativeLib}.
     * @return An immutable instance of NativeLib
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableNativeLib build() {
      // Any set bit is a required attribute that was never given.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableNativeLib(this);
    }

    private boolean dependenciesIsSet() {
      return (optBits & OPT_BIT_DEPENDENCIES) != 0;
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = Lists.newArrayList();
      if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
      return "Cannot build NativeLib, some of required attributes are not set " + attributes;
    }
  }
}
