package Client;

import DataStructures.Message;
import DataStructures.Supporting.Handler;

import Socket.SocketHandler;

public class UpdateConnectionHandler extends Handler {
  public boolean isActive = true;
  public UpdateConnectionHandler(ClientHandler ch) {}
  protected boolean decodeMessage(Message m, SocketHandler s) {throw new UnsupportedOperationException("issue 4");}
  protected Handler getClientHandler() {throw new UnsupportedOperationException("issue 4");}
}
