/*
 * Tests NativeLib extraction and loading against a JUnit temporary folder, so copies stay out of
 * the default shared folder. One test loads jq with its onig dependency and checks where both
 * copies land, and the other checks that a name with no bundled resource fails with a message
 * naming the path and file.
 */
package com.draberia.jq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeLibTest {
    @Test
    void loadsJqAndItsDependencyFromTheJar(@TempDir Path folder) {
        NativeLib jq = ImmutableNativeLib.builder()
                .name("jq")
                .addDependency("onig")
                .temporaryFolder(folder.toFile())
                .build();

        assertNotNull(jq.getNativeLibrary().getFunction("jq_init"));
        // The copy keeps the platform file name from System.mapLibraryName, such as libjq.so on
        // Linux.
        assertEquals(new File(folder.toFile(), System.mapLibraryName("jq")), jq.getLocalCopy());
        // The dependency lands in the same folder, since getNativeLibrary passes the temporary
        // folder on.
        assertTrue(new File(folder.toFile(), System.mapLibraryName("onig")).isFile());
    }

    @Test
    void failsForALibraryTheJarDoesNotHold(@TempDir Path folder) {
        NativeLib missing = ImmutableNativeLib.builder()
                .name("nosuchlibrary")
                .temporaryFolder(folder.toFile())
                .build();

        // The failure comes from getLocalCopy finding no resource, before JNA tries any load.
        IllegalStateException e = assertThrows(IllegalStateException.class, missing::getNativeLibrary);
        assertTrue(e.getMessage().contains(missing.getPath()), e.getMessage());
        assertTrue(e.getMessage().contains(System.mapLibraryName("nosuchlibrary")), e.getMessage());
    }
}
