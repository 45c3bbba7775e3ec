/*
 * Checks the helpers in Utils: creating an instance by class name with no args or with a Map arg,
 * where a null name gives null and a missing class or constructor throws
 * ServiceClientRuntimeException, and picking the first non-null supplied value or a fallback,
 * where no value throws.
 */
package com.syratec.service.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {

  @Test
  void instancesByNameAndFallbacks() {
    assertInstanceOf(ArrayList.class, Utils.createInstanceByNameNoArgs("java.util.ArrayList", "List"));
    assertNull(Utils.createInstanceByNameNoArgs(null, "List"));
    assertEquals(Map.of("k", "v"), Utils.createInstanceByNameMapArg("java.util.HashMap", Map.of("k", "v"), "Map"));
    assertNull(Utils.createInstanceByNameMapArg(null, Map.of(), "Map"));
    assertThrows(ServiceClientRuntimeException.class, () -> Utils.createInstanceByNameNoArgs("com.example.Missing", "List"));
    // Object has no constructor taking a Map, so this path fails although the class exists.
    assertThrows(ServiceClientRuntimeException.class, () -> Utils.createInstanceByNameMapArg("java.lang.Object", Map.of(), "Map"));

    // Suppliers are tried in order: the first gives null, so "b" wins over the later "c".
    assertEquals("b", Utils.getFirstInstance("X", () -> null, () -> "b", () -> "c"));
    assertThrows(ServiceClientRuntimeException.class, () -> Utils.getFirstInstance("X", () -> null));

    assertEquals("v", Utils.getInstance(() -> "v", "d", "X"));
    assertEquals("d", Utils.getInstance(() -> null, "d", "X"));
    // Both the supplier and the fallback are null, so there is nothing to return and the call
    // throws.
    assertThrows(ServiceClientRuntimeException.class, () -> Utils.getInstance(() -> null, null, "X"));
  }
}
