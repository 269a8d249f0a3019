package com.caltarex.fc;

/**
 * The host and port of a cache server. The host may be null when none was configured.
 */
public class FCAddress {
  private String host;
  private int port;

  public FCAddress(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public boolean equals(Object o) {
    if (!(o instanceof FCAddress))
      return false;
    FCAddress other = (FCAddress) o;
    return port == other.port && (host == null ? other.host == null : host.equals(other.host));
  }

  public int hashCode() {
    return (host == null ? 0 : host.hashCode()) * 31 + port;
  }

  public String toString() {
    return host + ":" + port;
  }
}
