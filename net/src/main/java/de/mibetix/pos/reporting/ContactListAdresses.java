/*
 * Builds an XML address list of customers who bought at the configured point of sale within a date
 * range. printXml checks the request parameters, opens a connection from the responder and wraps
 * the output of getAdressData in a data element, closing the connection afterwards. getAdressData
 * runs one aggregated query and drops contacts whose address fails isContactValid. It lays out the
 * remaining contacts as rows of four cells, each holding salutation, names, street, postal code
 * and city.
 */
package de.mibetix.pos.reporting;

import de.mibetix.pos.beans.Contact;
import de.mibetix.pos.db.beans.IReportTransaction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.naming.NamingException;

import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.XMLPrintWriter;
import net.taldatec.util.DateUtils;
import net.ixvavel.tools.Utils;
import net.rl.obj.json.transaction.IResponder;

public class ContactListAdresses implements IReportTransaction {

	Boolean isOnline;

	public ContactListAdresses() {
	}

	@Override
	public String createXml(IResponder response, LinkedHashMap<String, Object> parameters) throws TransactException {
		return null;
	}

	@Override
	public void printXml(IResponder response, XMLPrintWriter XMLPrintWriter, LinkedHashMap<String, Object> parameters) throws TransactException, IOException {
		Date start = null;
		Integer customerGroupNo = null;
		Date end = null;
		// @DATE must be present as a Date; it goes through DateUtils.stripTime and becomes the
		// start of the range.
		start = DateUtils.stripTime((Date) parameters.get("@DATE"));

		// Without @TODATE the range covers only the start day; a non-Date value is rejected with
		// error code 14.
		if (parameters.get("@TODATE") == null) {
			end = start;
		} else if (parameters.get("@TODATE") instanceof Date) {
			end = DateUtils.stripTime((Date) parameters.get("@TODATE"));
		} else
			throw new TransactException(14, "TODATE not of Type Date");

		// The group filter is optional; when absent, customerGroupNo stays null and the query
		// accepts every customer group.
		if (parameters.get("@CUSTOMER_GROUP_NO") != null)
			if (parameters.get("@CUSTOMER_GROUP_NO") instanceof Integer) {
				customerGroupNo = (Integer) parameters.get("@CUSTOMER_GROUP_NO");
			} else {
				throw new TransactException(14, "CUSTOMER_GROUP_NO not of Type Integer");
			}

		Connection c = null;
		try {
			c = response.openConnection();
			// The opening data tag is written before the query runs, so it is already on the
			// writer if the query throws.
			XMLPrintWriter.print("<data>\r\n");
			XMLPrintWriter.print(getAdressData(response, c, customerGroupNo, start, end));
			XMLPrintWriter.print("</data>\r\n");
		} catch (ClassNotFoundException e) {
			throw new TransactException(e);
		} catch (SQLException e) {
			throw new TransactException(e);
		} catch (NamingException e) {
			throw new TransactException(e);
		} finally {
			// The connection is closed on every path; a failure while closing is only printed and
			// never replaces the original exception.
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
	 * Accepts a postal code of exactly four or five digits (matches tests the whole string), a
	 * city longer than three characters, and a street ending in a digit optionally followed by one
	 * letter A to H. For example Bonn passes the city test and Ulm fails; Hauptstr. 12a passes the
	 * street test, while Hauptstr. 12i and Hauptstr. fail.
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

	/**
	 * laden der Daten aus der Datenbank
	 * 
	 * @throws SQLException
	 */
	private String getAdressData(IResponder response, Connection c, Integer groupNo, Date start, Date end) throws SQLException {

		PreparedStatement ps = null;

		StringBuffer buffer = new StringBuffer();

		// si_selection sums each customer's gross at this tenant and POS within the range,
		// counting sales_inv_type 2 as negative, and si_total does the same over all time with
		// first and last visit. Only customers with sales in the range appear, and only roles
		// whose group_role is null or 0.
		String salesInvSql = "	"
				+ "Select\r\r\n" + "	cg.CUSTOMER_GROUP_NM as customer_group_nm\r\r\n" + "	,co.CONTACT_NM	as contact_nm\r\r\n" + "	,co.FIRST_NM as first_nm\r\r\n"
				+ "	,co.salutation	as salutation\r\r\n" + "	,co.email	as email\r\r\n" + "	,co.STREET	as street\r\r\n" + "	,co.POSTAL_CD as postal_cd\r\r\n"
				+ "	,co.CITY	as city\r\r\n" + "	,cr.birthday as birthday\r\r\n" + "	,max(gross_in_selection) as total_selection\r\r\n" + "	,min(totalGross) AS gross_total\r\r\n"
				+ "	,min(si_total.first_visit) AS first_visit\r\r\n" + "	,max(si_total.last_visit) AS last_visit\r\r\n" + "FROM (\r\r\n"
				+ "	SELECT si.tenant_no\r\r\n" + "		,si.pos_cd\r\r\n" + "		,si.CUSTOMER_NO\r\r\n"
				+ "		,sum(CASE WHEN si.sales_inv_type = 2 THEN - si.total_gross_price ELSE si.total_gross_price END) gross_in_selection\r\r\n" + "	FROM sales_invs si\r\r\n"
				+ "	WHERE si.tenant_no=? and si.pos_cd=? AND cast (si.sales_inv_ts as DATE) >= cast (? as DATE) AND  cast (si.sales_inv_ts as DATE) <= cast (? as DATE)\r\r\n"
				+ "	GROUP BY si.tenant_no\r\r\n" + "		,si.pos_cd\r\r\n" + "		,si.CUSTOMER_NO\r\r\n" + "	) si_selection\r\r\n"
				+ "JOIN contacts co ON si_selection.TENANT_NO = co.TENANT_NO\r\r\n" + "	AND si_selection.CUSTOMER_NO = co.CONTACT_NO\r\r\n"
				+ "JOIN (\r\r\n"
				+ "	SELECT tenant_no\r\r\n" + "		,pos_cd\r\r\n" + "		,CUSTOMER_NO\r\r\n" + "		,min(sales_inv_ts) AS first_visit\r\r\n"
				+ "		,max(sales_inv_ts) AS last_visit\r\r\n" + "		,sum(CASE WHEN sales_inv_type = 2 THEN - total_gross_price ELSE total_gross_price END) AS totalGross\r\r\n"
				+ "	FROM sales_invs si2\r\r\n" + "	 where si2.tenant_no=? and si2.pos_cd=?\r\r\n" + "	GROUP BY tenant_no\r\r\n" + "		,pos_cd\r\r\n" + "		,CUSTOMER_NO\r\r\n"
				+ "	) si_total ON si_selection.TENANT_NO = si_total.tenant_no\r\r\n" + "	AND si_selection.pos_cd = si_total.pos_cd\r\r\n"
				+ "	AND si_selection.CUSTOMER_NO = si_total.CUSTOMER_NO\r\r\n" + "JOIN customer_roles cr ON co.tenant_no = cr.tenant_no\r\r\n"
				+ "	AND co.contact_no = cr.CONTACT_NO \r\r\n" + "JOIN customer_groups cg ON cr.TENANT_NO = cg.TENANT_NO\r\r\n"
				+ "	AND cr.COMPANY_NO = cg.COMPANY_NO\r\r\n" + "	AND cr.CUSTOMER_GROUP_NO = cg.CUSTOMER_GROUP_NO \r\r\n" + "where coalesce(cr.group_role, 0) = 0\r\r\n"
				+ "	and coalesce(cr.CUSTOMER_GROUP_NO, -1) = coalesce(?, coalesce(cr.CUSTOMER_GROUP_NO, -1))\r\r\n" + "GROUP BY si_selection.CUSTOMER_NO\r\r\n"
				+ "	,cg.CUSTOMER_GROUP_NM\r\r\n" + "	,co.CONTACT_NM\r\r\n" + "	,co.FIRST_NM\r\r\n" + "	,co.salutation\r\r\n" + "	,co.email\r\r\n" + "	,co.STREET\r\r\n"
				+ "	,co.POSTAL_CD\r\r\n" + "	,co.CITY\r\r\n" + "	,cr.birthday\r\r\n" + "order by co.CONTACT_NM";
		ps = c.prepareStatement(salesInvSql);
		// Parameters 1 to 4 fill the range subquery and 5 to 6 the all-time subquery; a missing
		// tenant-no property binds 0.
		ps.setInt(1, response.getIntProperty("tenant-no", 0));
		ps.setString(2, response.getProperty("pos-cd"));
		// Both bounds are cast to DATE in SQL, so the whole start day and the whole end day are
		// included.
		ps.setTimestamp(3, new java.sql.Timestamp(start.getTime()));
		ps.setTimestamp(4, new java.sql.Timestamp(end.getTime()));
		ps.setInt(5, response.getIntProperty("tenant-no", 0));
		ps.setString(6, response.getProperty("pos-cd"));
		// setInt cannot take a null Integer, so the unset case uses setObject. With null, coalesce
		// compares each role's group with itself and every group passes; a set number keeps only
		// that group.
		if (groupNo == null) {
			ps.setObject(7, groupNo);
		} else {
			ps.setInt(7, groupNo);
		}

		ResultSet r = ps.executeQuery();

		ArrayList<ArrayList<Contact>> rows = new ArrayList<ArrayList<Contact>>();
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		int cnt = 0;
		while (r.next()) {
			Contact contact = new Contact();
			// Only contact name, first name, salutation, street, postal code and city are read;
			// group name, email, birthday and the totals are not written out.
			contact.setContactNm(r.getString(2));
			contact.setFirstNm(r.getString(3));
			contact.setSalutation(r.getString(4));
			contact.setStreet(r.getString(6));
			contact.setPostalCd(r.getString(7));
			contact.setCity(r.getString(8));

			// Invalid addresses are skipped before counting, so they leave no gap in a row.
			if (!isContactValid(contact)) {
				continue;
			}

			// Fills four contacts per row: cnt runs 0 to 3 while filling, then the fifth contact
			// flushes the full list and starts a new one at cnt 1. Nine valid contacts give rows
			// of 4, 4 and 1.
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

		// Flushes the last, possibly partial row; with no valid contacts only an empty contacts
		// element is written.
		if (contacts.size() > 0) {
			rows.add(contacts);
		}

		buffer.append("<contacts>\r\n\r\n");

		for (ArrayList<Contact> listContacts : rows) {
			buffer.append("<row>\r\n");

			for (Contact co : listContacts) {
				buffer.append("<cell>\r\n");
				buffer.append("<salutation>");
				// After validation street, postal code and city are never null here, so only
				// salutation and the two names can take the single-space fallback.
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
				// The validated postal code holds only digits, which need no XML escaping.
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

		r.close();
		ps.close();

		return buffer.toString();
	}

}
