/*
 * Launches a single-file program from stubs/ in a child Java process on port 0, reads its first
 * output line to learn the loopback address it chose, and keeps reading the rest on a daemon
 * thread; stop ends the process and waits for it.
 */
package xmlparser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs one of the stand-in servers of stubs/ as `java stubs/Name.java 0 [args]` in a working
 * folder and reads the loopback address it prints.
 */
class StandInServer {
  final Process process;
  final String address;

  private StandInServer(Process process, String address) {
    this.process = process;
    this.address = address;
  }

  static File stubsFolder() {
    // Walks up from the working directory, so tests find stubs/ when run from the project root or
    // from a folder below it.
    for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
      if (new File(dir, "stubs/RegistrationServer.java").isFile())
        return new File(dir, "stubs");
    }
    throw new IllegalStateException("no stubs folder above " + System.getProperty("user.dir"));
  }

  static StandInServer start(String name, File workDir, String... args) throws IOException {
    String[] cmd = new String[3 + args.length];
    cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    cmd[1] = new File(stubsFolder(), name + ".java").getPath();
    cmd[2] = "0";
    System.arraycopy(args, 0, cmd, 3, args.length);
    // Stderr is merged so that a startup error becomes the first line, which the exception then
    // quotes.
    Process process = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line = out.readLine();
    int at = line == null ? -1 : line.indexOf("127.0.0.1:");
    if (at < 0) {
      process.destroy();
      throw new IOException(name + " did not start: " + line);
    }
    String address = line.substring(at).split("[ ,]")[0];
    // Reading on keeps the child from blocking once its pipe fills with the line it prints for
    // each request.
    Thread drain = new Thread(() -> {
      try {
        while (out.readLine() != null) { }
      } catch (IOException e) { }
    });
    drain.setDaemon(true);
    drain.start();
    return new StandInServer(process, address);
  }

  void stop() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }
}
