package fcserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts stand-in cache servers for the tests, each in its own process on this machine, and
 * stops them when the tests' JVM ends.
 */
public class TestServers {

  public static Process start(int port) throws IOException {
    String java = System.getProperty("java.home") + "/bin/java";
    Process p = new ProcessBuilder(java, "-cp", "target/classes", "fcserver.CacheServer", String.valueOf(port))
        .redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      p.destroyForcibly();
      try {
        p.waitFor();
      } catch (InterruptedException e) {
      }
    }));
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String line = out.readLine();
    if (line == null || !line.contains("listening"))
      throw new IOException("Stand-in server did not start on " + port + ": " + line);
    Thread drain = new Thread(() -> {
      try {
        while (out.readLine() != null)
          ;
      } catch (IOException e) {
      }
    });
    drain.setDaemon(true);
    drain.start();
    return p;
  }
}
