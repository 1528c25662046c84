package xmlparser;

/**
 * A web site of a network spec's website_list: a website element with name and link children.
 */
public class WebSite
{
  private String name = null;
  private String link = null;
  
  public WebSite(XmlObject elem) throws XmlException
  {
    if (!elem.getName().equals("website"))
      throw new XmlException("Could not read element website");
    
    try
    {
      name = elem.getAttribute("name").getValue();
      link = elem.getAttribute("link").getValue();
    }
    catch (Exception e)
    {
      throw new XmlException("A website needs a name and a link");
    }
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getLink()
  {
    return link;
  }
}
