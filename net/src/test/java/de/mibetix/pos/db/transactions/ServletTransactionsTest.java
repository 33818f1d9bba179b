/*
 * Runs TUpdateEcashTransaction, TCheckPermissions and CRSSettings against TestDb, through
 * executeAgent or with the Responder directly; each test creates its own Responder and so its own
 * empty database.
 */
package de.mibetix.pos.db.transactions;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pos.TestDb;
import net.ixvavel.common.beans.PageConfig;
import net.rl.obj.json.transaction.Session;
import net.taldatec.transaction.TransactException;

public class ServletTransactionsTest {

	@Test
	public void ecashResultStoredWithItsInvoice() throws Exception {
		TestDb.Responder r = new TestDb.Responder();
		try (Connection c = r.connection(); Statement s = c.createStatement()) {
			// the POS registered transaction T1 for invoice 42; the result names none
			s.execute("insert into ecash_transactions (transaction_id, sales_inv_id) values ('T1', 42)");
			PayTransaction p = new PayTransaction();
			p.setTransactionId("T1");
			p.setTransactionState("OK");
			p.setAmount(1250);
			TUpdateEcashTransaction t = new TUpdateEcashTransaction();
			t.setPayTransaction(p);
			// The result for T1 names no invoice, so 42 comes from the registered row:
			// executeAgent returns it and getSalesInvId holds it, while getDSalesInvId stays null.
			assertEquals(42, r.executeAgent(t));
			assertEquals(Integer.valueOf(42), t.getSalesInvId());
			assertNull(t.getDSalesInvId());
			// a new result carries its invoice itself
			p.setTransactionId("T2");
			p.setSalesInvId(7);
			t.setPayTransaction(p);
			r.executeAgent(t);
			assertEquals(Integer.valueOf(7), t.getSalesInvId());
			ResultSet rs = s.executeQuery("select transaction_id, transaction_state, amount, sales_inv_id"
				+ " from ecash_transactions order by transaction_id");
			assertTrue(rs.next());
			// T1's row now holds state OK and amount 1250 from the result while keeping invoice
			// 42, and there is no second T1 row.
			assertEquals("T1 OK 1250 42", rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(4));
			assertFalse(rs.next());
		}
	}

	@Test
	public void permissionsAndCrsSettings() throws Exception {
		TestDb.Responder r = new TestDb.Responder();
		try (Connection c = r.connection(); Statement s = c.createStatement()) {
			// The last two values, 1 and 0, line up with page sales being readable but not
			// writable below.
			s.execute("insert into permissions values (1, 1, 'anna', 'sales', 1, 0)");
		}
		PageConfig pc = this.check(r, "sales");
		assertEquals("sales", pc.getPageName());
		assertTrue(pc.isReadable());
		assertFalse(pc.isWritable());
		pc = this.check(r, "unknown");
		assertFalse(pc.isReadable() || pc.isWritable());
		try {
			// With only the Responder's default properties, CRSSettings fails with a
			// TransactException whose message contains nicht konfiguriert.
			new CRSSettings().getSettings(r);
			fail();
		} catch (TransactException ex) {
			assertTrue(ex.getMessage().contains("nicht konfiguriert"));
		}
	}

	/**
	 * Asks for one page's rights as the inserted user in tenant 1, company 1 and POS P1, through
	 * the committing executeAgent.
	 */
	private PageConfig check(TestDb.Responder r, String page) throws Exception {
		TCheckPermissions t = new TCheckPermissions();
		t.setJsSession(new Session(1, "anna", "anna", "pw"));
		t.setPageConfig(new PageConfig());
		t.setPageName(page);
		t.setTenantNo(1);
		t.setCompanyNo(1);
		t.setPosCd("P1");
		return (PageConfig) r.executeAgent(t);
	}
}
