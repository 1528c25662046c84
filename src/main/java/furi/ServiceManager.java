package furi;

public class ServiceManager {
  public static Cfg sCfg;
  public static ServiceManager getManager() {throw new UnsupportedOperationException("issue 2");}
  public MainFrame getMainFrame() {throw new UnsupportedOperationException("issue 2");}
  public static Listener getListener() {throw new UnsupportedOperationException("issue 2");}
  public static NetworkManager getNetworkManager() {throw new UnsupportedOperationException("issue 2");}
  public static void main(String[] args) {throw new UnsupportedOperationException("issue 2");}
}
