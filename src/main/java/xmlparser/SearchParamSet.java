package xmlparser;

public class SearchParamSet {
  public static AttributeSet generateAttributeSet(String xml) {throw new UnsupportedOperationException("issue 6");}
}
