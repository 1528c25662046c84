/*
 * Static helpers shared across the program: parsing underscore-delimited peer strings for IP,
 * ports and speed; a slash-delimited text encoding of a binary HeapItem tree with its decoder;
 * pipe tokenizing; text replacement and folder-name cleanup; size and speed formatting; and file
 * helpers for partial downloads. encodeHeap and decodeHeap are a pair. The decoder reads tokens in
 * the same preorder the encoder writes them, and its recursive calls share one IntegerPointer
 * cursor. generateSpeedString(double), findSaveFolder and validateNick reach into ServiceManager,
 * so it must be set up first. Many methods catch exceptions and return a fallback value.
 */
package DataStructures.Supporting;

import furi.ServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import xmlparser.QueryResultItem;

public class Common {
   
   public static String extractIp(String theSplit) {
      String theIp = null;
      if (theSplit.charAt(0) == Constants.FIREWALL_TAG)
         theIp = theSplit.substring(1,theSplit.indexOf("_"));
      else 
         theIp = theSplit.substring(0,theSplit.indexOf("_"));

      return theIp;
   }

   public static int extractInfoPort(String theSplit) {
      String ipPorts = theSplit.substring(theSplit.indexOf("_")+1,theSplit.indexOf("_",theSplit.indexOf("_")+1));
      String infoPort = ipPorts.substring(0,ipPorts.indexOf("~"));
      return (Integer.parseInt(infoPort));
   }   

   /**
    * Reads the same "~"-joined field as extractInfoPort but takes the part after "~", so "80~81"
    * gives 81.
    */
   public static int extractOpenPort(String theSplit) {
      String ipPorts = theSplit.substring(theSplit.indexOf("_")+1,theSplit.indexOf("_",theSplit.indexOf("_")+1));
      String openPort = ipPorts.substring(ipPorts.indexOf("~")+1);
      return (Integer.parseInt(openPort));
   }
   
   public static double extractSpeed(String theSplit) {
      int nextDivider = theSplit.indexOf("_", theSplit.indexOf("_")+1);
      int followingDivider = theSplit.indexOf("_", nextDivider+1);
      return (new Double(theSplit.substring(nextDivider+1, followingDivider)).doubleValue());
   }   
   
   /**
    * Null-tolerant equality: two nulls are equal, and one null against a non-null is not.
    */
   public static boolean equalStrings(String string1, String string2) {
     if ((string1 == null) && (string2 == null))
         return (true);
      else if ((string1 == null) && (string2 != null))
         return (false);
      else if ((string1 != null) && (string2 == null))
         return (false);
      else
         return (string1.equals(string2));
   }
   
   /**
    * "/" is also the token terminator of the heap encoding read by decodeHeap.
    */
   public static String[] extractValues(String remainingString, int numValues) {
      return (extractValues(remainingString, numValues, "/"));
   }
   
   /**
    * Cuts off numValues values, each ending at the delimiter, and puts whatever is left in the
    * extra last slot, so the array has numValues + 1 entries. For "a/b/c" with numValues 1 the
    * result is {"a", "b/c"}. Advancing by endOfValue + 1 skips exactly one character, which fits a
    * one-character delimiter. A missing delimiter makes substring throw.
    */
   public static String[] extractValues(String remainingString, int numValues, String delimiter) {
      String[] result = new String[numValues + 1];
      
      for (int i = 0; i < numValues; i++) {
         int endOfValue = remainingString.indexOf(delimiter);
         result[i] = remainingString.substring(0, endOfValue);
         remainingString = remainingString.substring(endOfValue + 1);
      }
      
      result[numValues] = remainingString;
      return (result);
   }
   
   /**
    * Floors rather than truncating toward zero: 56.7 gives 56, and -0.5 gives -1.
    */
   public static int speedGroup(double speed) 
   {
      return ((new Double(Math.floor(speed))).intValue());
   }
   
   public static HeapItem decodeHeap(String rawData) {
      return (decodeHeap(rawData, new IntegerPointer(0)));
   }
   
   /**
    * Each token ends in "/". "0" is an empty subtree. A token starting with "*" is an UNCHANGED
    * placeholder. Any other token is "id!speed", followed by the left subtree, the right subtree
    * and two "|"-terminated firewall fields. position is shared by every recursive call, so each
    * call resumes where the previous one stopped.
    */
   private static HeapItem decodeHeap(String rawData, IntegerPointer position) 
   {
      // get the current token
      String currentToken = extractValues(rawData.substring(position.value), 1)[0];
      // The +1 steps past the "/"; for "a!5.0/0/0/N|N|" the first token "a!5.0" moves position to
      // 6.
      position.value += currentToken.length() + 1;
      
      if (currentToken.equals("0"))
         return (null);
      else if (currentToken.charAt(0) == '*') {
         HeapItem result = new HeapItem(Constants.UNCHANGED);
         // A bare "*" or "*F…" leaves timeStamp as the constructor set it; "*123" sets it to 123.
         // Placeholders carry no children or firewall fields, which matches encodeHeap.
         if ((currentToken.length() > 1) && (currentToken.charAt(1) != Constants.FIREWALL_TAG))
            result.timeStamp = (new Long(currentToken.substring(1))).longValue();
         return (result);
      }
      else
         try {
            // parse the data
            String id = new String(currentToken.substring(0, currentToken.indexOf("!")));
            // The id is everything before the first "!" and the speed everything after it. A bad
            // number throws NumberFormatException, which this catch does not handle.
            double speed = (new Double(currentToken.substring(currentToken.indexOf("!") + 1))).doubleValue();
            
            // make the new HeapItem object
            HeapItem result = new HeapItem(speed, new ClientData(id));
            
            // add the children and the packets info
            result.child[Constants.LEFTCHILD] = decodeHeap(rawData, position);
            result.child[Constants.RIGHTCHILD] = decodeHeap(rawData, position);
            // Firewall fields follow both complete subtrees, the order encodeHeap writes them in;
            // reordering these calls would misalign position for every later token.
            result.previousChild[Constants.LEFTCHILD] = extractFirewallInfo(rawData, position);
            result.previousChild[Constants.RIGHTCHILD] = extractFirewallInfo(rawData, position);
            
            return (result);
         } catch (StringIndexOutOfBoundsException sioobe) {
            // A token without "!" lands here. position has already moved past it, and the method
            // returns null as though the subtree were empty.
            System.out.println("currentToken is: :" + currentToken + ":");
            sioobe.printStackTrace();
         }
      
      return (null);
   }   
      
   /**
    * Reads one firewall field at position. A field not starting with "{" decodes as
    * NO_FIREWALL_INFO whatever its text, and position skips past the next "|". A "{" field is
    * scanned with a nesting count until its matching "}". If the braces never balance, the method
    * returns null and leaves position unchanged. An empty remainder makes charAt(0) throw.
    */
   private static String extractFirewallInfo(String rawData, IntegerPointer position) 
   {
      // now get the rest of the info
      String truncLine = rawData.substring(position.value);
      if (truncLine.charAt(0) != '{') {
         // The text before "|" is not kept; "N|" moves position by 2.
         position.value += truncLine.indexOf('|') + 1;
         return (Constants.NO_FIREWALL_INFO);
      }
      else {
         int braces = 1;
         for (int index = 1; index < truncLine.length(); index++) {
            if (truncLine.charAt(index) == '{')
               braces++;
            else if (truncLine.charAt(index) == '}')
               braces--;
            if (braces == 0) {
               // index + 2 skips the closing brace and the '|' after it. For "{a{b}}|x" the
               // last '}' is at 5, so "{a{b}}" is returned and the position moves 7.
               position.value += index + 2;
               return (truncLine.substring(0, index + 1));
            }
         }
      
         // unbalanced braces
         return (null);
      }
   }
   
   /**
    * Writes preorder output: "id!speed/", then the left subtree, the right subtree, and each
    * previousChild followed by "|". A null node writes "0/". An unchanged node writes "*" plus its
    * timestamp only when that is non-negative. A leaf with id "a", speed 5 and previousChild
    * values "N","N" gives "a!5.0/0/0/N|N|". A null previousChild is written as "null" by string
    * concatenation.
    */
   public static String encodeHeap(HeapItem root) 
   {
      if (root == null)
         return (new String("0/"));
      else if (root.isUnchanged()) {
         if (root.timeStamp >= 0)
            return (new String("*" + (new Long(root.timeStamp)).toString() + "/"));
         else
            return (new String("*/"));
      } else
         return (new String(root.getData().getId() + "!" + (new Double(root.getSpeed())).doubleValue() + "/") +
                 encodeHeap(root.child[Constants.LEFTCHILD]) +
                 encodeHeap(root.child[Constants.RIGHTCHILD]) +
                 root.previousChild[Constants.LEFTCHILD] + "|" +
                 root.previousChild[Constants.RIGHTCHILD] + "|");
   }
   
   /**
    * Uses floor, so it cuts digits instead of rounding: roundTo(3.99, 1) is 3.9, and
    * roundTo(-1.25, 1) is -1.3.
    */
   public static double roundTo(double rawVal, int decimalPlaces) 
   {
      return (Math.floor(rawVal * Math.pow(10.0, decimalPlaces)) / Math.pow(10.0, decimalPlaces));
   }
   
   public static String[] tokenize(String initialString) 
   {
      return (tokenize(initialString, countPipes(initialString)));
   }
   
   /**
    * Splits on "|" into numSlots slots, and the text after the last pipe goes into the next slot.
    * "a|b|c" with 13 slots gives "a","b","c" followed by nulls, and a trailing "|" leaves "" in
    * the final used slot. More pipes than slots throws ArrayIndexOutOfBoundsException.
    */
   public static String[] tokenize(String initialString, int numSlots) 
   {
      String[] resultSet = new String[numSlots];
      int index = 0;
      boolean done = false;
      do {
         int closestPipe = initialString.indexOf("|");
         if (closestPipe < 0)
            done = true;
         else {
            resultSet[index] = initialString.substring(0, closestPipe);
            initialString = initialString.substring(closestPipe + 1);
            index++;
         }
      } while (!done);
      // When the pipes exactly fill the array, the tail is dropped: "a|b|c" with 2 slots keeps
      // only "a" and "b".
      if (resultSet.length > index)
         resultSet[index] = initialString;
      
      return (resultSet);
   }
   
   /**
    * A null still produces one line, so the number of lines written does not depend on nulls.
    */
   public static void writeNullableStringToFile(PrintWriter outFile, String s) 
   {
      if (s == null)
         outFile.println("");
      else
         outFile.println(s);
   }
   
   /**
    * Exact, case-sensitive match against three status words.
    */
   public static boolean isServing(String status) 
   {
      if (status == null)
         return (false);
      
      return (status.equals("Serving") || status.equals("Starting") || status.equals("Finishing"));
   }
   
   /**
    * Firewalled addresses carry FIREWALL_TAG as their first character, which extractIp strips. An
    * empty string throws.
    */
   public static boolean isFirewall(String ip) 
   {
      if (ip == null)
         return (false);
      
      return (ip.charAt(0) == Constants.FIREWALL_TAG);
   }
   
   private static int countPipes(String initialString) 
   {
      int result = 0;
      for (int i = 0; i < initialString.length(); i++)
         if (initialString.charAt(i) == '|')
            result++;
      
      // The 10 spare slots mean tokenize(String) cannot overflow, and at least 10 trailing slots
      // stay null.
      return (10 + result);
   }
   
   /**
    * Adds the platform separator if it is missing ("/tmp" becomes "/tmp/" on Unix). Null or empty
    * input gives null, and callers that concatenate the result then get a path starting with
    * "null".
    */
   public static String appendDel(String initialLoc) 
   {
      if ((initialLoc != null) && (initialLoc.length() != 0)) {
         String result = new String(initialLoc);
         if (result.charAt(result.length() - 1) != System.getProperty("file.separator").charAt(0))
            result += System.getProperty("file.separator");
         
         return (result);
      }
      else
         return (null);
   }
   
   /**
    * Replaces each of / \ * : ? " < > , & and space with "_", then lowercases; "My Show: 1/2"
    * becomes "my_show__1_2".
    */
   public static String setFolderName(String name) 
   {
      return (replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(
         replaceAll(replaceAll(new String(name), "/", "_"), "\\", "_"), "*", "_"), ":", "_"), "?", "_"), "\"",
         "_"), "<", "_"), ">", "_"), ",", "_"), "&", "_"), " ", "_").toLowerCase());
   }
   
   public static String replaceAll(String initialString, String toMatch, String toReplace) 
   {
      return (replaceAll(initialString, toMatch, toReplace, true));
   }
   
   /**
    * Each pass rescans from the start, so text produced by one replacement can be matched again:
    * replacing "ab" with "a" turns "abb" into "ab" and then "a".
    */
   public static String replaceAll(String initialString, String toMatch, String toReplace, boolean caseSensitive) 
   {
      String result = new String(initialString);
      if (caseSensitive)
         while (result.indexOf(toMatch) >= 0)
            result = replaceText(result, toMatch, toReplace);
      else
         while (result.toUpperCase().indexOf(toMatch.toUpperCase()) >= 0)
            result = replaceText(result, toMatch, toReplace, false);
      
      return (result);
   }
   
   public static String replaceText(String initialText, String removeThis, String insertThis) 
   {
      return (replaceText(initialText, removeThis, insertThis, true));
   }
   
   /**
    * Replaces only the first occurrence. When the text is absent, indexOf returns -1, substring
    * throws, and the input comes back unchanged. The case-insensitive branch finds the match in an
    * upper-cased copy but cuts the original text, so the surrounding case is preserved.
    */
   public static String replaceText(String initialText, String removeThis, String insertThis, boolean caseSensitive) 
   {
      try {
         if (!caseSensitive)
            return (initialText.substring(0, initialText.toUpperCase().indexOf(removeThis.toUpperCase())) + 
                     insertThis + initialText.substring(initialText.toUpperCase().indexOf(removeThis.toUpperCase()) + removeThis.length()));
         else
            return (initialText.substring(0, initialText.indexOf(removeThis)) + insertThis + 
                     initialText.substring(initialText.indexOf(removeThis) + removeThis.length()));
      } catch (Exception e) {
         return(initialText);
      }
   }
   
   /**
    * The split is at 1024000 bytes, which is 1000 × 1024: 2048 gives "2.0 KB" and 2048000 gives
    * "2.0 MB". The values are truncated by roundTo.
    */
   public static String generateFileSizeString(long theSize)  {
      if (theSize < 1024000)
         return (roundTo((double)theSize/1024,1) + " KB");
      else 
         return (roundTo((double)theSize/1024000,1) + " MB");
   }
   
   public static String generateSpeedString(double theSpeed) {
		// Takes the display mode from the main frame, so ServiceManager and its frame must exist.
		return (generateSpeedString(theSpeed, ServiceManager.getManager().getMainFrame().getSpeedDisplayType()));
   }
   
   /**
    * Input is in kilobits per second. K_BYTES divides by 8, so 100 gives "12.5 KB/sec", and K_BITS
    * gives "100.0 Kb/sec". Any other mode gives "".
    */
   public static String generateSpeedString(double theSpeed, int speedDisplayType)  {
      if (speedDisplayType == Constants.SPEED_DISPLAY_K_BYTES)
         return ((new Double(roundTo(theSpeed/8,1))).toString() + " KB/sec");
      else if (speedDisplayType == Constants.SPEED_DISPLAY_K_BITS)
         return ((new Double(roundTo(theSpeed,1))).toString() + " Kb/sec");
      else 
         return ("");
   }
   
   /**
    * Adds the size of every file in the item's saveLoc folder, ignoring any failure there, then
    * adds only the "tpm" files in the same-named folder under theSaveDir. getExtension lowercases,
    * so ".TPM" counts too. If the second folder cannot be listed (listFiles returns null), the
    * result is -1.
    */
   public static long getPartialSize(QueryResultItem theItem, String theSaveDir) {
      try {
         long result = 0;
         String newLoc = theItem.getSaveName();
         try {
            File f = new File(appendDel(theItem.saveLoc) + newLoc);
            File items[] = f.listFiles();
            for(int i=0; i < items.length; i++) {
               result += items[i].length();
            }
         } catch (Exception e) {}
         File f = new File(appendDel(theSaveDir) + newLoc);
         File items[] = f.listFiles();
         for(int i=0; i < items.length; i++) {
            try {
               if (Common.equalStrings(getExtension(items[i]),"tpm")) 
                  result += items[i].length();
            } catch (Exception e) {}
         }
         return result;
      } catch (Exception e) {
         return -1;
      }
   }   
   
   /**
    * Deletes files whose names contain ".tpm" or ".cfg" past the first character, then tries the
    * directory. File.delete fails on a non-empty directory, so other files keep it in place. All
    * failures are silent.
    */
   public static void deleteTempDir(String theSaveFolder, String theSaveDir) {
      String newLoc = setFolderName(theSaveFolder);
      try {
         File theDirectory = new File(appendDel(theSaveDir) + newLoc);
         File[] theItems = theDirectory.listFiles();
         for(int i=0; i < theItems.length; i++) {
            if ((theItems[i].getName().indexOf(".tpm") > 0) || 
               (theItems[i].getName().indexOf(".cfg") > 0))
               theItems[i].delete();
         }
         theDirectory.delete();
      } catch (Exception e) {}
   }
   /**
    * Deletes the directory's direct entries and then the directory. A non-empty subdirectory
    * cannot be deleted, which also leaves the parent in place. Errors are ignored.
    */
   public static void deleteDownloadDir(String dlDir) {
      try {
         File theDirectory = new File(dlDir);
         File[] theItems = theDirectory.listFiles();
         for(int i=0; i < theItems.length; i++) {
            theItems[i].delete();
         }
         theDirectory.delete();
      } catch (Exception e) {}
   }
   
   public static String getExtension(File f) 
   {
      return (getExtension(f.getName()));
   }
   
   /**
    * Returns the lowercased text after the last dot: "song.FLAC" gives "flac". No dot, a
    * leading-only dot as in ".cfg", a trailing dot, or null input gives "".
    */
   public static String getExtension(String fileName) 
   {
      try {
         String ext = null;
         int i = fileName.lastIndexOf('.');
      
         if (i > 0 && i < fileName.length() - 1) {
            ext = fileName.substring(i + 1).toLowerCase();
         }
         if (ext == null)
            return ("");
         else
            return (ext);
      } catch (Exception e) {return "";}
   }
   
   public static String insertCRs(String pppFTree) {
      int width = 80;
      String result = "";
      int charsRemoved = 0;
      // Wraps at 80 columns, preferring an earlier newline. From the break point it walks back to
      // a space or newline, which starts the next chunk; with none after the first character the
      // chunk is cut at 80. Leading newlines of the next chunk are then dropped.
      while (pppFTree.length() > width) {
         int i = pppFTree.indexOf("\n");
         // A newline before column 80 (but not at position 0) becomes the break point.
         if ((i < width) && (i > 0))
            ;
         else
            i = width;
         while ((i > 0) && (pppFTree.charAt(i) != ' ') && (pppFTree.charAt(i) != '\n'))
            i--;
         if (i == 0)
            i = width;
         // The break character stays at the start of the remainder. A newline there is stripped
         // below, but a space stays and begins the next line.
         result += pppFTree.substring(0,i) + "\n";
         pppFTree = pppFTree.substring(i);
         while ((pppFTree.length() > 0) && (pppFTree.charAt(0) == '\n')) {
            pppFTree = pppFTree.substring(1);
         }
      } 
      result += pppFTree;
      return result;
   }   
   
   /**
    * Looks for "furthur_info.cfg" in theFolder under the default temp location. Its third line is
    * taken as the save location and its fourth as the folder name, and the two are joined. If the
    * file is missing or yields no third line, it returns defaultSaveLocation, or null if that
    * lookup throws.
    */
   public static String findSaveFolder(String theFolder) 
   {
      // look in the temp files
      try {
         File tempFile = new File(appendDel(appendDel(ServiceManager.getManager().getMainFrame().pcpSettings.defaultTempLocation) + theFolder) + 
            "furthur_info.cfg");
         if (tempFile.exists()) {
            FileReader fr = null;
            BufferedReader br = null;
            String saveLoc = null;
            String folder = null;
            try {
               fr = new FileReader(tempFile);
               br = new BufferedReader(fr);
         
               br.readLine();
               br.readLine();
               saveLoc = br.readLine(); // location
               try {
                  folder = br.readLine(); // actual folder name
               } catch (Exception e) {folder = theFolder;}
            } catch (Exception e) {}
            // Closing sits in its own try so a close failure cannot lose saveLoc once it is read.
            // br is null if opening failed, and that NullPointerException is caught.
            try {
               br.close();
               fr.close();
            } catch (Exception e) {}
            if (saveLoc != null)
               return (saveLoc + folder);
         }
      } catch (Exception e) {}
      // if it's not in the temp files, it's in the default save location
      try {
         return (ServiceManager.getManager().getMainFrame().pcpSettings.defaultSaveLocation);
      } catch (Exception e) {}
      return null;
   }   
   
   /**
    * Blank or null nicks, and any exception, give "Unknown". A nick ending with mIrcNickIdentifier
    * loses exactly one trailing character.
    */
   public static String validateNick(String pppOwner) 
   {
   try {
      if ((pppOwner == null) || (pppOwner.trim().length() == 0))
         return ("Unknown");
      else if (pppOwner.endsWith(ServiceManager.sCfg.mIrcNickIdentifier))
         return (pppOwner.substring(0,pppOwner.length() - 1));
      else
         return (pppOwner);
   } catch (Exception e) {
      return ("Unknown");
   }
   }
   
   public static String getTodaysDate() {
      Date nowDate = new Date();
      DateFormat formatter = DateFormat.getInstance();
      ((SimpleDateFormat)formatter).applyPattern("MMddyyyy");
      return (formatter.format(nowDate));
   }
   
}
