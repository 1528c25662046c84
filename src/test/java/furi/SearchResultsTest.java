package furi;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import xmlparser.QueryResultItem;

/** The search window's results: one row per file set id, one host per answering host. */
public class SearchResultsTest
{
	private static QueryResultItem result(String id, String host)
	{
		QueryResultItem item = new QueryResultItem();
		item.id = id;
		item.name = "set " + id;
		item.size = "2048000";
		item.remoteId = host;
		return item;
	}

	@Test
	public void resultsGroupByFileSetIdWithOneItemPerHost()
	{
		SearchFrame.ResultTableModel model = new SearchFrame.ResultTableModel();
		QueryResultItem first = result("a", "host1");
		model.addResult(first);
		model.addResult(result("a", "host2"));
		model.addResult(result("a", "host1"));
		model.addResult(result("b", "host1"));

		assertEquals(2, model.getRowCount());
		assertSame(first, model.getItem(0));
		assertEquals("set a", model.getValueAt(0, 0));
		assertEquals("2.0 MB", model.getValueAt(0, 1));
		assertEquals("2", model.getValueAt(0, 2));
		assertEquals("1", model.getValueAt(1, 2));

		// A download takes hosts out of its own copy; the row keeps them for the next one.
		Vector hosts = model.getHosts(first);
		hosts.removeAllElements();
		assertEquals(2, model.getHosts(first).size());
	}
}
