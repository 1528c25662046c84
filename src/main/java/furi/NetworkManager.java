package furi;

import Socket.SocketExtraction;

public class NetworkManager {
  public String getGreeting() {throw new UnsupportedOperationException("issue 8");}
  public void acceptConnection(SocketExtraction se, String firstLine) {throw new UnsupportedOperationException("issue 8");}
}
