/*
 * Plain holder of default PCP preferences, mostly public fields read and set directly, with the
 * folder paths resolved against the working directory.
 */
package furi;

import java.io.File;

public class PcpSettings
{
	public int		startPortRange					= 3000;
	public int		endPortRange					= 3200;
	/**
	 * Boxed Double, so it can stay null, unlike the int userSelectedSpeedIndex.
	 */
	public Double	speedIndex						= null;
	public int		userSelectedSpeedIndex			= 4;
	public boolean	defaultSavingEnabled			= true;
	/**
	 * Resolved once at construction from the current working directory, so a run from /opt/app
	 * gives /opt/app/downloads.
	 */
	public String	defaultSaveLocation				= new File("").getAbsolutePath() + File.separator + "downloads";
	public String	defaultTempLocation				= new File("").getAbsolutePath() + File.separator + "temp";
	public String	uploads							= "2";
	public String	partials						= "3";
	public int		firewallChoice					= 0;
	private String	lastSelectedNetworkType			= "LIVE MUSIC";
	public boolean	autoChooseVersions				= false;
	public boolean	suppressDups					= false;
	public boolean	autoConnectIrc					= true;
	public boolean	isFirewall						= false;
	public String 	externalIp						= null;

	public void setLastSelectedNetworkType(String lastSelectedNetworkType)
	{
		this.lastSelectedNetworkType = lastSelectedNetworkType;
	}

	public String getLastSelectedNetworkType()
	{
		return lastSelectedNetworkType;
	}
}
