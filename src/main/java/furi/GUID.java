package furi;

public class GUID {
  public String toHexString() {throw new UnsupportedOperationException("issue 2");}
  public void fromHexString(String hex) {throw new UnsupportedOperationException("issue 2");}
}
