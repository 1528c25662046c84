package ServerGUI;

public class FileInfo {
  public boolean exists() {throw new UnsupportedOperationException("issue 5");}
  public String getFileName() {throw new UnsupportedOperationException("issue 5");}
  public String getFilePath() {throw new UnsupportedOperationException("issue 5");}
  public long length() {throw new UnsupportedOperationException("issue 5");}
  public String getMd5() {throw new UnsupportedOperationException("issue 5");}
  public FileInfo setMd5(String md5) {throw new UnsupportedOperationException("issue 5");}
}
