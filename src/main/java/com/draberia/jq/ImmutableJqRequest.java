package com.draberia.jq;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.primitives.Booleans;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable implementation of {@link JqRequest}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableJqRequest.builder()}.
 */
@CheckReturnValue
@Immutable
@ParametersAreNonnullByDefault
@SuppressWarnings({"all"})
public final class ImmutableJqRequest extends JqRequest {
  private final int dumpFlags;
  private final String filter;
  private final String input;
  private final Indent indent;
  private final JqLibrary lib;
  private final String streamSeparator;
  private final boolean sortKeys;

  // Explicitly set builder values go into the shim first, and unset ones fall back to the
  // JqRequest defaults. The fields are read only after all values are known, so a default that
  // reads another attribute sees the builder's value.
  private ImmutableJqRequest(Builder builder) {
    this.input = builder.input;
    this.lib = builder.lib;
    if (builder.filter != null) {
      initShim.filter(builder.filter);
    }
    if (builder.indent != null) {
      initShim.indent(builder.indent);
    }
    if (builder.streamSeparator != null) {
      initShim.streamSeparator(builder.streamSeparator);
    }
    if (builder.sortKeysIsSet()) {
      initShim.sortKeys(builder.sortKeys);
    }
    this.filter = initShim.getFilter();
    this.indent = initShim.getIndent();
    this.streamSeparator = initShim.getStreamSeparator();
    this.sortKeys = initShim.isSortKeys();
    // dumpFlags has no setter and is always derived, so it is read after filter, indent,
    // streamSeparator and sortKeys are fixed.
    this.dumpFlags = initShim.getDumpFlags();
    // Clearing the shim turns every accessor to the plain final fields. Until then, calls from
    // super defaults go through the shim.
    this.initShim = null;
  }

  // Used by the with* methods. Every value is already set, so only dumpFlags is recomputed from
  // them.
  private ImmutableJqRequest(
      String filter,
      Indent indent,
      String streamSeparator,
      String input,
      JqLibrary lib,
      boolean sortKeys) {
    this.filter = filter;
    this.indent = indent;
    this.streamSeparator = streamSeparator;
    this.input = input;
    this.lib = lib;
    this.sortKeys = sortKeys;
    initShim.filter(this.filter);
    initShim.indent(this.indent);
    initShim.streamSeparator(this.streamSeparator);
    initShim.sortKeys(this.sortKeys);
    this.dumpFlags = initShim.getDumpFlags();
    this.initShim = null;
  }

  private static final int STAGE_INITIALIZING = -1;
  private static final int STAGE_UNINITIALIZED = 0;
  private static final int STAGE_INITIALIZED = 1;
  // Exists only during construction and is nulled at the end of each constructor. It is volatile,
  // so accessors either see it or fall back to fields that are already set.
  private transient volatile InitShim initShim = new InitShim();

  // Per-attribute state machine that lazily resolves defaults while detecting cycles. An attribute
  // in INITIALIZING means its default calls back into itself through other attributes.
  private final class InitShim {
    private int filterBuildStage = STAGE_UNINITIALIZED;
    private String filter;

    String getFilter() {
      // Re-entering while this attribute is still computing means the defaults depend on each
      // other in a loop. The call fails instead of recursing forever.
      if (filterBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (filterBuildStage == STAGE_UNINITIALIZED) {
        filterBuildStage = STAGE_INITIALIZING;
        // A null default is rejected here, at construction time.
        this.filter = Objects.requireNonNull(ImmutableJqRequest.super.getFilter(), "filter");
        filterBuildStage = STAGE_INITIALIZED;
      }
      return this.filter;
    }

    /**
     * An explicit value marks the attribute initialized, so its default is never consulted.
     */
    void filter(String filter) {
      this.filter = filter;
      filterBuildStage = STAGE_INITIALIZED;
    }

    private int dumpFlagsBuildStage = STAGE_UNINITIALIZED;
    private int dumpFlags;

    int getDumpFlags() {
      if (dumpFlagsBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (dumpFlagsBuildStage == STAGE_UNINITIALIZED) {
        dumpFlagsBuildStage = STAGE_INITIALIZING;
        this.dumpFlags = ImmutableJqRequest.super.getDumpFlags();
        dumpFlagsBuildStage = STAGE_INITIALIZED;
      }
      return this.dumpFlags;
    }

    private int indentBuildStage = STAGE_UNINITIALIZED;
    private Indent indent;

    Indent getIndent() {
      if (indentBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (indentBuildStage == STAGE_UNINITIALIZED) {
        indentBuildStage = STAGE_INITIALIZING;
        this.indent = Objects.requireNonNull(ImmutableJqRequest.super.getIndent(), "indent");
        indentBuildStage = STAGE_INITIALIZED;
      }
      return this.indent;
    }

    void indent(Indent indent) {
      this.indent = indent;
      indentBuildStage = STAGE_INITIALIZED;
    }

    private int streamSeparatorBuildStage = STAGE_UNINITIALIZED;
    private String streamSeparator;

    String getStreamSeparator() {
      if (streamSeparatorBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (streamSeparatorBuildStage == STAGE_UNINITIALIZED) {
        streamSeparatorBuildStage = STAGE_INITIALIZING;
        this.streamSeparator = Objects.requireNonNull(ImmutableJqRequest.super.getStreamSeparator(), "streamSeparator");
        streamSeparatorBuildStage = STAGE_INITIALIZED;
      }
      return this.streamSeparator;
    }

    void streamSeparator(String streamSeparator) {
      this.streamSeparator = streamSeparator;
      streamSeparatorBuildStage = STAGE_INITIALIZED;
    }

    private int sortKeysBuildStage = STAGE_UNINITIALIZED;
    private boolean sortKeys;

    boolean isSortKeys() {
      if (sortKeysBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (sortKeysBuildStage == STAGE_UNINITIALIZED) {
        sortKeysBuildStage = STAGE_INITIALIZING;
        this.sortKeys = ImmutableJqRequest.super.isSortKeys();
        sortKeysBuildStage = STAGE_INITIALIZED;
      }
      return this.sortKeys;
    }

    void sortKeys(boolean sortKeys) {
      this.sortKeys = sortKeys;
      sortKeysBuildStage = STAGE_INITIALIZED;
    }

    /**
     * Lists every attribute still mid-initialization, which names the members of the cycle.
     */
    private String formatInitCycleMessage() {
      ArrayList<String> attributes = Lists.newArrayList();
      if (filterBuildStage == STAGE_INITIALIZING) attributes.add("filter");
      if (dumpFlagsBuildStage == STAGE_INITIALIZING) attributes.add("dumpFlags");
      if (indentBuildStage == STAGE_INITIALIZING) attributes.add("indent");
      if (streamSeparatorBuildStage == STAGE_INITIALIZING) attributes.add("streamSeparator");
      if (sortKeysBuildStage == STAGE_INITIALIZING) attributes.add("sortKeys");
      return "Cannot build JqRequest, attribute initializers form cycle" + attributes;
    }
  }

  /**
   * @return The value of the {@code filter} attribute
   */
  @Override
  public String getFilter() {
    // The shim is read into a local once, so the null check and the use see the same reference.
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getFilter()
        : this.filter;
  }

  /**
   * @return The value of the {@code dumpFlags} attribute
   */
  @Override
  public int getDumpFlags() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getDumpFlags()
        : this.dumpFlags;
  }

  /**
   * @return The value of the {@code indent} attribute
   */
  @Override
  public Indent getIndent() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getIndent()
        : this.indent;
  }

  /**
   * @return The value of the {@code streamSeparator} attribute
   */
  @Override
  public String getStreamSeparator() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getStreamSeparator()
        : this.streamSeparator;
  }

  /**
   * @return The value of the {@code input} attribute
   */
  @Override
  public String getInput() {
    return input;
  }

  /**
   * @return The value of the {@code lib} attribute
   */
  @Override
  public JqLibrary getLib() {
    return lib;
  }

  /**
   * @return The value of the {@code sortKeys} attribute
   */
  @Override
  public boolean isSortKeys() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.isSortKeys()
        : this.sortKeys;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JqRequest#getFilter() filter} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for filter
   * @return A modified copy of the {@code this} object
   * @see JqRequest#getFilter() filter to see detailed description of the attribute
   */
  public final ImmutableJqRequest withFilter(String value) {
    // A null value reaches equals first, which returns false, then requireNonNull throws. The
    // check order therefore keeps the null rejection.
    if (this.filter.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "filter");
    return new ImmutableJqRequest(newValue, this.indent, this.streamSeparator, this.input, this.lib, this.sortKeys);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JqRequest#getIndent() indent} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for indent
   * @return A modified copy of the {@code this} object
   * @see JqRequest#getIndent() indent to see detailed description of the attribute
   */
  public final ImmutableJqRequest withIndent(Indent value) {
    // Only reference identity short-circuits, so an equal but distinct Indent still produces a
    // copy.
    if (this.indent == value) return this;
    Indent newValue = Objects.requireNonNull(value, "indent");
    return new ImmutableJqRequest(this.filter, newValue, this.streamSeparator, this.input, this.lib, this.sortKeys);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JqRequest#getStreamSeparator() streamSeparator} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for streamSeparator
   * @return A modified copy of the {@code this} object
   * @see JqRequest#getStreamSeparator() streamSeparator to see detailed description of the attribute
   */
  public final ImmutableJqRequest withStreamSeparator(String value) {
    if (this.streamSeparator.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "streamSeparator");
    return new ImmutableJqRequest(this.filter, this.indent, newValue, this.input, this.lib, this.sortKeys);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JqRequest#getInput() input} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for input
   * @return A modified copy of the {@code this} object
   * @see JqRequest#getInput() input to see detailed description of the attribute
   */
  public final ImmutableJqRequest withInput(String value) {
    if (this.input.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "input");
    return new ImmutableJqRequest(this.filter, this.indent, this.streamSeparator, newValue, this.lib, this.sortKeys);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JqRequest#getLib() lib} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for lib
   * @return A modified copy of the {@code this} object
   * @see JqRequest#getLib() lib to see detailed description of the attribute
   */
  public final ImmutableJqRequest withLib(JqLibrary value) {
    if (this.lib == value) return this;
    JqLibrary newValue = Objects.requireNonNull(value, "lib");
    return new ImmutableJqRequest(this.filter, this.indent, this.streamSeparator, this.input, newValue, this.sortKeys);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JqRequest#isSortKeys() sortKeys} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for sortKeys
   * @return A modified copy of the {@code this} object
   * @see JqRequest#isSortKeys() sortKeys to see detailed description of the attribute
   */
  public final ImmutableJqRequest withSortKeys(boolean value) {
    if (this.sortKeys == value) return this;
    // A boolean needs no null check.
    return new ImmutableJqRequest(this.filter, this.indent, this.streamSeparator, this.input, this.lib, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableJqRequest} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableJqRequest
        && equalTo((ImmutableJqRequest) another);
  }

  private boolean equalTo(ImmutableJqRequest another) {
    // dumpFlags is left out because it is derived from the compared attributes.
    return filter.equals(another.filter)
        && indent.equals(another.indent)
        && streamSeparator.equals(another.streamSeparator)
        && input.equals(another.input)
        && lib.equals(another.lib)
        && sortKeys == another.sortKeys;
  }

  /**
   * Computes a hash code from attributes: {@code filter}, {@code indent}, {@code streamSeparator}, {@code input}, {@code lib}, {@code sortKeys}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step multiplies by 33 (h + (h << 5)) and adds the next hash, starting at 5381. Overflow
    // wraps silently.
    int h = 5381;
    h += (h << 5) + filter.hashCode();
    h += (h << 5) + indent.hashCode();
    h += (h << 5) + streamSeparator.hashCode();
    h += (h << 5) + input.hashCode();
    h += (h << 5) + lib.hashCode();
    h += (h << 5) + Booleans.hashCode(sortKeys);
    return h;
  }

  /**
   * Prints the immutable value {@code JqRequest} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("JqRequest")
        .omitNullValues()
        .add("filter", filter)
        .add("indent", indent)
        .add("streamSeparator", streamSeparator)
        .add("input", input)
        .add("lib", lib)
        .add("sortKeys", sortKeys)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link JqRequest} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable JqRequest instance
   */
  public static ImmutableJqRequest copyOf(JqRequest instance) {
    if (instance instanceof ImmutableJqRequest) {
      return (ImmutableJqRequest) instance;
    }
    return builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableJqRequest JqRequest}.
   * @return A new ImmutableJqRequest builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link ImmutableJqRequest JqRequest}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @NotThreadSafe
  public static final class Builder {
    /**
     * Required attributes that have no default. Each setter clears its bit, and build requires all
     * bits cleared. 0x3 means input and lib are both missing.
     */
    private static final long INIT_BIT_INPUT = 0x1L;
    private static final long INIT_BIT_LIB = 0x2L;
    /**
     * Tracks whether sortKeys was set explicitly, since a primitive false cannot signal "unset".
     */
    private static final long OPT_BIT_SORT_KEYS = 0x1L;
    private long initBits = 0x3L;
    private long optBits;

    private @Nullable String filter;
    private @Nullable Indent indent;
    private @Nullable String streamSeparator;
    private @Nullable String input;
    private @Nullable JqLibrary lib;
    private boolean sortKeys;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code JqRequest} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder from(JqRequest instance) {
      Objects.requireNonNull(instance, "instance");
      // The source's getters run here, so their defaults, not nulls, get copied.
      filter(instance.getFilter());
      indent(instance.getIndent());
      streamSeparator(instance.getStreamSeparator());
      input(instance.getInput());
      lib(instance.getLib());
      sortKeys(instance.isSortKeys());
      return this;
    }

    /**
     * Initializes the value for the {@link JqRequest#getFilter() filter} attribute.
     * @param filter The value for filter 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder filter(String filter) {
      this.filter = Objects.requireNonNull(filter, "filter");
      return this;
    }

    /**
     * Initializes the value for the {@link JqRequest#getIndent() indent} attribute.
     * @param indent The value for indent 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder indent(Indent indent) {
      this.indent = Objects.requireNonNull(indent, "indent");
      return this;
    }

    /**
     * Initializes the value for the {@link JqRequest#getStreamSeparator() streamSeparator} attribute.
     * @param streamSeparator The value for streamSeparator 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder streamSeparator(String streamSeparator) {
      this.streamSeparator = Objects.requireNonNull(streamSeparator, "streamSeparator");
      return this;
    }

    /**
     * Initializes the value for the {@link JqRequest#getInput() input} attribute.
     * @param input The value for input 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder input(String input) {
      this.input = Objects.requireNonNull(input, "input");
      initBits &= ~INIT_BIT_INPUT;
      return this;
    }

    /**
     * Initializes the value for the {@link JqRequest#getLib() lib} attribute.
     * @param lib The value for lib 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder lib(JqLibrary lib) {
      this.lib = Objects.requireNonNull(lib, "lib");
      initBits &= ~INIT_BIT_LIB;
      return this;
    }

    /**
     * Initializes the value for the {@link JqRequest#isSortKeys() sortKeys} attribute.
     * @param sortKeys The value for sortKeys 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder sortKeys(boolean sortKeys) {
      this.sortKeys = sortKeys;
      optBits |= OPT_BIT_SORT_KEYS;
      return this;
    }

    /**
     * Builds a new {@link ImmutableJqRequest ImmutableJqRequest}.
     * @return An immutable instance of JqRequest
     * @throws IllegalStateException if any required attributes are missing
     */
    public ImmutableJqRequest build() {
      // Fails if input or lib was never set, and lists the missing ones.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableJqRequest(this);
    }

    private boolean sortKeysIsSet() {
      return (optBits & OPT_BIT_SORT_KEYS) != 0;
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = Lists.newArrayList();
      if ((initBits & INIT_BIT_INPUT) != 0) attributes.add("input");
      if ((initBits & INIT_BIT_LIB) != 0) attributes.add("lib");
      return "Cannot build JqRequest, some of required attributes are not set " + attributes;
    }
  }
}
