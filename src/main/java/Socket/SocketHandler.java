package Socket;

import DataStructures.Message;
import DataStructures.Supporting.ClientMonitor;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.SpeedCalculator;

import java.io.DataInputStream;

public class SocketHandler {
  public SocketHandler(Handler owner) {}
  public SocketHandler(Handler owner, SocketExtraction se) {}
  public void connect(String ip, int openPort, int port) {throw new UnsupportedOperationException("issue 3");}
  public boolean startListening(int port) {throw new UnsupportedOperationException("issue 3");}
  public void forwardConnection(SocketExtraction se) {throw new UnsupportedOperationException("issue 3");}
  public SocketExtraction getConnection(int ms) {throw new UnsupportedOperationException("issue 3");}
  public void checkForConnection(int ms) {throw new UnsupportedOperationException("issue 3");}
  public SocketExtraction getSocketExtraction() {throw new UnsupportedOperationException("issue 3");}
  public void overrideSocketInfo(SocketExtraction se) {throw new UnsupportedOperationException("issue 3");}
  public void send(String text) {throw new UnsupportedOperationException("issue 3");}
  public void send(String text, SpeedCalculator calc) {throw new UnsupportedOperationException("issue 3");}
  public boolean send(String text, DataInputStream in, int numBytes, SpeedCalculator calc) {throw new UnsupportedOperationException("issue 3");}
  public Message getMessage() {throw new UnsupportedOperationException("issue 3");}
  public Message getMessage(int ms) {throw new UnsupportedOperationException("issue 3");}
  public boolean isConnected() {throw new UnsupportedOperationException("issue 3");}
  public void close() {throw new UnsupportedOperationException("issue 3");}
  public void closeAll() {throw new UnsupportedOperationException("issue 3");}
  public String getHostAddress() {throw new UnsupportedOperationException("issue 3");}
  public void setSocket(java.net.Socket socket) {throw new UnsupportedOperationException("issue 3");}
  public void setMonitor(ClientMonitor monitor) {throw new UnsupportedOperationException("issue 3");}
}
