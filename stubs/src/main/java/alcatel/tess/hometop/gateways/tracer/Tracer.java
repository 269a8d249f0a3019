// Stand-in for the gateways' Tracer (an outside library that no registry serves): writes errors to
// standard error.
package alcatel.tess.hometop.gateways.tracer;

public class Tracer {
  public void logErr(String msg) {
    System.err.println(msg);
  }

  public void logErr(String msg, Throwable t) {
    System.err.println(msg);
    t.printStackTrace();
  }
}
