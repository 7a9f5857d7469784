package com.draberia.jq;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import org.immutables.value.Value;

/**
 * The functions of jq's C library (libjq) that a {@link JqRequest} calls, bound through JNA.
 */
@Value.Immutable(singleton = true)
public abstract class JqLibrary {
    /** {@code JV_KIND_INVALID} of {@code jv_kind} in jv.h. */
    public static final int JV_KIND_INVALID = 0;
    /** {@code JV_KIND_STRING} of {@code jv_kind} in jv.h. */
    public static final int JV_KIND_STRING = 5;
    /** {@code JV_PRINT_PRETTY} of {@code jv_print_flags} in jv.h. */
    public static final int JV_PRINT_PRETTY = 1;
    /** {@code JV_PRINT_SORTED} of {@code jv_print_flags} in jv.h. */
    public static final int JV_PRINT_SORTED = 8;
    /** {@code JV_PRINT_TAB} of {@code jv_print_flags} in jv.h. */
    public static final int JV_PRINT_TAB = 64;

    /**
     * jq's value type, a 16-byte struct that is passed and returned by value.
     */
    @Structure.FieldOrder({"kindFlags", "pad", "offset", "size", "value"})
    public static class Jv extends Structure implements Structure.ByValue {
        // These fields mirror jv's C layout: 1 + 1 + 2 + 4 + 8 = 16 bytes. Keeping this order and
        // these sizes lets JNA pass the struct by value.
        public byte kindFlags;
        public byte pad;
        public short offset;
        public int size;
        /** The union of a reference-count pointer and a number. */
        public long value;
    }

    /**
     * jq's {@code jq_msg_cb}: receives a message, which it must free.
     */
    public interface MessageCallback extends Callback {
        void invoke(Pointer data, Jv message);
    }

    /**
     * {@code JV_PRINT_INDENT_FLAGS(n)} of jv.h, for an indent width from 1 to 7.
     *
     * @param width spaces per indent level
     * @return dump flags
     */
    public static int jvPrintIndentFlags(int width) {
        // Width 2 gives 2 << 8 | 1 = 513, and width 1 gives 257. Widths outside 1 to 7 are not
        // checked here.
        return width << 8 | JV_PRINT_PRETTY;
    }

    /**
     * Loader of libjq and its libonig dependency.
     *
     * @return native library loader
     */
    @Value.Lazy
    public NativeLib getLoader() {
        // Lazy, so jq is located and loaded only on first use, once per instance.
        // ImmutableJqLibrary.of() returns the one singleton, so callers share that load.
        return ImmutableNativeLib.builder().name("jq").addDependency("onig").build();
    }

    private Function function(String name) {
        // The symbol is looked up on every call. JNA throws UnsatisfiedLinkError for a name the
        // library lacks.
        return getLoader().getNativeLibrary().getFunction(name);
    }

    /** {@code jq_init}: a fresh jq state. */
    public Pointer jqInit() {
        return function("jq_init").invokePointer(new Object[0]);
    }

    /**
     * {@code jq_set_error_cb}: the callback must stay strongly referenced while the jq state
     * lives.
     */
    public void jqSetErrorCb(Pointer jq, MessageCallback callback, Pointer data) {
        function("jq_set_error_cb").invokeVoid(new Object[] {jq, callback, data});
    }

    /**
     * {@code jq_compile}: compiles the filter; compile errors go to the error callback.
     *
     * @return 0 when the filter does not compile; jq_start must not be called then
     */
    public int jqCompile(Pointer jq, String filter) {
        // Native.toByteArray yields NUL-terminated UTF-8 bytes, so non-ASCII filters reach jq
        // intact.
        return function("jq_compile").invokeInt(new Object[] {jq, Native.toByteArray(filter, "UTF-8")});
    }

    /** {@code jq_start}: runs the compiled filter on a value, which it consumes. */
    public void jqStart(Pointer jq, Jv value, int flags) {
        function("jq_start").invokeVoid(new Object[] {jq, value, flags});
    }

    /** {@code jq_next}: the next result, or an invalid value at the end or on an error. */
    public Jv jqNext(Pointer jq) {
        // jq_next returns the struct by value, so the Jv.class return type is what makes JNA read
        // all 16 bytes.
        return (Jv) function("jq_next").invoke(Jv.class, new Object[] {jq});
    }

    /** {@code jq_teardown}: frees the jq state. */
    public void jqTeardown(Pointer jq) {
        // jq_teardown takes a jq_state** and clears it, hence the PointerByReference. The caller's
        // Pointer is left as it was.
        function("jq_teardown").invokeVoid(new Object[] {new PointerByReference(jq)});
    }

    /** {@code jv_parser_new}: a parser of a stream of JSON values. */
    public Pointer jvParserNew(int flags) {
        return function("jv_parser_new").invokePointer(new Object[] {flags});
    }

    /**
     * {@code jv_parser_set_buf}: the parser keeps the buffer and reads it later: it must be
     * native memory that stays referenced until parsing ends.
     */
    public void jvParserSetBuf(Pointer parser, Pointer buffer, int length, boolean partial) {
        // The C parameter is an int, so the boolean becomes 1 or 0. Passing false tells the parser
        // that no more data follows this buffer.
        function("jv_parser_set_buf").invokeVoid(new Object[] {parser, buffer, length, partial ? 1 : 0});
    }

    /** {@code jv_parser_next}: the next value, or an invalid value at the end or on an error. */
    public Jv jvParserNext(Pointer parser) {
        return (Jv) function("jv_parser_next").invoke(Jv.class, new Object[] {parser});
    }

    /** {@code jv_parser_free}: frees the parser. */
    public void jvParserFree(Pointer parser) {
        function("jv_parser_free").invokeVoid(new Object[] {parser});
    }

    /** {@code jv_get_kind}: the value's kind; does not consume it. */
    public int jvGetKind(Jv value) {
        return function("jv_get_kind").invokeInt(new Object[] {value});
    }

    /** {@code jv_invalid_has_msg}: consumes the value. */
    public boolean jvInvalidHasMsg(Jv invalid) {
        // Any nonzero int means the invalid value carries a message.
        return function("jv_invalid_has_msg").invokeInt(new Object[] {invalid}) != 0;
    }

    /** {@code jv_invalid_get_msg}: consumes the value and returns its message. */
    public Jv jvInvalidGetMsg(Jv invalid) {
        return (Jv) function("jv_invalid_get_msg").invoke(Jv.class, new Object[] {invalid});
    }

    /** {@code jv_dump_string}: consumes the value and returns it as a JSON string. */
    public Jv jvDumpString(Jv value, int flags) {
        return (Jv) function("jv_dump_string").invoke(Jv.class, new Object[] {value, flags});
    }

    /** {@code jv_string_value}: the text of a string; does not consume it. */
    public String jvStringValue(Jv string) {
        // The chars belong to the string value. They are copied into a Java String here, so the
        // value may be freed right afterwards.
        return function("jv_string_value").invokePointer(new Object[] {string}).getString(0, "UTF-8");
    }

    /** {@code jv_copy}: a new reference to the value. */
    public Jv jvCopy(Jv value) {
        // Needed before a call that consumes its argument when the caller still uses the value
        // afterwards.
        return (Jv) function("jv_copy").invoke(Jv.class, new Object[] {value});
    }

    /** {@code jv_free}: releases the value. */
    public void jvFree(Jv value) {
        function("jv_free").invokeVoid(new Object[] {value});
    }
}
