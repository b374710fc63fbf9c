/*
 * Builds and applies a method matcher that accepts a method when its name is among the stored
 * names and its descriptor starts with one of the descriptors stored for that name. The static
 * factory checks a list of extension method beans and trims each name and descriptor. It drops any
 * pair that isDuplicateMethod reports against the previous map and groups the rest by name into
 * the map the constructor keeps. matches then only reads that map, and toString prints it.
 */
package com.newrelic.agent.instrumentation.methodmatchers;

import com.newrelic.agent.extension.beans.Method;
import com.newrelic.agent.extension.util.MethodMapper;
import com.newrelic.agent.extension.util.MethodParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Description: This Matcher checks for a set of method name and parameter descriptor combinations.
 * It can specify different method signatures that are valid, and it will return true if
 * any of those combinations match. It can also be used for a single method.</p>
 * 
 */
public class OrExactParamMethodMatcher implements MethodMatcher 
{ 
  /**
   * Maps a method name to its accepted descriptor prefixes; several descriptors under one name
   * give the OR of those signatures.
   */
  private final Map<String, List<String>> nameDescriptorCombos;

  /**
   * A null map becomes an empty one, so matches returns false for every input; a non-null map is
   * kept as given, not copied, so later changes to it change what matches.
   */
  public OrExactParamMethodMatcher(Map<String, List<String>> pNameDescriptions)
  {
    if(pNameDescriptions == null){
      nameDescriptorCombos = new HashMap<String, List<String>>();
    } else {
      nameDescriptorCombos = pNameDescriptions;
    }
  }

  

  public static OrExactParamMethodMatcher createOrExactParamMethodMatcher(List<Method> methods, 
                                                                          String associatedClassName, 
                                                                          Map<String, MethodMapper> previous)
  {
    if(methods == null || methods.isEmpty()){
      throw new RuntimeException("Methods are required to create a method matcher.");
    }
    Map<String, List<String>> data = new HashMap<String, List<String>>();
    for(Method current : methods){
      if(current == null){
        throw new RuntimeException("A method must be specified for a point cut in the extension.");
      }
      String name = current.getName();
      if(name == null){
        throw new RuntimeException("A method name must be specified for a point cut in the extension.");
      }
      name = name.trim();
      if(name.length() == 0){
        throw new RuntimeException("A method must be specified for a point cut in the extension.");
      }
      MethodParameters mParams = current.getParameters();
      if(mParams == null){
        // A method with no parameters element counts as having an empty parameter list rather than
        // being rejected.
        mParams = new MethodParameters(new ArrayList<>());
      }
      if(mParams.isWasError()){
        throw new RuntimeException(mParams.getErrorMessage());
      }
      if(mParams.getDescriptor() == null){
        throw new RuntimeException("Descriptor not being calculated correctly.");
      }
      String mDescriptor = mParams.getDescriptor().trim();
      // Pairs already recorded for this class in previous are skipped; within this list, a
      // repeated name and descriptor is stored once because of the contains check below.
      if(!MethodMatcherUtility.isDuplicateMethod(associatedClassName, name, mDescriptor, previous)){
        List<String> descriptors = data.get(name);
        if(descriptors == null){
          descriptors = new ArrayList<String>();
          data.put(name, descriptors);
        }
        if(!descriptors.contains(mDescriptor)){
          descriptors.add(mDescriptor);
        }
      }
    }
    // Throws when every listed method was skipped as a duplicate, so a caller never gets a matcher
    // with nothing in it.
    if(data.isEmpty()){
      throw new RuntimeException("All methods for " + associatedClassName + " have already been added.");
    }
    return new OrExactParamMethodMatcher(data);
  }
  

  public boolean matches(String pName, String pDesc)
  { 
    if(pDesc != null){
      List<String> descriptors = nameDescriptorCombos.get(pName);
      if(descriptors != null){ 
        for(String descriptor : descriptors){
          // This is a prefix match: a stored descriptor of (I) accepts both (I)V and
          // (I)Ljava/lang/String;, while a stored full descriptor needs the whole start to agree.
          if(pDesc.startsWith(descriptor)){
            return true;
          }
        }
      }
    }
    return false;
  }


  /**
   * For one name with two descriptors this yields OrExactParamMethodMatcher( foo((I)V (J)V ));
   * each descriptor is followed by a space.
   */
  @Override
  public String toString()
  { 
    StringBuilder sb = new StringBuilder("OrExactParamMethodMatcher(");
    Map.Entry<String, List<String>> values;
    for (Iterator<Map.Entry<String, List<String>>> it = nameDescriptorCombos.entrySet().iterator(); it.hasNext(); ) {
      values = it.next();
      sb.append(" ");
      sb.append(values.getKey());
      sb.append("(");
      if(values.getValue() != null){
        for(String desc : values.getValue()){
          sb.append(desc);
          sb.append(" ");
        }
      }
      sb.append(")");
    }
    sb.append(")");
    return sb.toString();
  }
}
