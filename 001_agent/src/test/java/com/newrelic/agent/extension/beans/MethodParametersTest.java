/*
 * Tests that MethodParameters turns Java type names into a JVM parameter descriptor, and that a
 * name it cannot parse flags an error and leaves no descriptor.
 */
package com.newrelic.agent.extension.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.List;

class MethodParametersTest {
    @Test
    void convertsTypeNamesToADescriptor() {
        MethodParameters parameters = new MethodParameters(List.of("int", "java.lang.String[]", "java.util.Map", "long[][]"));
        assertFalse(parameters.isWasError());
        // Primitives map to single letters (int to I, long to J), class names become L...; with
        // slashes for dots, and each array dimension adds a leading [.
        assertEquals("(I[Ljava/lang/String;Ljava/util/Map;[[J)", parameters.getDescriptor());
        // the type beans it holds give the same descriptor again
        assertEquals(parameters.getDescriptor(), MethodParameters.getDescriptor(parameters));
        // A null argument gives the empty parameter list.
        assertEquals("()", MethodParameters.getDescriptor(null));
    }

    @Test
    void aNameThatIsNoTypeIsAnError() {
        // A generic argument, an empty package segment, an empty string and an unclosed bracket
        // are each refused, and the error message quotes the bad name.
        for (String bad : new String[] { "java.util.List<String>", "java..Map", "", "int[" }) {
            MethodParameters parameters = new MethodParameters(List.of("int", bad));
            assertTrue(parameters.isWasError(), bad);
            assertNull(parameters.getDescriptor());
            assertTrue(parameters.getErrorMessage().contains(bad), parameters.getErrorMessage());
        }
    }
}
