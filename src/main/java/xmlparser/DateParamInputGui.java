package xmlparser;

public class DateParamInputGui extends ParamInputGui {
  public DateParamInputGui(DateParam param, AutoPopulator auto) {super(param, auto);}
  public String getInputSelection() throws EncodingException {throw new UnsupportedOperationException("issue 6");}
  public String validateInput() {throw new UnsupportedOperationException("issue 6");}
  public void clearInputSelection() {throw new UnsupportedOperationException("issue 6");}
  public void setInputSelection(String value) {throw new UnsupportedOperationException("issue 6");}
  public void setReadOnly(boolean readOnly) {throw new UnsupportedOperationException("issue 6");}
}
