package furi;

public class FurthurThread {
  public static void logPid(String name) {throw new UnsupportedOperationException("issue 3");}
}
