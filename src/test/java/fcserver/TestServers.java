package fcserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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

  /** Runs a console program in dir with the tests' settings first on its class path, and gives back its output. */
  public static String run(File dir, String mainClass, String... args) throws Exception {
    String cp = new File("target/test-classes").getAbsolutePath() + File.pathSeparator + new File("target/classes").getAbsolutePath();
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp, mainClass));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0)
      throw new IOException(mainClass + " failed: " + out);
    return out;
  }
}
