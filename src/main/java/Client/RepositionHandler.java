package Client;

import DataStructures.Message;
import DataStructures.Supporting.Handler;

import Socket.SocketHandler;

public class RepositionHandler extends Handler {
  public RepositionHandler(ClientHandler ch) {}
  public void getParentConnectionsFromServer() {throw new UnsupportedOperationException("issue 4");}
  public void repositionChildren(String leftId, String rightId) {throw new UnsupportedOperationException("issue 4");}
  public void setDone() {throw new UnsupportedOperationException("issue 4");}
  public void cleanup() {throw new UnsupportedOperationException("issue 4");}
  protected boolean decodeMessage(Message m, SocketHandler s) {throw new UnsupportedOperationException("issue 4");}
  protected Handler getClientHandler() {throw new UnsupportedOperationException("issue 4");}
}
