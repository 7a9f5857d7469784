package com.draberia.jq;

import com.draberia.jq.JqLibrary.Jv;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.immutables.value.Value;

/**
 * A jq filter to run over JSON input.
 */
@Value.Immutable
public abstract class JqRequest {
    /**
     * jq's output styles.
     */
    public enum Indent {
        /** No whitespace, like {@code jq -c}. */
        COMPACT,
        /** One tab per level, like {@code jq --tab}. */
        TAB,
        /** One space per level, like {@code jq --indent 1}. */
        ONE_SPACE,
        /** Two spaces per level, jq's default. */
        TWO_SPACES
    }

    /**
     * The library that runs the filter.
     *
     * @return jq library
     */
    public abstract JqLibrary getLib();

    /**
     * JSON input: a stream of values, as jq reads its standard input.
     *
     * @return input text
     */
    public abstract String getInput();

    /**
     * The jq filter.
     *
     * @return filter
     */
    @Value.Default
    public String getFilter() {
        return ".";
    }

    /**
     * Output style.
     *
     * @return indent
     */
    @Value.Default
    public Indent getIndent() {
        return Indent.TWO_SPACES;
    }

    /**
     * Text between two results in the output.
     *
     * @return stream separator
     */
    @Value.Default
    public String getStreamSeparator() {
        return "\n";
    }

    /**
     * Whether object keys are output sorted.
     *
     * @return true to sort keys
     */
    @Value.Default
    public boolean isSortKeys() {
        return false;
    }

    /**
     * The {@code jv_dump_string} flags for the indent and sort keys.
     *
     * @return dump flags
     */
    @Value.Derived
    @Value.Auxiliary
    public int getDumpFlags() {
        // The flags OR together. TWO_SPACES with sorted keys gives 8 | 513 = 521, and COMPACT
        // unsorted gives 0.
        int flags = isSortKeys() ? JqLibrary.JV_PRINT_SORTED : 0;
        switch (getIndent()) {
            case TAB:
                // Tab and pretty combine as 64 | 1 = 65, plus 8 when keys are sorted.
                return flags | JqLibrary.JV_PRINT_TAB | JqLibrary.JV_PRINT_PRETTY;
            case ONE_SPACE:
                return flags | JqLibrary.jvPrintIndentFlags(1);
            case TWO_SPACES:
                return flags | JqLibrary.jvPrintIndentFlags(2);
            default:
                return flags;
        }
    }

    /**
     * Runs the filter over every input value.
     *
     * @return the results joined by the stream separator, and jq's error messages
     */
    public JqResponse execute() {
        JqLibrary lib = getLib();
        List<String> errors = new ArrayList<>();
        List<String> results = new ArrayList<>();
        // Collects compile errors in arrival order. message() frees each one.
        JqLibrary.MessageCallback callback = (data, message) -> errors.add(message(lib, message));
        Pointer jq = lib.jqInit();
        try {
            lib.jqSetErrorCb(jq, callback, null);
            // jq_start must not run after a failed compile, so then the errors are the only
            // output.
            if (lib.jqCompile(jq, getFilter()) != 0) {
                run(lib, jq, results, errors);
            }
        } finally {
            // The fence keeps the callback, which native code still points to, reachable until the
            // jq state is torn down, even if something throws.
            lib.jqTeardown(jq);
            Reference.reachabilityFence(callback);
        }
        return ImmutableJqResponse.builder()
                .output(String.join(getStreamSeparator(), results))
                .errors(errors)
                .build();
    }

    // Parses the input and runs the filter on each value, until the input ends or an error.
    private void run(JqLibrary lib, Pointer jq, List<String> results, List<String> errors) {
        // The length is counted in bytes, not chars: "é" is two UTF-8 bytes.
        byte[] bytes = getInput().getBytes(StandardCharsets.UTF_8);
        // One byte more, since native memory cannot be empty.
        Memory buffer = new Memory(bytes.length + 1);
        buffer.write(0, bytes, 0, bytes.length);
        Pointer parser = lib.jvParserNew(0);
        try {
            // Passes the byte count, not the buffer size, so the extra zero byte is never parsed.
            // Empty input therefore yields no values.
            lib.jvParserSetBuf(parser, buffer, bytes.length, false);
            Jv value = lib.jvParserNext(parser);
            // An invalid value ends parsing. It is either the end of input, with no message, or a
            // parse error, which carries one.
            while (lib.jvGetKind(value) != JqLibrary.JV_KIND_INVALID) {
                // jq_start consumes the value, so it is not freed here.
                lib.jqStart(jq, value, 0);
                Jv result = lib.jqNext(jq);
                while (lib.jvGetKind(result) != JqLibrary.JV_KIND_INVALID) {
                    results.add(dump(lib, result, getDumpFlags()));
                    result = lib.jqNext(jq);
                }
                // A runtime error stops all remaining input values, not just the current one.
                if (addError(lib, result, errors)) {
                    return;
                }
                value = lib.jvParserNext(parser);
            }
            // This is the value that ended the loop: a parse error's message is kept, and a plain
            // end of input is just freed.
            addError(lib, value, errors);
        } finally {
            lib.jvParserFree(parser);
            // The parser reads the native buffer lazily, so the buffer must stay reachable until
            // the parser is freed.
            Reference.reachabilityFence(buffer);
        }
    }

    // Consumes an invalid value and adds its message, if it has one.
    private static boolean addError(JqLibrary lib, Jv invalid, List<String> errors) {
        // jv_invalid_has_msg consumes its argument, so it gets a copy. The original then goes to
        // exactly one of get_msg or free.
        if (lib.jvInvalidHasMsg(lib.jvCopy(invalid))) {
            errors.add(message(lib, lib.jvInvalidGetMsg(invalid)));
            return true;
        }
        lib.jvFree(invalid);
        return false;
    }

    // Consumes a message: a string as it is, any other value as JSON.
    private static String message(JqLibrary lib, Jv message) {
        // Non-string messages, such as error({a:1}), come out as compact JSON: {"a":1}.
        if (lib.jvGetKind(message) != JqLibrary.JV_KIND_STRING) {
            return dump(lib, message, 0);
        }
        String text = lib.jvStringValue(message);
        lib.jvFree(message);
        return text;
    }

    // Consumes a value and returns it as JSON text.
    private static String dump(JqLibrary lib, Jv value, int flags) {
        // jv_dump_string consumes the value, so only the returned string needs freeing.
        Jv text = lib.jvDumpString(value, flags);
        String dumped = lib.jvStringValue(text);
        lib.jvFree(text);
        return dumped;
    }
}
