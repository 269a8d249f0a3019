// Stand-in for the gateways' ConfigException (an outside library that no registry serves).
package alcatel.tess.hometop.gateways.utils;

public class ConfigException extends Exception {
  public ConfigException(String msg) {
    super(msg);
  }
}
