package furi;

public class HttpRequest {
  protected HttpRequest() {}
  public HttpRequest(String line) {}
  protected void setMethod(String method) {throw new UnsupportedOperationException("issue 2");}
  protected void setVersion(String version) {throw new UnsupportedOperationException("issue 2");}
  public String getMethod() {throw new UnsupportedOperationException("issue 2");}
  public String getUri() {throw new UnsupportedOperationException("issue 2");}
  protected void setUri(String uri) {throw new UnsupportedOperationException("issue 2");}
}
