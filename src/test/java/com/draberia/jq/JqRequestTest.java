/*
 * Runs JqRequest end to end through the bundled libjq, covering the default format, each indent
 * style and key sorting, how the results of a multi-value input are joined, and how compile, input
 * and runtime errors appear. Each test starts from a shared builder that binds the singleton
 * library and the input.
 */
package com.draberia.jq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class JqRequestTest {
    private static ImmutableJqRequest.Builder request(String input) {
        return ImmutableJqRequest.builder().lib(ImmutableJqLibrary.of()).input(input);
    }

    @Test
    void runsTheDefaultFilterWithJqsDefaultFormat() {
        JqResponse response = request("{\"b\":1,\"a\":[1,2]}").build().execute();

        // jq's default keeps the input's key order and indents two spaces per level.
        assertEquals("{\n  \"b\": 1,\n  \"a\": [\n    1,\n    2\n  ]\n}", response.getOutput());
        assertFalse(response.hasErrors());
    }

    @Test
    void formatsWithIndentStylesAndSortedKeys() {
        ImmutableJqRequest request = request("{\"b\":1,\"a\":[2]}").build();

        assertEquals("{\"b\":1,\"a\":[2]}", request.withIndent(JqRequest.Indent.COMPACT).execute().getOutput());
        assertEquals("{\n\t\"b\": 1,\n\t\"a\": [\n\t\t2\n\t]\n}",
                request.withIndent(JqRequest.Indent.TAB).execute().getOutput());
        assertEquals("{\n \"b\": 1,\n \"a\": [\n  2\n ]\n}",
                request.withIndent(JqRequest.Indent.ONE_SPACE).execute().getOutput());
        // Sorting alone keeps the two-space default, so "a" moves before "b".
        assertEquals("{\n  \"a\": [\n    2\n  ],\n  \"b\": 1\n}", request.withSortKeys(true).execute().getOutput());
        assertEquals("{\"a\":[2],\"b\":1}",
                request.withIndent(JqRequest.Indent.COMPACT).withSortKeys(true).execute().getOutput());
    }

    @Test
    void joinsEveryResultOfEveryInputValue() {
        JqResponse response = request("1 [2]").filter(".,[.]").streamSeparator(";").build().execute();

        // Each of the two input values yields two results, in order 1, [1], [2], [[2]], joined by
        // ";".
        assertEquals("1;[\n  1\n];[\n  2\n];[\n  [\n    2\n  ]\n]", response.getOutput());
        assertFalse(response.hasErrors());
        // Empty input holds no value, so the filter never runs and the output is empty.
        assertEquals("", request("").filter(".").build().execute().getOutput());
        // Non-ASCII text crosses the native boundary as UTF-8 both ways.
        assertEquals("\"é→ü\"", request("\"é\"").filter(". + \"→ü\"").build().execute().getOutput());
    }

    @Test
    void reportsFilterInputAndRuntimeErrors() {
        JqResponse compile = request("{\"a\":[1,2]}").filter(".a[").build().execute();
        assertEquals("", compile.getOutput());
        assertTrue(compile.getErrors().get(0).contains("syntax error"), compile.getErrors().toString());
        // A failed compile skips the run entirely; the callback receives the syntax error first
        // and a compile error summary last.
        assertTrue(compile.getErrors().get(compile.getErrors().size() - 1).contains("compile error"));

        JqResponse input = request("1 {x").filter(".").build().execute();
        // The first value still runs, and the parser's invalid value at "{x" carries the single
        // error.
        assertEquals("1", input.getOutput());
        assertEquals(1, input.getErrors().size());
        assertTrue(input.getErrors().get(0).contains("at line 1, column"), input.getErrors().toString());

        JqResponse runtime = request("{\"a\":1} 2 {\"a\":3}").filter(".a").build().execute();
        // The error on 2 stops the run, so {"a":3} is never filtered and only "1" is output.
        assertEquals("1", runtime.getOutput());
        assertEquals(1, runtime.getErrors().size());
        assertTrue(runtime.getErrors().get(0).startsWith("Cannot index number with"), runtime.getErrors().toString());

        // A string error message is kept as is, while any other value is dumped as compact JSON.
        assertEquals(List.of("x"), request("null").filter("error(\"x\")").build().execute().getErrors());
        assertEquals(List.of("{\"a\":1}"), request("null").filter("error({a:1})").build().execute().getErrors());
    }
}
