/*
 * Checks the item-package transactions on a test database. Storing a package's items replaces the
 * earlier list, and loading returns them in order. A load returns only the caller's company's rows
 * unless the Responder is marked as planet. Prices are stored and loaded with their price-list
 * name, and each transaction answers MissingRequestData when no request is set. Each test creates
 * its own Responder and connection in its body, and run() passes both to the transaction and
 * returns the Responder's answer.
 */
package net.ixvavel.pos.transactions.itempackages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.mibetix.pos.TestDb;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import net.ixvavel.common.beans.JSResult;
import net.ixvavel.pos.transactions.itempackages.beans.JSPackageItem;
import net.ixvavel.pos.transactions.itempackages.beans.JSSalesPackageItemPriceListInstance;
import net.ixvavel.pos.transactions.itempackages.requestbeans.*;
import net.ixvavel.pos.transactions.itempackages.responsebeans.*;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import org.junit.Test;

public class ItemPackagesTest {

	/**
	 * Set by each test instead of a constructor; missingRequestData assigns only r, so c is null
	 * there when run passes it on.
	 */
	private TestDb.Responder r;
	private Connection c;

	private JSResult run(AbstractJsonSqlTransaction t) throws Exception {
		t.executeSql(null, this.r, this.c);
		return (JSResult) this.r.answer;
	}

	/**
	 * Loads the items stored for package code "PK", the code every test here uses.
	 */
	private List<JSPackageItem> loadItems() throws Exception {
		LoadItemsForPackageRequest q = new LoadItemsForPackageRequest();
		q.setPackageItemCd("PK");
		LoadItemsForPackageTransaction t = new LoadItemsForPackageTransaction();
		t.setRequestData(q);
		return ((LoadItemsForPackageResponse) this.run(t)).getItems();
	}

	@Test
	public void itemsStoredReplacedAndLoaded() throws Exception {
		this.r = new TestDb.Responder();
		this.c = this.r.connection();
		// a row of another company: only the planet sees it
		this.c.createStatement().execute("insert into item_package_items values (1, 2, 'PK', 1, 'X', 9)");
		StoreItemsForPackageRequest q = new StoreItemsForPackageRequest();
		q.setPackageItemCd("PK");
		// B is sent before A, yet the load below returns A first and B, with amount 2, second.
		q.setItems(Arrays.asList(new JSPackageItem("B", 2, 2), new JSPackageItem("A", 1, 1)));
		StoreItemsForPackageTransaction t = new StoreItemsForPackageTransaction();
		t.setRequestData(q);
		assertFalse(this.run(t).isError());
		List<JSPackageItem> items = this.loadItems();
		assertEquals(2, items.size());
		assertEquals("A", items.get(0).getItemCd());
		assertEquals(Integer.valueOf(2), items.get(1).getAmount());
		// Storing again for the same package replaces A and B: only C is loaded afterwards, and
		// its position order reads back as 1.
		q.setItems(Arrays.asList(new JSPackageItem("C", 3, null)));
		this.run(t);
		items = this.loadItems();
		assertEquals(1, items.size());
		assertEquals("C", items.get(0).getItemCd());
		assertEquals(Integer.valueOf(1), items.get(0).getPositionOrder());
		// With is-planet set, the load also returns the company-2 row inserted at the start,
		// giving 2 items instead of 1.
		this.r.properties.setProperty("is-planet", "true");
		assertEquals(2, this.loadItems().size());
	}

	@Test
	public void pricesStoredAndLoaded() throws Exception {
		this.r = new TestDb.Responder();
		this.c = this.r.connection();
		// Price-list instance 5 is named 'Sommer'; the price below refers to it by number with a
		// null name, and the load fills the name in.
		this.c.createStatement().execute("insert into price_list_instances values (1, 1, 5, 'Sommer')");
		StoreSalesPackageItemPricesRequest q = new StoreSalesPackageItemPricesRequest();
		q.setPackageItemCd("PK");
		q.setPrices(Arrays.asList(new JSSalesPackageItemPriceListInstance(5, null, "A", 9.5)));
		StoreSalesPackageItemPricesTransaction t = new StoreSalesPackageItemPricesTransaction();
		t.setRequestData(q);
		// The same request is stored twice, yet the load finds one price, so a second store adds
		// no duplicate.
		this.run(t);
		assertFalse(this.run(t).isError());
		LoadJSSalesPackageItemPriceListIntancesRequest l = new LoadJSSalesPackageItemPriceListIntancesRequest();
		l.setPackageItemCd("PK");
		LoadJSSalesPackageItemPriceListIntancesTransaction lt = new LoadJSSalesPackageItemPriceListIntancesTransaction();
		lt.setRequestData(l);
		List<JSSalesPackageItemPriceListInstance> p = ((LoadJSSalesPackageItemPriceListIntancesResponse) this.run(lt)).getPrices();
		assertEquals(1, p.size());
		assertEquals("Sommer", p.get(0).getPriceListInstanceNm());
		assertEquals(9.5, p.get(0).getPrice(), 0.0);
	}

	@Test
	public void missingRequestData() throws Exception {
		this.r = new TestDb.Responder();
		for (AbstractJsonSqlTransaction t : new AbstractJsonSqlTransaction[] { new LoadItemsForPackageTransaction(), new StoreItemsForPackageTransaction(),
				new LoadJSSalesPackageItemPriceListIntancesTransaction(), new StoreSalesPackageItemPricesTransaction() }) {
			assertEquals("MissingRequestData", this.run(t).getMessageCd());
		}
	}
}
