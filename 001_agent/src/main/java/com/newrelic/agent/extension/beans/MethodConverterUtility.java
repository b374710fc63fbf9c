/*
 * Converts each name on its own: trailing brackets become leading '[' characters, primitives map
 * through a table, and anything else must be a dotted Java class name, written between L and ;.
 */
package com.newrelic.agent.extension.beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns parameter type names as written in source (primitives, class names, arrays) into a method's parameter
 * descriptor, for example "int", "java.lang.String[]" into "(I[Ljava/lang/String;)".
 */
public class MethodConverterUtility
{
  private static final String ARRAY = "[]";
  private static final Map<String, String> PRIMITIVES = new HashMap<String, String>();

  static {
    PRIMITIVES.put("boolean", "Z");
    PRIMITIVES.put("byte", "B");
    PRIMITIVES.put("char", "C");
    PRIMITIVES.put("short", "S");
    PRIMITIVES.put("int", "I");
    PRIMITIVES.put("long", "J");
    PRIMITIVES.put("float", "F");
    PRIMITIVES.put("double", "D");
  }

  /**
   * An empty list gives "()"; no return type is added.
   */
  public static String paramNamesToParamDescriptor(List<String> paramNames) {
    StringBuilder descriptor = new StringBuilder("(");
    for (String name : paramNames) {
      descriptor.append(paramNameToDescriptor(name));
    }
    return descriptor.append(')').toString();
  }

  private static String paramNameToDescriptor(String paramName) {
    String name = paramName.trim();
    StringBuilder descriptor = new StringBuilder();
    // Each trailing "[]" adds one '[' and the rest is trimmed again, so "int [] []" becomes "[[I".
    while (name.endsWith(ARRAY)) {
      descriptor.append('[');
      name = name.substring(0, name.length() - ARRAY.length()).trim();
    }
    String primitive = PRIMITIVES.get(name);
    if (primitive != null) {
      return descriptor.append(primitive).toString();
    }
    if (!isClassName(name)) {
      // Names that are empty after stripping, such as "[]", or that hold characters like '<' in
      // "List<String>", end here; the message shows the name as given.
      throw new IllegalArgumentException("Unable to convert the parameter type \"" + paramName + "\" to a descriptor");
    }
    return descriptor.append('L').append(name.replace('.', '/')).append(';').toString();
  }

  private static boolean isClassName(String name) {
    // The -1 limit keeps empty parts, so a leading, trailing or doubled dot leaves an empty part
    // and the name is refused.
    for (String part : name.split("\\.", -1)) {
      if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
        return false;
      }
      for (int i = 1; i < part.length(); i++) {
        if (!Character.isJavaIdentifierPart(part.charAt(i))) {
          return false;
        }
      }
    }
    return true;
  }
}
