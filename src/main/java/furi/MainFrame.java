package furi;

import Client.ClientManager;

import DataStructures.FileTransferInfo;
import DataStructures.Supporting.FurthurServerMonitor;
import DataStructures.Supporting.MD5Thread;

import ServerGUI.FileSetInfo;

import java.util.Vector;

import xmlparser.NetworkSpec;
import xmlparser.QueryResultItem;

public class MainFrame extends BaseFrame {
  public PcpSettings pcpSettings = null;
  public String terms = "";
  public int speedDisplayType = 0;
  public boolean firewallTestPerformed = false;
  public String getEffectiveIP() {throw new UnsupportedOperationException("issue 7");}
  public boolean isFirewall() {throw new UnsupportedOperationException("issue 8");}
  public boolean isConnected() {throw new UnsupportedOperationException("issue 8");}
  public String getNickname() {throw new UnsupportedOperationException("issue 7");}
  public void setNickname(String nick, String key) {throw new UnsupportedOperationException("issue 7");}
  public void updateStatusBar() {throw new UnsupportedOperationException("issue 7");}
  public void savePcpSettings() {throw new UnsupportedOperationException("issue 7");}
  public int getSpeedDisplayType() {throw new UnsupportedOperationException("issue 7");}
  public double getMaxUpstream() {throw new UnsupportedOperationException("issue 7");}
  public String getFrameType() {throw new UnsupportedOperationException("issue 7");}
  public void repaintList() {throw new UnsupportedOperationException("issue 7");}
  public boolean reachedMaxDownloads() {throw new UnsupportedOperationException("issue 7");}
  public static String getPcpPassword() {throw new UnsupportedOperationException("issue 7");}
  public NetworkSpec getNetworkSpec(String type) {throw new UnsupportedOperationException("issue 6");}
  public void generatePendingMD5s(MD5Thread thread) {throw new UnsupportedOperationException("issue 7");}
  public FurthurServerMonitor accessPcpServer(PcpNewServiceRequestHandler handler, String fileSetId, String path) {throw new UnsupportedOperationException("issue 7");}
  public FurthurServerMonitor startSupplementalUpload(PcpNewServiceRequestHandler handler, String fileSetId, String path, int speedIndex) {throw new UnsupportedOperationException("issue 7");}
  public double getSupplementalSpeeds(String fileSetId) {throw new UnsupportedOperationException("issue 7");}
  public int getSupplementalCount(String fileSetId) {throw new UnsupportedOperationException("issue 7");}
  public Vector updateFileSetHostList(QueryResultItem item, ClientManager cm) {throw new UnsupportedOperationException("issue 8");}
  public void routePushRequest(String serventId, int port) {throw new UnsupportedOperationException("issue 8");}
  public void downloadStopped(String id) {throw new UnsupportedOperationException("issue 7");}
  public void transmissionFullyDone(FileSetInfo fileSetInfo, FileTransferInfo fti, String saveFolder, boolean md5sMatch) {throw new UnsupportedOperationException("issue 7");}
}
