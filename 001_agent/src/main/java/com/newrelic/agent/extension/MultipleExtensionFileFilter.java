/*
 * Builds one ExtensionFileFilter per extension and accepts a file as soon as any of them does, so
 * a file ending in .JAR passes for the extensions jar and zip.
 */
package com.newrelic.agent.extension;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files that carry any one of the given extensions.
 */
public class MultipleExtensionFileFilter implements FileFilter
{
  private final FileFilter[] filters;

  public MultipleExtensionFileFilter(String[] extensions) {
    this.filters = new FileFilter[extensions.length];
    for (int i = 0; i < extensions.length; i++) {
      this.filters[i] = new ExtensionFileFilter(extensions[i]);
    }
  }

  public boolean accept(File file) {
    for (FileFilter filter : this.filters) {
      if (filter.accept(file)) {
        return true;
      }
    }
    // With no extensions given, every file is rejected.
    return false;
  }
}
