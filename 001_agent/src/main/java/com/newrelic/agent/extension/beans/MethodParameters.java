/*
 * Turns a list of parameter type names into this bean's Type list and works out the parameter
 * descriptor once, in the constructor. A failed conversion is recorded rather than thrown, so
 * callers check isWasError and getErrorMessage instead of catching. The static getDescriptor goes
 * the other way: it reads a bean's Type values back into strings and sends them through the same
 * constructor.
 */
package com.newrelic.agent.extension.beans;

import com.newrelic.agent.deps.com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class MethodParameters extends Extension.Instrumentation.Pointcut.Method.Parameters
{
  private final String paramDescriptor;
  private final boolean wasError;
  private final String errorMessage;

  public MethodParameters(List<String> pParams)
  {
    // A null list leaves the inherited type list unset, but null is still passed to the descriptor
    // conversion below.
    if (pParams != null) {
      List<Extension.Instrumentation.Pointcut.Method.Parameters.Type> types = Lists.newArrayListWithCapacity(pParams.size());
      for (String p : pParams) {
        Extension.Instrumentation.Pointcut.Method.Parameters.Type t = new Extension.Instrumentation.Pointcut.Method.Parameters.Type();
        t.setValue(p);
        types.add(t);
      }
      this.type = types;
    }

    String desc = null;
    boolean error = false;
    String eMessage = "";
    try {
      desc = MethodConverterUtility.paramNamesToParamDescriptor(pParams);
    } catch (Exception e) {
      error = true;
      eMessage = e.getMessage();
    }
    this.paramDescriptor = desc;
    this.wasError = error;
    this.errorMessage = eMessage;
  }

  public String getDescriptor() {
    return this.paramDescriptor;
  }

  public boolean isWasError() {
    return this.wasError;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public static String getDescriptor(Extension.Instrumentation.Pointcut.Method.Parameters parameters)
  {
    // Null parameters become an empty list, so this never hands null to convertToStringList.
    return new MethodParameters(parameters == null ? Collections.emptyList() : convertToStringList(parameters.getType())).getDescriptor();
  }

  private static List<String> convertToStringList(List<Extension.Instrumentation.Pointcut.Method.Parameters.Type> types) {
    List<String> params = Lists.newArrayListWithCapacity(types.size());
    for (Extension.Instrumentation.Pointcut.Method.Parameters.Type t : types) {
      params.add(t.getValue());
    }

    return params;
  }
}
