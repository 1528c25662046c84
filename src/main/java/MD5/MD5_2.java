package MD5;

public class MD5_2 {
  public static String getMD5(String text) {throw new UnsupportedOperationException("issue 5");}
}
