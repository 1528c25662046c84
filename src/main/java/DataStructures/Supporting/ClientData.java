/*
 * Holds a client's id string and decides from it, through Common.isFirewall, whether the client is
 * firewalled.
 */
package DataStructures.Supporting;

//----------------------------------------------------------------------
public class ClientData {
	private String _id = null;
    
	public ClientData(String id){
		_id = new String(id);
	}

	public String getId(){
		return _id;
	}

	public void setId(String id){
		_id = id;
	}

	public boolean isFirewall(){
		return Common.isFirewall(_id);
	}
    
}
