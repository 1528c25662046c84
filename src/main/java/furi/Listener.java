package furi;

public class Listener {
  public int getListeningPort() {throw new UnsupportedOperationException("issue 2");}
}
