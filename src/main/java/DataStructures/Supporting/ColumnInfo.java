/*
 * Column layout for one network type, stored as pipe-delimited fields: network type, type code,
 * name count, the names, width count, the widths. encodeData writes this form, and the String
 * constructor reads it back in the same order through Common.tokenize.
 */
package DataStructures.Supporting;

//----------------------------------------------------------------------
public class ColumnInfo {

  public String networkType = null;
  public int type = -1;
  public String []columnName = null;
  public int []columnWidth = null;

  public ColumnInfo(String n, int t){ networkType = n; type = t; }

	public ColumnInfo(String data){
		String []fields = Common.tokenize(data);
		int f = 0;
		networkType = fields[f++];
		type = Integer.parseInt(fields[f++]);
		columnName = new String[Integer.parseInt(fields[f++])];
		for (int i = 0; i < columnName.length; i++)
			{ columnName[i] = fields[f++]; }
		columnWidth = new int[Integer.parseInt(fields[f++])];
		for (int i = 0; i < columnWidth.length; i++)
			{ columnWidth[i] = Integer.parseInt(fields[f++]); }
	}

	/**
	 * Each field ends with a pipe; type 2 with names A, B and widths 50, 80 encodes as networkType
	 * followed by "|2|2|A|B|2|50|80|".
	 */
	public String encodeData() {
		String r = "";
		r += networkType + "|";
		r += type + "|";
		r += columnName.length + "|";
		for (int i = 0; i < columnName.length; i++)
			{ r += columnName[i] + "|"; }
		r += columnWidth.length + "|";
		for (int i = 0; i < columnWidth.length; i++)
			{ r += columnWidth[i] + "|"; }
		return r;
	}

}
