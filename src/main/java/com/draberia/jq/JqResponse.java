package com.draberia.jq;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.immutables.value.Value;

/**
 * Structured output from JQ.
 */
@Value.Immutable
public interface JqResponse {
    /**
     * The output of the JQ operation.
     *
     * @return output from JQ
     */
    @Value.Default
    default String getOutput() {
        // An empty string when no output was set.
        return "";
    }

    /**
     * Error messages, if any.
     *
     * @return list of error messages
     */
    @Value.Default
    default List<String> getErrors() {
        return ImmutableList.of();
    }

    /**
     * Convenience method to see if any errors are present.
     *
     * @return true if one or more errors were returned; false otherwise
     */
    @Value.Derived
    @Value.Auxiliary
    default boolean hasErrors() {
        // Derived from getErrors; as an auxiliary attribute it is left out of equality and
        // hashing.
        return getErrors().size() != 0;
    }
}
