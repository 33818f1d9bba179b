/*
 * Builds an XML address list of contacts whose birthday falls in a requested month, laid out as
 * rows of four cells. printXml checks @MONTH, opens a connection from the responder and wraps the
 * output of getAdressData in a data element, closing the connection on every path. getAdressData
 * queries contacts of the configured tenant and company, skips those whose address fails
 * isContactValid, and groups the rest four per row.
 */
package de.mibetix.pos.reporting;

import de.mibetix.pos.beans.Contact;
import de.mibetix.pos.db.beans.IReportTransaction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.naming.NamingException;

import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.XMLPrintWriter;
import net.rl.obj.json.transaction.IResponder;
import net.ixvavel.tools.Utils;

/**
 * createXml returns null, so this report produces output only through printXml.
 */
public class ContactListBirthdayAdresses implements IReportTransaction {

	Boolean isOnline;

	public ContactListBirthdayAdresses() {
	}

	@Override
	public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
		return null;
	}

	@Override
	public void printXml(IResponder response, XMLPrintWriter XMLPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException, IOException {
		// An absent @MONTH stays null and matches no birthday; any non-Integer value is rejected.
		Integer month = null;

		if (parameters.get("@MONTH") != null)
			if (parameters.get("@MONTH") instanceof Integer) {
				month = (Integer) parameters.get("@MONTH");
			} else {
				throw new TransactException(14, "MONTH not of Type Integer");
			}

		Connection c = null;
		try {
			// Checked exceptions from opening the connection or running the query are wrapped in
			// TransactException; the opening data tag is already written if the query fails.
			c = response.openConnection();
			XMLPrintWriter.print("<data>\r\n");
			XMLPrintWriter.print(getAdressData(response, c, month));
			XMLPrintWriter.print("</data>\r\n");
		} catch (ClassNotFoundException e) {
			throw new TransactException(e);
		} catch (SQLException e) {
			throw new TransactException(e);
		} catch (NamingException e) {
			throw new TransactException(e);
		} finally {
			// A failure while closing is only printed, so it does not hide an earlier exception.
			if (c != null) {
				try {
					c.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Accepts a postal code of exactly four or five digits, a city of at least four characters,
	 * and a street ending in a digit with an optional letter A to H, such as Ringweg 7b.
	 */
	private boolean isContactValid(Contact c) {
		if (c.getPostalCd() == null || !c.getPostalCd().matches("^[\\d]{4,5}")) {
			return false;
		}

		if (c.getCity() == null || c.getCity().length() <= 3) {
			return false;
		}

		if (c.getStreet() == null || !c.getStreet().matches("[\\s\\S]+([0-9][A-Ha-h]?)$")) {
			return false;
		}

		return true;
	}

	private String getAdressData(IResponder response, Connection c, Integer month) throws SQLException {
		PreparedStatement ps = null;

		StringBuffer buffer = new StringBuffer();

		// Contacts without a birthday map to month 14, so they never match a month 1–12. Column 2
		// derives a salutation from customer groups 1 and 2 when it is empty, and that is the one
		// read below (column 6 is the raw c.salutation). Rows are ordered by day of month only,
		// and only unselectable = 0 roles of the configured company are included.
		String contactSql = "			select c.contact_no contact_no,\r\n" + "			case when coalesce(salutation,'' ) = '' "
				+ "THEN case when coalesce(cr.customer_group_no,-1)= 1 THEN 'Frau' ELSE  case when coalesce(cr.customer_group_no,-1)= 2 THEN 'Herr' ELSE  '' END END "
				+ "ELSE salutation END salutation,\r\n" + "			c.title title,\r\n" + "			c.first_nm first_nm,\r\n"
				+ "			c.contact_nm contact_nm,\r\n" + "			c.salutation salutation,\r\n" + "			c.street street,\r\n"
				+ "			c.postal_cd postal_cd,\r\n" + "			c.city city,\r\n" + "			c.country_cd country_cd,\r\n"
				+ "			c.phone phone,\r\n" + "			c.mobile mobile,\r\n" + "			c.email email,\r\n" + "			cr.comment comment,\r\n"
				+ "			cr.birthday birthday\r\n" + "			\r\n" + "			from contacts c inner join customer_roles cr on c.tenant_no = cr.tenant_no "
				+ "and c.contact_no = cr.contact_no  \r\n" + "			\r\n" + "			where c.tenant_no=? and ? = coalesce(month(cr.birthday  ),14) "
				+ "AND coalesce(cr.unselectable,0) =0 AND company_no =?\r\n" + "			ORDER BY DAY( cr.birthday) ASC";
		ps = c.prepareStatement(contactSql);
		// A missing tenant-no or company-no property binds 0; the month goes through setObject so
		// a null Integer binds without unboxing.
		ps.setInt(1, response.getIntProperty("tenant-no", 0));
		ps.setObject(2, month);
		ps.setInt(3, response.getIntProperty("company-no", 0));

		ResultSet r = ps.executeQuery();

		ArrayList<ArrayList<Contact>> rows = new ArrayList<ArrayList<Contact>>();
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		int cnt = 0;
		while (r.next()) {
			Contact contact = new Contact();
			// Columns are read by position: 5 last name, 4 first name, 2 the derived salutation, 7
			// to 9 the address; title, country, phone, mobile, email, comment and birthday are not
			// written out.
			contact.setContactNm(r.getString(5));
			contact.setFirstNm(r.getString(4));
			contact.setSalutation(r.getString(2));
			contact.setStreet(r.getString(7));
			contact.setPostalCd(r.getString(8));
			contact.setCity(r.getString(9));

			if (!isContactValid(contact)) {
				continue;
			}

			// Four contacts per row: cnt counts 0 to 3 while filling, and the fifth valid contact
			// flushes the list and starts the next at cnt 1, so six contacts give rows of 4 and 2.
			if (cnt <= 3) {
				contacts.add(contact);
				cnt++;
			} else {
				rows.add(contacts);
				contacts = new ArrayList<Contact>();
				contacts.add(contact);
				cnt = 1;
			}
		}

		// Adds the trailing partial row; with no valid contacts the output is an empty contacts
		// element.
		if (contacts.size() > 0) {
			rows.add(contacts);
		}

		buffer.append("<contacts>\r\n\r\n");

		for (ArrayList<Contact> listContacts : rows) {
			buffer.append("<row>\r\n");

			for (Contact co : listContacts) {
				buffer.append("<cell>\r\n");
				buffer.append("<salutation>");
				// Only salutation and the two names can still be null after validation; the
				// derived salutation is an empty string, not null, when no group rule applies.
				if (co.getSalutation() == null)
					co.setSalutation(" ");
				buffer.append(Utils.quoteXML(co.getSalutation()));
				buffer.append("</salutation>\r\n");
				buffer.append("<firstName>");
				if (co.getFirstNm() == null)
					co.setFirstNm(" ");
				buffer.append(Utils.quoteXML(co.getFirstNm()));
				buffer.append("</firstName>\r\n");
				buffer.append("<lastName>");
				if (co.getContactNm() == null)
					co.setContactNm(" ");
				buffer.append(Utils.quoteXML(co.getContactNm()));
				buffer.append("</lastName>\r\n");
				buffer.append("<street>");
				if (co.getStreet() == null)
					co.setStreet(" ");
				buffer.append(Utils.quoteXML(co.getStreet()));
				buffer.append("</street>\r\n");
				buffer.append("<postalCd>");
				if (co.getPostalCd() == null)
					co.setPostalCd(" ");
				// Appended without quoteXML; validation has already limited the postal code to
				// digits.
				buffer.append(co.getPostalCd());
				buffer.append("</postalCd>\r\n");
				buffer.append("<city>");
				if (co.getCity() == null)
					co.setCity(" ");
				buffer.append(Utils.quoteXML(co.getCity()));
				buffer.append("</city>\r\n");
				buffer.append("</cell>\r\n");
			}
			buffer.append("</row>\r\n");
		}

		buffer.append("</contacts>\r\n");
		// The complete XML is also written to standard error before it is returned.
		System.err.println(buffer.toString());
		r.close();
		ps.close();

		// Each text is XML-escaped where it is appended.
		return buffer.toString();
	}

}
