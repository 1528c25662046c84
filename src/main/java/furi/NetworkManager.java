package furi;

public class NetworkManager {
  public String getGreeting() {throw new UnsupportedOperationException("issue 8");}
}
