// Stand-in for the gateways' TracerManager (an outside library that no registry serves): hands out
// one shared Tracer.
package alcatel.tess.hometop.gateways.tracer;

public class TracerManager {
  private static final Tracer tracer = new Tracer();

  public static Tracer getTracer() {
    return tracer;
  }
}
