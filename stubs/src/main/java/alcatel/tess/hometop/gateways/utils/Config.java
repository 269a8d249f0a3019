// Stand-in for the gateways' Config (an outside library that no registry serves): a properties file
// read by name from the working directory, else from the context class loader's classpath.
package alcatel.tess.hometop.gateways.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class Config {
  private final Properties props = new Properties();

  public Config(String name) throws ConfigException {
    String bare = name.startsWith("/") ? name.substring(1) : name;
    try {
      InputStream in = new File(bare).isFile() ? new FileInputStream(bare)
          : Thread.currentThread().getContextClassLoader().getResourceAsStream(bare);
      if (in == null)
        throw new ConfigException("Configuration not found: " + name);
      try (in) {
        props.load(in);
      }
    } catch (IOException e) {
      throw new ConfigException("Cannot read " + name + ": " + e);
    }
  }

  public boolean containsKey(String key) {
    return props.containsKey(key);
  }

  public String getProperty(String key) {
    return props.getProperty(key);
  }

  public String getString(String key) throws ConfigException {
    String value = props.getProperty(key);
    if (value == null)
      throw new ConfigException("Missing property: " + key);
    return value.trim();
  }

  public String getString(String key, String def) {
    String value = props.getProperty(key);
    return value == null ? def : value.trim();
  }

  public int getInt(String key) throws ConfigException {
    return Integer.parseInt(getString(key));
  }

  public int getInt(String key, int def) {
    String value = props.getProperty(key);
    return value == null ? def : Integer.parseInt(value.trim());
  }

  public String[] getStringArray(String key, String delimiters, boolean trim) {
    List<String> list = new ArrayList<>();
    StringTokenizer tok = new StringTokenizer(props.getProperty(key, ""), delimiters);
    while (tok.hasMoreTokens())
      list.add(trim ? tok.nextToken().trim() : tok.nextToken());
    return list.toArray(new String[0]);
  }
}
