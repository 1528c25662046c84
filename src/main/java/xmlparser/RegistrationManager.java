package xmlparser;

public class RegistrationManager {
  public void registerNick(String nick) {throw new UnsupportedOperationException("issue 9");}
  public void changeNick(String nick, String key) {throw new UnsupportedOperationException("issue 9");}
  public boolean isWaiting() {throw new UnsupportedOperationException("issue 9");}
  public String getResult() {throw new UnsupportedOperationException("issue 9");}
  public String getMessage() {throw new UnsupportedOperationException("issue 9");}
  public void setMessage(String message) {throw new UnsupportedOperationException("issue 9");}
  public String getKey() {throw new UnsupportedOperationException("issue 9");}
}
