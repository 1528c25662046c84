package xmlparser;

public class StringParam extends Param {
  public StringParam(XmlObject elem) throws XmlException {}
  public ParamInputGui createInputGui(AutoPopulator auto) {throw new UnsupportedOperationException("issue 6");}
  public ParamQueryGui createQueryGui() {throw new UnsupportedOperationException("issue 6");}
  public boolean hasDisplayValue() {throw new UnsupportedOperationException("issue 6");}
}
