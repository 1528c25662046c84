package ClientGUI;

public class ClientGuiConstants {
  public static final String[] SPEED_CLASS_NAME = {};
  public static String getStatusFromError(int code, int id) {throw new UnsupportedOperationException("issue 2");}
}
