package com.newrelic.agent.extension.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * The beans of an extension file: an instrumentation of pointcuts, each naming methods by their parameter types.
 */
public class Extension
{
  public static class Instrumentation
  {
    public static class Pointcut
    {
      public static class Method
      {
        public static class Parameters
        {
          protected List<Type> type;

          /**
           * The live list, created on first use.
           */
          public List<Type> getType() {
            if (this.type == null) {
              this.type = new ArrayList<Type>();
            }
            return this.type;
          }

          public static class Type
          {
            protected String value;

            public String getValue() {
              return this.value;
            }

            public void setValue(String value) {
              this.value = value;
            }
          }
        }
      }
    }
  }
}
