package xmlparser;

public class WebSite {
  public WebSite(XmlObject elem) throws XmlException {}
  public String getLink() {throw new UnsupportedOperationException("issue 6");}
}
