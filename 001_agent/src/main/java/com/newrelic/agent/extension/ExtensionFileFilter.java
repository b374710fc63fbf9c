package com.newrelic.agent.extension;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with the given extension, in any letter case.
 */
public class ExtensionFileFilter implements FileFilter
{
  private final String suffix;

  public ExtensionFileFilter(String extension) {
    this.suffix = "." + extension.toLowerCase();
  }

  public boolean accept(File file) {
    return file.isFile() && file.getName().toLowerCase().endsWith(this.suffix);
  }
}
