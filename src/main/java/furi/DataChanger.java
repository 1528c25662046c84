package furi;

import java.util.Vector;

//
// A class that a registered listener can register with it to receive
// update informaton.
//
public class DataChanger
{
	private Vector mListeners = new Vector();

	public DataChanger()
	{}

	//
	// Add a listener
	//
	public void addListener(IDataChangedListener listener)
	{
		mListeners.addElement(listener);
	}

	//
	// Remove a listener
	//
	public void removeListener(IDataChangedListener listener)
	{
		mListeners.removeElement(listener);
	}

	//
	// Notify all listeners of the change
	//
	public void dataChanged(Object data)
	{
		// Listeners are called in the order they were added, on the caller's thread.
		for (int i = 0; i < mListeners.size(); i++)
			((IDataChangedListener) mListeners.elementAt(i)).dataChanged(data);
	}
}
