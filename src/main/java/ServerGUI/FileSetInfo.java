package ServerGUI;

import DataStructures.Supporting.FurthurServerMonitor;

import MD5.MD5_2;

import furi.PcpNewServiceRequestHandler;
import furi.ServiceManager;

import xmlparser.AttributeSet;
import xmlparser.SearchParamSet;

/**
 * Holds one file set. encodeData and the String[] constructor use the same field order, so a
 * change to one must be made in the other.
 */
public class FileSetInfo implements Cloneable //this class is used to store a file set
{
	//used to store file sets as well as Furthur file sets
	public String fileId = null;
	public String fileSetName = null;
	public long totalBytes = 0;

	
	public String userID = "admin";
	public String signature = null; //a signature string (same for all files, since it's from uploader)
	
	private String status = null;
	
	public String desc = null;
	
	//when downloading file sets
	public long numCurrentDownloads = 0;
	public long numTotalDownloads = 0;
	public long numPeakDownloads = 0;
	
	public int priority = 0;
	public int numTimeFrames = 0;
	
	public boolean active = true;

	/**
	 * Fixed capacity of 1000. Only the first numFiles entries are used by the loops below.
	 */
	public FileInfo[] files = new FileInfo[ServerGuiConstants.MAX_FILES_IN_FILESET];
	public int numFiles = 0;
	
	
	public Object gui = null;
	public FurthurServerMonitor pcpMonitor = null;
	public String networkType = new String("");
	public String furthurAttributes = new String("");
	
	private AttributeSet furthurAttributesSet = null;
	
	public String targetByteCount = null;
	
	public PcpNewServiceRequestHandler requestHandler = null;
	
	public FileSetInfo()
	{
	}
	
	/**
	 * Expects the fields in the order encodeData writes them. Index 4 is 0 for active. A missing
	 * index 10, an empty value or the text "null" leaves signature null.
	 */
	public FileSetInfo(String[] parms) //given the encoded fields, this sets the variables
	{
		gui = null;
		
		fileSetName = parms[0];
		numTotalDownloads = new Long(parms[1]).longValue();
		numPeakDownloads = new Long(parms[2]).longValue();
		userID = parms[3];
		active = (Integer.parseInt(parms[4]) == 0);
		networkType = parms[5];
		furthurAttributes = parms[6];
		totalBytes = Long.parseLong(parms[7]);
		fileId = parms[8];
		numTimeFrames = Integer.parseInt(parms[9]);
		
		try { signature = parms[10]; if (signature.length() == 0 || signature.equals("null")) signature = null; }
		catch (Exception e) {}
		
		status = "Not Serving";	
	}
	
	public String encodeData() //returns an encoded version of this data
	{
		
		String encoded = new String("");
		
		encoded += fileSetName + "|";
		encoded += new Long(numTotalDownloads).toString() + "|";
		encoded += new Long(numPeakDownloads).toString() + "|";
		encoded += userID + "|";
		encoded += Integer.toString(active ? 0 : 1) + "|";
		encoded += networkType + "|";
		encoded += furthurAttributes + "|";
		encoded += Long.toString(totalBytes) + "|";
		encoded += fileId + "|";
		encoded += Integer.toString(numTimeFrames) + "|";
		
		// A null signature is written as the text "null", which the constructor maps back to null.
		encoded += signature + "|";
		
		return encoded;
	}
	
	public synchronized String getStatus()
	{
		return status;
	}
	
	/**
	 * Once the status is "Error:Changed File Set" it sticks here. Only overrideStatus can replace
	 * it.
	 */
	public synchronized void changeStatus(String status)
	{
		//check to see whether, even though we are shared, the file has changed.
		if (this.status != null)
			if (this.status.equals("Error:Changed File Set")) return;
		
		this.status = status;
	}
	
	public synchronized void overrideStatus(String status)
	{
		this.status = status;
	}
	
	
	
	public void updateDisplayData(FileSetInfo fileSet) //updates info to be watched in GUI
	{
		// Assigns the field directly, so even the sticky error status is replaced by the source's
		// status.
		status = fileSet.getStatus();
		numCurrentDownloads = fileSet.numCurrentDownloads;
		numTotalDownloads = fileSet.numTotalDownloads;
		numPeakDownloads = fileSet.numPeakDownloads;
		numTimeFrames = fileSet.numTimeFrames;
		active = fileSet.active;
		
		//files are not updated here
	}
	
	public void calculateTotalBytes()
	{
		long total = 0;
		
		for (int i = 0; i < numFiles; i++)
		{
			total += files[i].length();
		}
		
		totalBytes = total;
	}
	
	
	/**
	 * Joins each file's 32-character MD5 in file order and hashes the result, so reordering files
	 * changes the id.
	 */
	public void generateId()
	{
		StringBuffer combinedMD5 = new StringBuffer();
		int i;
		
		for (i = 0; i < numFiles; i++)
		{
			if (files[i].getMd5().length() != 32)
				break;
			else
				combinedMD5.append(files[i].getMd5());
		}
		
		// If any file lacks a 32-character MD5, every file is marked CORRUPT and fileId keeps its
		// previous value.
		if (i != numFiles)
		{
			//this means that we didn't generate every md5, so don't generate file set id
			for (int j = 0; j < numFiles; j++)
				files[j] = files[j].setMd5("CORRUPT");
				
			return;
		}
		
		fileId = MD5_2.getMD5(combinedMD5.toString());
	}
	
	public FileSetInfo generateCopy() //copies data, without monitor or request handler
	{
		
		// Object.clone is shallow: the copy shares the files array and its FileInfo entries.
		// changeStatus cannot clear a sticky error status on the copy.
		try { FileSetInfo newCopy = (FileSetInfo) clone(); newCopy.changeStatus("Not Serving"); newCopy.pcpMonitor = null; newCopy.requestHandler = null; return newCopy; }
		catch (Exception e) { e.printStackTrace(); return null; }

	}
	
	/**
	 * Each MD5 is followed by '|', e.g. two files give "a|b|". setMD5s takes the same order.
	 */
	public String encodeMD5()
	{
		StringBuffer encoded = new StringBuffer();
		
		for (int i = 0; i < numFiles; i++)
		{
			encoded.append(files[i].getMd5() + "|");
		}
		
		return encoded.toString();
	}
	
	/**
	 * md5Array needs at least numFiles entries, in file order.
	 */
	public void setMD5s(String[] md5Array)
	{
		for (int i = 0; i < numFiles; i++)
		{
			files[i] = files[i].setMd5(md5Array[i]);
		}
	}
	
	/**
	 * Built once and cached. Later changes to furthurAttributes or networkType are not picked up.
	 */
	public AttributeSet getAttributes()
	{
		if (furthurAttributesSet == null)
		{
			furthurAttributesSet = SearchParamSet.generateAttributeSet(furthurAttributes);
			furthurAttributesSet.validateAttributes(ServiceManager.getManager().getMainFrame().getNetworkSpec(networkType));
		}
		
		return furthurAttributesSet;
	}
	
}
