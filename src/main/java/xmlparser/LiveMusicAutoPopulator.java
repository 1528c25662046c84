package xmlparser;

public class LiveMusicAutoPopulator extends AutoPopulator {
  public LiveMusicAutoPopulator(NetworkSpec spec, ImageDialogDisplayer displayer) {super(spec, displayer);}
  public void attributeChanged(String attrName) {throw new UnsupportedOperationException("issue 10");}
}
