package com.draberia.jq;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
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
 * Immutable implementation of {@link JqResponse}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableJqResponse.builder()}.
 */
@CheckReturnValue
@Immutable
@ParametersAreNonnullByDefault
@SuppressWarnings({"all"})
public final class ImmutableJqResponse implements JqResponse {
  private final ImmutableList<String> errors;
  private final boolean hasErrors;
  private final String output;

  // If errors were never touched, the interface default is used. An explicit empty list still
  // counts as set.
  private ImmutableJqResponse(Builder builder) {
    if (builder.errorsIsSet()) {
      initShim.errors(builder.errors.build());
    }
    if (builder.output != null) {
      initShim.output(builder.output);
    }
    this.errors = initShim.getErrors();
    this.output = initShim.getOutput();
    // hasErrors is always derived, read after errors and output are fixed, so the default can
    // inspect them.
    this.hasErrors = initShim.hasErrors();
    this.initShim = null;
  }

  // Used by with* copies. Only hasErrors is recomputed.
  private ImmutableJqResponse(ImmutableList<String> errors, String output) {
    this.errors = errors;
    this.output = output;
    initShim.errors(this.errors);
    initShim.output(this.output);
    this.hasErrors = initShim.hasErrors();
    this.initShim = null;
  }

  private static final int STAGE_INITIALIZING = -1;
  private static final int STAGE_UNINITIALIZED = 0;
  private static final int STAGE_INITIALIZED = 1;
  private transient volatile InitShim initShim = new InitShim();

  private final class InitShim {
    private int errorsBuildStage = STAGE_UNINITIALIZED;
    private ImmutableList<String> errors;

    ImmutableList<String> getErrors() {
      if (errorsBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (errorsBuildStage == STAGE_UNINITIALIZED) {
        errorsBuildStage = STAGE_INITIALIZING;
        // The default is copied into an ImmutableList, which rejects null elements.
        this.errors = ImmutableList.copyOf(ImmutableJqResponse.this.getErrorsInitialize());
        errorsBuildStage = STAGE_INITIALIZED;
      }
      return this.errors;
    }

    void errors(ImmutableList<String> errors) {
      this.errors = errors;
      errorsBuildStage = STAGE_INITIALIZED;
    }

    private int hasErrorsBuildStage = STAGE_UNINITIALIZED;
    private boolean hasErrors;

    boolean hasErrors() {
      if (hasErrorsBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (hasErrorsBuildStage == STAGE_UNINITIALIZED) {
        hasErrorsBuildStage = STAGE_INITIALIZING;
        this.hasErrors = ImmutableJqResponse.this.hasErrorsInitialize();
        hasErrorsBuildStage = STAGE_INITIALIZED;
      }
      return this.hasErrors;
    }

    private int outputBuildStage = STAGE_UNINITIALIZED;
    private String output;

    String getOutput() {
      if (outputBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (outputBuildStage == STAGE_UNINITIALIZED) {
        outputBuildStage = STAGE_INITIALIZING;
        this.output = Objects.requireNonNull(ImmutableJqResponse.this.getOutputInitialize(), "output");
        outputBuildStage = STAGE_INITIALIZED;
      }
      return this.output;
    }

    void output(String output) {
      this.output = output;
      outputBuildStage = STAGE_INITIALIZED;
    }

    private String formatInitCycleMessage() {
      ArrayList<String> attributes = Lists.newArrayList();
      if (errorsBuildStage == STAGE_INITIALIZING) attributes.add("errors");
      if (hasErrorsBuildStage == STAGE_INITIALIZING) attributes.add("hasErrors");
      if (outputBuildStage == STAGE_INITIALIZING) attributes.add("output");
      return "Cannot build JqResponse, attribute initializers form cycle" + attributes;
    }
  }

  // These helpers reach the JqResponse interface defaults, which the overriding accessors would
  // otherwise hide.
  private List<String> getErrorsInitialize() {
    return JqResponse.super.getErrors();
  }

  private boolean hasErrorsInitialize() {
    return JqResponse.super.hasErrors();
  }

  private String getOutputInitialize() {
    return JqResponse.super.getOutput();
  }

  /**
   * @return The value of the {@code errors} attribute
   */
  @Override
  public ImmutableList<String> getErrors() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getErrors()
        : this.errors;
  }

  /**
   * @return The value of the {@code hasErrors} attribute
   */
  @Override
  public boolean hasErrors() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.hasErrors()
        : this.hasErrors;
  }

  /**
   * @return The value of the {@code output} attribute
   */
  @Override
  public String getOutput() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getOutput()
        : this.output;
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link JqResponse#getErrors() errors}.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableJqResponse withErrors(String... elements) {
    // No identity shortcut here. A varargs call always builds a new copy.
    ImmutableList<String> newValue = ImmutableList.copyOf(elements);
    return new ImmutableJqResponse(newValue, this.output);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link JqResponse#getErrors() errors}.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of errors elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableJqResponse withErrors(Iterable<String> elements) {
    // Only the identical list instance is a no-op. Any other iterable is copied, even one with
    // equal contents.
    if (this.errors == elements) return this;
    ImmutableList<String> newValue = ImmutableList.copyOf(elements);
    return new ImmutableJqResponse(newValue, this.output);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link JqResponse#getOutput() output} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for output
   * @return A modified copy of the {@code this} object
   * @see JqResponse#getOutput() output to see detailed description of the attribute
   */
  public final ImmutableJqResponse withOutput(String value) {
    if (this.output.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "output");
    return new ImmutableJqResponse(this.errors, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableJqResponse} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableJqResponse
        && equalTo((ImmutableJqResponse) another);
  }

  private boolean equalTo(ImmutableJqResponse another) {
    // hasErrors is left out of equality because it is derived from the other fields.
    return errors.equals(another.errors)
        && output.equals(another.output);
  }

  /**
   * Computes a hash code from attributes: {@code errors}, {@code output}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + errors.hashCode();
    h += (h << 5) + output.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code JqResponse} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("JqResponse")
        .omitNullValues()
        .add("errors", errors)
        .add("output", output)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link JqResponse} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable JqResponse instance
   */
  public static ImmutableJqResponse copyOf(JqResponse instance) {
    if (instance instanceof ImmutableJqResponse) {
      return (ImmutableJqResponse) instance;
    }
    return builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableJqResponse JqResponse}.
   * @return A new ImmutableJqResponse builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link ImmutableJqResponse JqResponse}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @NotThreadSafe
  public static final class Builder {
    private static final long OPT_BIT_ERRORS = 0x1L;
    private long optBits;

    /**
     * Elements accumulate across addError and addAllErrors calls. ImmutableList.Builder rejects
     * null elements.
     */
    private ImmutableList.Builder<String> errors = ImmutableList.builder();
    private @Nullable String output;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code JqResponse} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder from(JqResponse instance) {
      Objects.requireNonNull(instance, "instance");
      // Errors are appended to any already added, not replaced.
      addAllErrors(instance.getErrors());
      output(instance.getOutput());
      return this;
    }

    /**
     * Adds one element to {@link JqResponse#getErrors() errors} list.
     * @param element A errors element
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder addError(String element) {
      this.errors.add(element);
      optBits |= OPT_BIT_ERRORS;
      return this;
    }

    /**
     * Adds elements to {@link JqResponse#getErrors() errors} list.
     * @param elements An array of errors elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder addError(String... elements) {
      this.errors.add(elements);
      optBits |= OPT_BIT_ERRORS;
      return this;
    }


    /**
     * Sets or replaces all elements for {@link JqResponse#getErrors() errors} list.
     * @param elements An iterable of errors elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder errors(Iterable<String> elements) {
      // A fresh builder discards earlier elements. The set flag is raised by addAllErrors even for
      // an empty iterable.
      this.errors = ImmutableList.builder();
      return addAllErrors(elements);
    }

    /**
     * Adds elements to {@link JqResponse#getErrors() errors} list.
     * @param elements An iterable of errors elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder addAllErrors(Iterable<String> elements) {
      this.errors.addAll(elements);
      optBits |= OPT_BIT_ERRORS;
      return this;
    }

    /**
     * Initializes the value for the {@link JqResponse#getOutput() output} attribute.
     * @param output The value for output 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder output(String output) {
      this.output = Objects.requireNonNull(output, "output");
      return this;
    }

    /**
     * Builds a new {@link ImmutableJqResponse ImmutableJqResponse}.
     * @return An immutable instance of JqResponse
     */
    public ImmutableJqResponse build() {
      return new ImmutableJqResponse(this);
    }

    private boolean errorsIsSet() {
      return (optBits & OPT_BIT_ERRORS) != 0;
    }
  }
}
