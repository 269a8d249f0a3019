// Stand-in for the gateways' ThreadPool (an outside library that no registry serves): runs tasks on
// a cached pool of daemon threads from java.util.concurrent.
package alcatel.tess.hometop.gateways.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "ThreadPool");
    t.setDaemon(true);
    return t;
  });

  public void execute(Runnable task) {
    executor.execute(task);
  }
}
