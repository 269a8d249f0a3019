package fcserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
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

  /** Starts a console program in dir, with dir and then the tests' settings first on its class path. */
  public static Process launch(File dir, String mainClass, String... args) throws IOException {
    String cp = dir.getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath() + File.pathSeparator
        + new File("target/classes").getAbsolutePath();
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp, mainClass));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
  }

  /** Runs a console program as launch does, and gives back its output; fails when it exits with an error. */
  public static String run(File dir, String mainClass, String... args) throws Exception {
    Process p = launch(dir, mainClass, args);
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0)
      throw new IOException(mainClass + " failed: " + out);
    return out;
  }

  /**
   * A folder with the settings of distributed mode: the main server at port, tables 17 and 18 on
   * two nodes at port + 1 and port + 2.
   */
  public static File distributedSettings(int port) throws IOException {
    File conf = Files.createTempDirectory("dist").toFile();
    try (FileWriter w = new FileWriter(new File(conf, "environment.properties"))) {
      w.write("environment.FCDBIMPLEMENT=com.caltarex.fc.impl.DistributedFastCacheFactoryImpl\n");
    }
    try (FileWriter w = new FileWriter(new File(conf, "dbCache.properties"))) {
      w.write("dbCache.host=127.0.0.1\ndbCache.port=" + port + "\ndistributedTables.size=2\n");
      for (int i = 0; i < 2; i++)
        for (String role : new String[] { "master", "slave" })
          w.write("distributedTables.node." + i + "." + role + ".host=127.0.0.1\ndistributedTables.node." + i + "." + role
              + ".port=" + (port + 1 + i) + "\n");
      w.write("distributedTables.tableid=17,18\ndistributedVirtualNode.size=50\n");
    }
    return conf;
  }
}
