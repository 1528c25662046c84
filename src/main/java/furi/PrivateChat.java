/*
 * Keeps a bounded message history for a chat between a local and a remote user and notifies
 * listeners through a DataChanger on each added message.
 */
package furi;

import java.util.Vector;

public class PrivateChat {

    private String mLocalUser, mRemoteUser;
    private Vector mMsgs = new Vector();
    private DataChanger mMsgChanger = new DataChanger();

    private PrivateChat() {
    }

    public PrivateChat(String pLocalUser, String pRemoteUser) {
        mLocalUser = pLocalUser;
        mRemoteUser = pRemoteUser;
    }

    public void addMsgChangedListener(IDataChangedListener l) {
        mMsgChanger.addListener(l);
    }

    /**
     * Drops the oldest message first when full; for example, with mChatMax 100 the 101st message
     * evicts the first.
     */
    public void addMsg(String pMsg) {
        if (mMsgs.size() >= ServiceManager.sCfg.mChatMax) {
            mMsgs.removeElementAt(0);
        }
        mMsgs.addElement(pMsg);
        mMsgChanger.dataChanged(pMsg);
    }

    /**
     * Returns the live Vector itself, not a copy.
     */
    public Vector getMsgs() {
        return mMsgs;
    }
}
