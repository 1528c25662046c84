package DataStructures;

import Client.ClientManager;

import DataStructures.Supporting.AssembleThread;

public class FileManager {
  public long totalBytesReceived = 0;
  public FileManager(FileTransferInfo info, ClientManager manager) {}
  public FileManager(String tempFolder, String saveFolder, String saveName, ClientManager manager) {}
  public void setFileTransferInfo(FileTransferInfo info) {throw new UnsupportedOperationException("issue 5");}
  public void prepareForTransfer() {throw new UnsupportedOperationException("issue 5");}
  public FileTransferInfo getInfo() {throw new UnsupportedOperationException("issue 5");}
  public MapManager getMapManager() {throw new UnsupportedOperationException("issue 5");}
  public long getPacketsRemaining() {throw new UnsupportedOperationException("issue 5");}
  public java.io.DataInputStream prepareRead(long packet, PacketReader reader, Thread thread) throws Exception {throw new UnsupportedOperationException("issue 5");}
  public java.io.DataOutputStream prepareWrite(long packet, PacketWriter writer) throws Exception {throw new UnsupportedOperationException("issue 5");}
  public void writeComplete(long packet) {throw new UnsupportedOperationException("issue 5");}
  public void finishedWithFile(String name) {throw new UnsupportedOperationException("issue 5");}
  public boolean validateMD5(String encodedMd5s) {throw new UnsupportedOperationException("issue 5");}
  public boolean checkForFilesReadyToAssemble() {throw new UnsupportedOperationException("issue 5");}
  public void assemblePendingFiles(AssembleThread thread) {throw new UnsupportedOperationException("issue 5");}
  public void deleteAllPending() {throw new UnsupportedOperationException("issue 5");}
  public boolean allFilesSuccessfullyAssembled() {throw new UnsupportedOperationException("issue 5");}
  public boolean allMD5sMatch() {throw new UnsupportedOperationException("issue 5");}
  public void removeTempFolder() {throw new UnsupportedOperationException("issue 5");}
  public int getNumFiles() {throw new UnsupportedOperationException("issue 5");}
  public String getFileName(int i) {throw new UnsupportedOperationException("issue 5");}
  public long getFileSize(int i) {throw new UnsupportedOperationException("issue 5");}
  public int getFilePercent(int i) {throw new UnsupportedOperationException("issue 5");}
  public String getFileStatus(int i) {throw new UnsupportedOperationException("issue 5");}
}
