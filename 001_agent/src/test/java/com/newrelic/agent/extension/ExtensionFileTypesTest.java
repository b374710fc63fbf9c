/*
 * Checks that the filter of each ExtensionFileTypes value picks only the files with its own
 * extensions from a temporary folder.
 */
package com.newrelic.agent.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

class ExtensionFileTypesTest {
    @Test
    void eachTypePicksItsExtensions(@TempDir File dir) throws IOException {
        // c.YAML shows that case is ignored; the bare name xml and the trailing .bak match
        // nothing, and e.txt belongs to no type.
        for (String name : new String[] { "a.xml", "b.yml", "c.YAML", "d.jar", "e.txt", "xml", "f.xml.bak" }) {
            new File(dir, name).createNewFile();
        }
        // A directory whose name ends in .jar is not picked, so the filter accepts only regular
        // files.
        new File(dir, "folder.jar").mkdir();

        assertEquals(Set.of("a.xml"), pick(dir, ExtensionFileTypes.XML));
        assertEquals(Set.of("b.yml", "c.YAML"), pick(dir, ExtensionFileTypes.YML));
        assertEquals(Set.of("d.jar"), pick(dir, ExtensionFileTypes.JAR));
    }

    private static Set<String> pick(File dir, ExtensionFileTypes type) {
        return Arrays.stream(dir.listFiles(type.getFilter())).map(File::getName).collect(Collectors.toSet());
    }
}
