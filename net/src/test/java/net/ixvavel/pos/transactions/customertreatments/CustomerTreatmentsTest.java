/*
 * Drives the customer-treatment transactions against a test database: tests store treatments, read
 * them back per contact, and check ids, order, joined names and field values. They then cover an
 * update, a delete, a failing store that must leave nothing behind, and requests sent without
 * data. Every transaction goes through run(), which hands it the shared Responder and connection
 * and returns the answer the Responder holds afterwards. The constructor seeds one employee, one
 * treatment group and its two fields, which the helpers and assertions refer to by number:
 * employee 7, group 10 and field 1.
 */
package net.ixvavel.pos.transactions.customertreatments;

import static org.junit.Assert.*;

import de.mibetix.pos.TestDb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import net.ixvavel.common.beans.JSResult;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.ixvavel.pos.transactions.customertreatments.beans.*;
import net.ixvavel.pos.transactions.customertreatments.modify.*;
import net.ixvavel.pos.transactions.customertreatments.modify.requestbeans.*;
import net.ixvavel.pos.transactions.customertreatments.modify.responsebeans.*;
import net.ixvavel.pos.transactions.customertreatments.read.*;
import net.ixvavel.pos.transactions.customertreatments.read.requestbeans.*;
import net.ixvavel.pos.transactions.customertreatments.read.responsebeans.*;
import org.junit.Test;

public class CustomerTreatmentsTest {

	private final TestDb.Responder r;
	private final Connection c;

	public CustomerTreatmentsTest() throws Exception {
		// JUnit builds a new instance for each test method, so this constructor and its inserts
		// run again before every test.
		this.r = new TestDb.Responder();
		this.c = this.r.connection();
		try (Statement s = this.c.createStatement()) {
			s.execute("insert into employees values (7, 1, 'Anna', null, null)");
			s.execute("insert into treatment_groups values (1, 1, 10, 'Farbe', 1)");
			// The last column orders the fields: 'Dauer' (1) is read before 'Ton' (2), so index 0
			// of a read group is 'Dauer' and index 1 is 'Ton'.
			s.execute("insert into treatment_group_fields values (1, 1, 10, 1, 'Ton', 2), (1, 1, 10, 2, 'Dauer', 1)");
		}
	}

	/**
	 * Builds a treatment with one group done by employee 7 that holds a value for field 1 ('Ton')
	 * only; a null id makes the store insert, and a set id makes it update that treatment.
	 */
	private static JsCustomerTreatment treatment(Integer id, int contactNo, String ts, int groupNo, String value) {
		var t = new JsCustomerTreatment();
		t.setCustomerTreatmentId(id);
		t.setContactNo(contactNo);
		// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss, so ts must be a date alone; "2024-02-01"
		// becomes 2024-02-01 10:00:00.
		t.setTreatmentTs(Timestamp.valueOf(ts + " 10:00:00"));
		JsCustomerTreatmentGroup g = new JsCustomerTreatmentGroup(groupNo, null);
		g.setEmployeeNo(7);
		g.getJsCustomerTreatmentGroupFields().add(new JsCustomerTreatmentGroupField(1, null, value));
		t.getJsCustomerTreatmentGroups().add(g);
		return t;
	}

	private StoreCustomerTreatmentResponse store(JsCustomerTreatment t) throws Exception {
		var q = new StoreCustomerTreatmentRequest();
		q.setJsCustomerTreatment(t);
		var tr = new StoreCustomerTreatmentTransaction();
		tr.setRequestData(q);
		return (StoreCustomerTreatmentResponse) run(tr);
	}

	/**
	 * The result is whatever the Responder's answer field holds after this call; if that is not a
	 * JSResult, the cast throws ClassCastException.
	 */
	private JSResult run(AbstractJsonSqlTransaction t) throws Exception {
		t.executeSql(null, this.r, this.c);
		return (JSResult) this.r.answer;
	}

	private List<JsCustomerTreatment> read(int contactNo) throws Exception {
		var q = new ReadCustomerTreatmentsRequest();
		q.setContactNo(contactNo);
		var tr = new ReadCustomerTreatmentsTransaction();
		tr.setRequestData(q);
		return ((ReadCustomerTreatmentsResponse) run(tr)).getJsCustomerTreatments();
	}

	private int count(String table) throws Exception {
		try (ResultSet rs = this.r.connection().createStatement().executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void storeReadUpdateDelete() throws Exception {
		store(treatment(null, 5, "2024-01-01", 10, "blond"));
		// Ids are handed out in store order: the first treatment got 1, this one gets 2, and the
		// contact-6 treatment below gets 3.
		assertEquals(2, (int) store(treatment(null, 5, "2024-02-01", 10, "rot")).getJsCustomerTreatment().getCustomerTreatmentId());
		store(treatment(null, 6, "2024-05-01", 10, "grau"));
		// Contact 6's treatment is left out, and the list is newest first, so id 2 (2024-02-01)
		// comes before id 1 (2024-01-01).
		List<JsCustomerTreatment> l = read(5);
		assertEquals(2, l.size());
		assertEquals(2, (int) l.get(0).getCustomerTreatmentId());
		JsCustomerTreatmentGroup g = l.get(0).getJsCustomerTreatmentGroups().get(0);
		assertEquals("Farbe", g.getTreatmentGroupNm());
		assertEquals("Anna", g.getEmployeeNm());
		List<JsCustomerTreatmentGroupField> f = g.getJsCustomerTreatmentGroupFields();
		// all fields of the group, in sort order, with the stored values
		assertEquals("Dauer", f.get(0).getTreatmentGroupFieldNm());
		// Only field 1 was stored, so 'Dauer' (field 2) comes back with a null value.
		assertNull(f.get(0).getTreatmentGroupFieldValue());
		assertEquals("rot", f.get(1).getTreatmentGroupFieldValue());
		// an update moves treatment 1 to the top and replaces its values
		assertTrue(store(treatment(1, 5, "2024-03-01", 10, "schwarz")).isStored());
		l = read(5);
		assertEquals(1, (int) l.get(0).getCustomerTreatmentId());
		assertEquals("schwarz", l.get(0).getJsCustomerTreatmentGroups().get(0).getJsCustomerTreatmentGroupFields().get(1).getTreatmentGroupFieldValue());

		var rg = new ReadTreatmentGroupsTransaction();
		rg.setRequestData(new ReadTreatmentGroupsRequest());
		assertEquals(10, (int) ((ReadTreatmentGroupsResponse) run(rg)).getTreatmentGroups().get(0).getTreatmentGroupNo());
		var fq = new ReadFieldsForTreatmentGroupRequest();
		fq.setTreatmentGroupNo(10);
		var rf = new ReadFieldsForTreatmentGroupTransaction();
		rf.setRequestData(fq);
		// Index 1 is 'Ton' because these fields also come back in sort order.
		assertEquals("Ton", ((ReadFieldsForTreatmentGroupResponse) run(rf)).getTreatmentGroupFields().get(1).getTreatmentGroupFieldNm());

		var dq = new DeleteCustomerTreatmentRequest();
		dq.setCustomerTreatmentId(1);
		var d = new DeleteCustomerTreatmentTransaction();
		d.setRequestData(dq);
		assertTrue(((DeleteCustomerTreatmentResponse) run(d)).isStored());
		assertEquals(1, read(5).size());
		// Three treatments were stored with one group each; two group rows remain, so the update
		// replaced its group row instead of adding one, and the delete removed treatment 1's row.
		assertEquals(2, count("customer_treatment_groups"));
	}

	@Test
	public void failedStoreIsRolledBack() throws Exception {
		JsCustomerTreatment t = treatment(null, 5, "2024-01-01", 10, "blond");
		// a field of a group that does not exist
		t.getJsCustomerTreatmentGroups().addAll(treatment(null, 5, "2024-01-01", 99, "x").getJsCustomerTreatmentGroups());
		StoreCustomerTreatmentResponse a = store(t);
		assertTrue(a.isError() && !a.isStored());
		// Both counts of zero show that neither the treatment nor its valid group 10 row was kept.
		assertEquals(0, count("customer_treatments"));
		assertEquals(0, count("customer_treatment_groups"));
	}

	@Test
	public void missingRequestData() throws Exception {
		// None of these gets setRequestData, so each must answer with an error coded
		// MissingRequestData; run reads the shared Responder's answer after each call.
		for (AbstractJsonSqlTransaction t : new AbstractJsonSqlTransaction[] { new StoreCustomerTreatmentTransaction(),
				new DeleteCustomerTreatmentTransaction(), new ReadCustomerTreatmentsTransaction(),
				new ReadTreatmentGroupsTransaction(), new ReadFieldsForTreatmentGroupTransaction() }) {
			JSResult a = run(t);
			assertTrue(a.isError());
			assertEquals("MissingRequestData", a.getMessageCd());
		}
	}
}
