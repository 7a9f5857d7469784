package com.draberia.jq;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable implementation of {@link JqLibrary}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableJqLibrary.builder()}.
 */
@CheckReturnValue
@Immutable
@ParametersAreNonnullByDefault
@SuppressWarnings({"all"})
public final class ImmutableJqLibrary extends JqLibrary {
  // Bit flags for lazily computed attributes. The field is volatile so that a set bit, once seen,
  // also publishes the loader written before it.
  @SuppressWarnings("Immutable")
  private volatile long lazyInitBitmap;
  // Bit marking that loader has been computed and cached.
  private static final long LOADER_LAZY_INIT_BIT = 0x1L;
  @SuppressWarnings("Immutable")
  private NativeLib loader;

  private ImmutableJqLibrary() {
  }

  /**
   * This instance is equal to all instances of {@code ImmutableJqLibrary} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableJqLibrary
        && equalTo((ImmutableJqLibrary) another);
  }

  // The class has no stored attributes, so any two instances compare equal.
  private boolean equalTo(ImmutableJqLibrary another) {
    return true;
  }

  /**
   * Returns a constant hash code value.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // A constant hash keeps hashCode consistent with equals, which treats all instances as equal.
    return -118863053;
  }

  /**
   * Prints the immutable value {@code JqLibrary}.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "JqLibrary{"
        + "}";
  }

  /**
   * @return The value of the {@code loader} attribute
   */
  @Override
  public NativeLib getLoader() {
    // The check is repeated inside the lock so that super.getLoader() runs at most once per
    // instance even when threads race.
    if ((lazyInitBitmap & LOADER_LAZY_INIT_BIT) == 0) {
      synchronized (this) {
        if ((lazyInitBitmap & LOADER_LAZY_INIT_BIT) == 0) {
          this.loader = Objects.requireNonNull(super.getLoader(), "loader");
          // The bit is set only after loader is assigned, so a reader that sees the bit also sees
          // the value. If super.getLoader() throws or returns null, the bit stays clear and the
          // next call tries again.
          lazyInitBitmap |= LOADER_LAZY_INIT_BIT;
        }
      }
    }
    return loader;
  }

  // validate runs while INSTANCE is still null, so the fresh instance is kept as the singleton.
  private static final ImmutableJqLibrary INSTANCE = validate(new ImmutableJqLibrary());

  /**
   * Returns default immutable instance {@code ImmutableJqLibrary}
   * @return A constant default immutable instance of Immutable version
   */
  public static ImmutableJqLibrary of() {
    return INSTANCE;
  }

  private static ImmutableJqLibrary validate(ImmutableJqLibrary instance) {
    // Once INSTANCE exists, any instance equal to it is replaced by it. Since all instances are
    // equal, the shared singleton is returned.
    return INSTANCE != null
        && INSTANCE.equalTo(instance) ? INSTANCE : instance;
  }

  /**
   * Creates an immutable copy of a {@link JqLibrary} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable ImmutableJqLibrary instance
   */
  public static ImmutableJqLibrary copyOf(JqLibrary instance) {
    if (instance instanceof ImmutableJqLibrary) {
      return (ImmutableJqLibrary) instance;
    }
    return builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableJqLibrary JqLibrary}.
   * @return A new ImmutableJqLibrary builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link ImmutableJqLibrary JqLibrary}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @NotThreadSafe
  public static final class Builder {

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code JqLibrary} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue
    public final Builder from(JqLibrary instance) {
      // The argument is checked only for null, because there are no attributes to copy.
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    /**
     * Initializes a new instance with the current builder properties.
     * @return An immutable instance of JqLibrary
     */
    public ImmutableJqLibrary build() {
      // Every build returns the shared singleton instance.
      return ImmutableJqLibrary.of();
    }
  }
}
