package xmlparser;

import java.util.Vector;

public class XmlObject {
  public static Vector parse(String xml) throws XmlException {throw new UnsupportedOperationException("issue 6");}
  public String getName() {throw new UnsupportedOperationException("issue 6");}
  public String getValue() {throw new UnsupportedOperationException("issue 6");}
  public XmlObject getAttribute(String name) {throw new UnsupportedOperationException("issue 6");}
  public XmlObject getAttribute(int i) {throw new UnsupportedOperationException("issue 6");}
  public int numAttributes() {throw new UnsupportedOperationException("issue 6");}
  public String getXml() {throw new UnsupportedOperationException("issue 6");}
}
