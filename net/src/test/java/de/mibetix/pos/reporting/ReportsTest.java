/*
 * Drives the XML reports ContactListAdresses, ContactListBirthdayAdresses and ContactData over a
 * TestDb database with named parameters, and checks their output by XML parsing and by counting
 * tag occurrences. The tests cover which addresses are listed, the date, group and month filters,
 * escaping, wrong parameter types or a dropped table ending as TransactException, and the contact
 * sheet's positions, products, conditions and treatments.
 */
package de.mibetix.pos.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import de.mibetix.pos.TestDb;
import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.pos.rating.IRatingEngineProvider;
import de.mibetix.pos.rating.PosRatingEngine;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatment;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroup;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroupField;
import net.ixvavel.pos.transactions.customertreatments.modify.StoreCustomerTreatmentTransaction;
import net.ixvavel.pos.transactions.customertreatments.modify.requestbeans.StoreCustomerTreatmentRequest;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.XMLPrintWriter;

public class ReportsTest {

	static class Rater extends TestDb.Responder implements IRatingEngineProvider {
		PosRatingEngine engine = new PosRatingEngine(null, 1, "P1", 1, 1, 1);

		Rater() throws Exception {
		}

		public PosRatingEngine getRatingEngine() {
			return this.engine;
		}
	}

	static String run(IReportTransaction report, TestDb.Responder r, Object... params) throws Exception {
		LinkedHashMap<String, Object> p = new LinkedHashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			p.put((String) params[i], params[i + 1]);
		}
		StringWriter w = new StringWriter();
		report.printXml(r, new XMLPrintWriter(w), p);
		return w.toString();
	}

	/**
	 * Each call opens its own connection, whose default auto-commit makes the rows visible to the
	 * connections the report opens later.
	 */
	static void sql(TestDb.Responder r, String... statements) throws Exception {
		try (Connection c = r.connection(); Statement s = c.createStatement()) {
			for (String st : statements) {
				s.execute(st);
			}
		}
	}

	/**
	 * Parsing throws on malformed XML, such as an unescaped &, and otherwise the text is returned
	 * unchanged for chaining.
	 */
	static String wellFormed(String xml) throws Exception {
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return xml;
	}

	static int count(String s, String part) {
		// With limit -1 trailing empty pieces stay, so pieces minus one counts the matches:
		// "<cell>a<cell>" gives "", "a", "" and thus 2; part is read as a regular expression.
		return s.split(part, -1).length - 1;
	}

	static java.util.Date day(String d) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(d);
	}

	// contact no, salutation, street, postal code, city, customer group, birthday
	static void contact(TestDb.Responder r, int no, String sal, String street, String postal, String city, int group, String birthday)
			throws Exception {
		// Inserts a contact, its customer role in company 1 and one invoice with the same number,
		// dated 2024-03-15 10:00; sal goes into the SQL as given, so callers pass 'Dr.' quoted or
		// null.
		sql(r, "insert into contacts (tenant_no, contact_no, salutation, first_nm, contact_nm, street, postal_cd, city) values (1, " + no
				+ ", " + sal + ", 'Vor" + no + "', 'Name" + no + "', '" + street + "', '" + postal + "', '" + city + "')",
				"insert into customer_roles (tenant_no, company_no, contact_no, customer_group_no, birthday) values (1, 1, " + no + ", "
						+ group + ", '" + birthday + "')",
				"insert into sales_invs (tenant_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts, customer_no, total_gross_price)"
						+ " values (1, 'P1', " + no + ", 1, '2024-03-15 10:00:00', " + no + ", 10)");
	}

	@Test
	public void addressListsKeepUsableAddressesInRowsOfFour() throws Exception {
		TestDb.Responder r = new TestDb.Responder();
		sql(r, "insert into customer_groups values (1, 1, 1, 'Damen')", "insert into customer_groups values (1, 1, 2, 'Herren')");
		for (int i = 1; i <= 6; i++) {
			// Contacts 1 to 6: streets 11b and 12 to 16, postal codes 12341 to 12346, groups 2, 1,
			// 2, 1, 2, 1 from i % 2 + 1, birthdays 1 to 6 May, and salutation Dr. only for contact
			// 6.
			contact(r, i, i == 6 ? "'Dr.'" : "null", "Hauptstr. 1" + i + (i == 1 ? "b" : ""), "1234" + i, "Berlin", i % 2 + 1, "1980-05-0" + i);
		}
		// Contacts 7 to 10 each differ in one field, postal code 123, city Ulm, a street without
		// number or number 10x, and must stay out of the list; 11 is like the first six but born
		// in June.
		contact(r, 7, "null", "Hauptstr. 7", "123", "Berlin", 1, "1980-05-07");
		contact(r, 8, "null", "Hauptstr. 8", "12345", "Ulm", 1, "1980-05-08");
		contact(r, 9, "null", "Hauptstr.", "12345", "Berlin", 1, "1980-05-09");
		contact(r, 10, "null", "Hauptstr. 10x", "12345", "Berlin", 1, "1980-05-10");
		contact(r, 11, "null", "Hauptstr. 11", "12345", "Berlin", 1, "1980-06-11");
		sql(r, "update contacts set contact_nm = 'A&B <C>' where contact_no = 2");

		// @DATE alone limits the list to sales on that day, as the empty result for 2024-03-16
		// below shows.
		String all = wellFormed(run(new ContactListAdresses(), r, "@DATE", day("2024-03-15")));
		assertTrue(all, all.contains("<lastName>A&amp;B &lt;C&gt;</lastName>"));
		// Seven cells are contacts 1 to 6 and 11; at four to a row they fill two rows.
		assertEquals(7, count(all, "<cell>"));
		assertEquals(2, count(all, "<row>"));
		assertTrue(all, all.contains("<street>Hauptstr. 11b</street>"));
		for (int i = 7; i <= 10; i++) {
			assertFalse(all.contains("Name" + i + "<"));
		}
		// March with group 1 keeps contacts 2, 4, 6 and 11; 7 to 10 are in group 1 too but not
		// listed.
		assertEquals(4, count(run(new ContactListAdresses(), r, "@DATE", day("2024-03-01"), "@TODATE", day("2024-03-31"),
				"@CUSTOMER_GROUP_NO", 1), "<cell>"));
		assertEquals(0, count(run(new ContactListAdresses(), r, "@DATE", day("2024-03-16")), "<cell>"));

		// Contacts 1 to 10 are born in May, yet only six cells appear, the same six as in the
		// address list.
		String may = wellFormed(run(new ContactListBirthdayAdresses(), r, "@MONTH", 5));
		assertTrue(may, may.contains("<lastName>A&amp;B &lt;C&gt;</lastName>"));
		assertEquals(0, count(run(new ContactListBirthdayAdresses(), r), "<cell>"));
		assertEquals(6, count(may, "<cell>"));
		// A contact without salutation takes one from its group: group 1 gives Frau for 2 and 4,
		// group 2 gives Herr for 1, 3 and 5, and contact 6 keeps its own Dr.
		assertEquals(2, count(may, "<salutation>Frau</salutation>"));
		assertEquals(3, count(may, "<salutation>Herr</salutation>"));
		assertEquals(1, count(may, "<salutation>Dr.</salutation>"));
	}

	@Test
	public void wrongParametersAndDatabaseErrorsFailTheReport() throws Exception {
		TestDb.Responder r = new TestDb.Responder();
		// A String where a Date or Integer is expected must fail as TransactException, as must a
		// missing @CUSTOMER_NO below.
		assertThrows(TransactException.class, () -> run(new ContactListAdresses(), r, "@DATE", day("2024-03-01"), "@TODATE", "x"));
		assertThrows(TransactException.class,
				() -> run(new ContactListAdresses(), r, "@DATE", day("2024-03-01"), "@CUSTOMER_GROUP_NO", "1"));
		assertThrows(TransactException.class, () -> run(new ContactListBirthdayAdresses(), r, "@MONTH", "5"));
		assertThrows(TransactException.class, () -> run(new ContactData(), r, "@CUSTOMER_NO", "7"));
		assertThrows(TransactException.class, () -> run(new ContactData(), r));
		sql(r, "drop table customer_roles");
		assertThrows(TransactException.class, () -> run(new ContactListAdresses(), r, "@DATE", day("2024-03-01")));
		assertThrows(TransactException.class, () -> run(new ContactListBirthdayAdresses(), r, "@MONTH", 5));
	}

	@Test
	public void contactDataShowsNotesProductsConditionsAndTreatments() throws Exception {
		Rater r = new Rater();
		// Invoice 10 exists at POS P1 for customer 7 and at P2 for customer 8; P1's invoice holds
		// package PK, its child A1 through parent_position_id 1, and the stockable S1 bought
		// twice.
		sql(r, "insert into sales_invs (tenant_no, pos_cd, sales_inv_id, sales_inv_type, sales_inv_ts, customer_no) values (1, 'P1', 10, 1, '2024-03-15 10:00:00', 7),"
						+ " (1, 'P2', 10, 1, '2024-03-16 10:00:00', 8)",
				"insert into sales_inv_positions (tenant_no, pos_cd, sales_inv_id, sales_inv_position_id, item_cd, item_nm, amount, position_gross_price, is_package, parent_position_id, stockable, employee_nm) values"
						+ " (1, 'P1', 10, 1, 'PK', 'Paket', 1, 30, 1, null, 0, null), (1, 'P1', 10, 2, 'A1', 'Waschen', 1, 10, 0, 1, 0, 'Anna'),"
						+ " (1, 'P1', 10, 3, 'S1', 'Shampoo', 2, 12.5, 0, null, 1, 'Anna'), (1, 'P2', 10, 1, 'X9', 'Fremd', 1, 5, 0, null, 1, 'Bob')",
				"insert into customer_contracts values (1, 7, 4, '2024-01-01', null, 'C-1', null), (1, 7, 5, '2020-01-01', '2021-01-01', null, null)",
				"insert into contract_conditions values (1, 4, 'BONUS', 'Bonus'), (1, 5, 'OLD', 'Alt')",
				"insert into sales_credit_points values (1, 'P1', 10, 7, 4, 'BONUS', '2024-03-15 10:00:00', 30),"
						+ " (1, 'P1', 11, 7, 4, 'BONUS', '2024-03-16 10:00:00', -5), (1, 'P1', 9, 7, 4, 'BONUS', '2023-06-01 10:00:00', 100)",
				"insert into treatment_groups values (1, 1, 1, 'Farbe', 1)", "insert into treatment_group_fields values (1, 1, 1, 1, 'Ton', 1)");
		JsCustomerTreatment t = new JsCustomerTreatment();
		t.setContactNo(7);
		JsCustomerTreatmentGroup g = new JsCustomerTreatmentGroup(1, "Farbe");
		g.getJsCustomerTreatmentGroupFields().add(new JsCustomerTreatmentGroupField(1, "Ton", "Rot & Blau"));
		t.getJsCustomerTreatmentGroups().add(g);
		StoreCustomerTreatmentRequest request = new StoreCustomerTreatmentRequest();
		request.setJsCustomerTreatment(t);
		StoreCustomerTreatmentTransaction store = new StoreCustomerTreatmentTransaction();
		store.setRequestData(request);
		try (Connection c = r.connection()) {
			store.executeSql(null, r, c);
		}

		String xml = wellFormed(run(new ContactData(), r, "@CUSTOMER_NO", 7));
		// Fremd is on P2's invoice 10, which shares the number but not the customer.
		assertFalse(xml, xml.contains("Fremd"));
		assertTrue(xml, xml.contains("<salesInvoiceTs>2024-03-15</salesInvoiceTs>"));
		// Tags are separated by CRLF, prices show two decimals with a comma, 30 as 30,00, and the
		// name joins item code and item name.
		assertTrue(xml, xml.contains("<isPackage>true</isPackage>\r\n<amount>1</amount>\r\n<name>PK Paket</name>\r\n<value>30,00</value>"));
		assertTrue(xml, xml.contains("<packagePositions>\r\n<position>\r\n<amount>1</amount>\r\n<name>A1 Waschen</name>\r\n<value>10,00</value>\r\n<employees>Anna</employees>"));
		// Two isPackage tags, for PK and S1; the child A1 carries none, as its fragment above
		// shows.
		assertEquals(2, count(xml, "<isPackage>"));
		assertTrue(xml, xml.contains("<products><product><date>2024-03-15</date><item_nm>Shampoo</item_nm><item_cd>S1</item_cd><amount>2</amount>"));
		// Only contract 4 is listed, contract 5 having ended in 2021; its points are 30 - 5 = 25,
		// the 100 booked on 2023-06-01, before validFrom, not counting, and the open validTo
		// prints empty.
		assertTrue(xml, xml.contains("<conditions><condition><validFrom>2024-01-01</validFrom><validTo></validTo><cardNo></cardNo>"
				+ "<contractNo>4</contractNo><conditionNm>Bonus</conditionNm><salesCreditPoints>25</salesCreditPoints></condition></conditions>"));
		assertTrue(xml, xml.contains("<treatments><treatment><treatmentTs>"));
		// The stored value Rot & Blau comes back escaped, and the group without an employee prints
		// a single space.
		assertTrue(xml, xml.contains("<treatmentGroupName>Farbe</treatmentGroupName><treatmentGroupEmployee> </treatmentGroupEmployee>"
				+ "<treatmentGroupFields><field><fieldName>Ton</fieldName><fieldValue>Rot &amp; Blau</fieldValue></field>"));
	}
}
