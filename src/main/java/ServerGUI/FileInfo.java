package ServerGUI;

import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;

import java.io.File;

/**
 * One file of a shared set: the folder it is in, its name and its MD5 (null until computed).
 * Sorts by the position of its extension in Constants.EXT_SORT_ORDER, then by name.
 */
public class FileInfo implements Comparable
{
	private String filePath = null;
	private String fileName = null;
	private String md5 = null;
	
	public FileInfo(String filePath, String fileName, String md5)
	{
		this.filePath = filePath;
		this.fileName = fileName;
		this.md5 = md5;
	}
	
	public boolean exists()
	{
		return getFile().isFile();
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	/**
	 * The folder that holds the file.
	 */
	public String getFilePath()
	{
		return filePath;
	}
	
	/**
	 * The size on disk now, 0 when the file is gone.
	 */
	public long length()
	{
		return getFile().length();
	}
	
	public String getMd5()
	{
		return md5;
	}
	
	/**
	 * Returns a new FileInfo and leaves this one as it was, since copies of a file set share their
	 * FileInfo entries.
	 */
	public FileInfo setMd5(String md5)
	{
		return new FileInfo(filePath, fileName, md5);
	}
	
	public File getFile()
	{
		return new File(filePath, fileName);
	}
	
	public int compareTo(Object o)
	{
		FileInfo other = (FileInfo) o;
		int order = extensionOrder(fileName) - extensionOrder(other.fileName);
		if (order != 0) return order;
		return fileName.compareToIgnoreCase(other.fileName);
	}
	
	private static int extensionOrder(String name)
	{
		String ext = Common.getExtension(name);
		for (int i = 0; i < Constants.EXT_SORT_ORDER.length; i++)
			if (Constants.EXT_SORT_ORDER[i].equals(ext)) return i;
		return Constants.OTHER_EXT_INDEX;
	}
}
