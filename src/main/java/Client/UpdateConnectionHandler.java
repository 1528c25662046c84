package Client;

import DataStructures.Message;
import DataStructures.Supporting.Handler;

import Socket.SocketHandler;

import furi.FurthurThread;

/**
 * Asks the server for this client's current connections (RCU) on its own thread; isActive stays
 * true until the request is over, so the client handler starts only one at a time.
 */
public class UpdateConnectionHandler extends Handler {
  public volatile boolean isActive = true;
  private ClientHandler ch = null;

  public UpdateConnectionHandler(ClientHandler ch) {
    this.ch = ch;
  }

  public void run() {
    FurthurThread.logPid("Client.UpdateConnectionHandler " + hashCode());
    try {
      SocketHandler sh = new SocketHandler(this);
      ch.getCurrentConnectionsFromServer(sh);
      if (sh.isConnected()) sh.close();
    }
    catch (Exception e) {}
    isActive = false;
  }

  protected boolean decodeMessage(Message m, SocketHandler s) {
    return ch.decodeMessage(m, s);
  }

  protected Handler getClientHandler() {
    return ch;
  }
}
