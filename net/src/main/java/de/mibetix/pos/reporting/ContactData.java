/*
 * Builds a customer contact report as one XML document written directly to the caller's print
 * writer. For a given customer number it emits recent sales invoices with their positions,
 * recently bought stockable products, current contract conditions with credit points, and at most
 * three treatments. printXml opens one JDBC connection from the responder and hands it to each
 * section builder in turn; each builder returns a finished XML fragment as a string. Tenant,
 * company, department, business unit and POS code are read from responder properties for every
 * query. Small inner row classes hold query results and render themselves to XML.
 */
package de.mibetix.pos.reporting;

import de.mibetix.pos.beans.SalesInv;
import de.mibetix.pos.client.PosWebClient;
import de.mibetix.pos.db.beans.IReportTransaction;
import de.mibetix.pos.db.beans.PosContext;
import de.mibetix.pos.db.transactions.ReadVRSalesInv;
import de.mibetix.pos.db.transactions.TGetSalesCreditPoints;
import de.mibetix.pos.rating.IRatingEngineProvider;
import de.mibetix.pos.rating.PosRatingEngine;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.naming.NamingException;

import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.XMLPrintWriter;
import net.rl.obj.json.transaction.IResponder;
import net.ixvavel.common.beans.JSResult;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatment;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroup;
import net.ixvavel.pos.transactions.customertreatments.beans.JsCustomerTreatmentGroupField;
import net.ixvavel.pos.transactions.customertreatments.read.impl.ReadCustomerTreatments;
import net.ixvavel.pos.transactions.customertreatments.read.requestbeans.ReadCustomerTreatmentsRequest;
import net.ixvavel.pos.transactions.customertreatments.read.responsebeans.ReadCustomerTreatmentsResponse;
import net.ixvavel.tools.Utils;
import net.mibetix.pos.beans.JSCustomerContractCondition;
import net.mibetix.pos.beans.JSNote;
import net.mibetix.pos.beans.JSNotePosition;
import net.mibetix.pos.beans.VRSalesInv;

/**
 * Report transaction whose content is produced only through printXml; createXml returns null.
 */
public class ContactData implements IReportTransaction{
	/**
	 * Read only in getCustomerSalesCreditPoints, where null counts as false; it decides whether
	 * credit points for a card are fetched remotely through PosWebClient.
	 */
	Boolean isOnline;

	@Override
	public String createXml(IResponder response,
			LinkedHashMap<String, Object> drillDown) throws TransactException {
		//hack: using printXml
		return null;
	}
	@Override
	public void printXml(IResponder response, XMLPrintWriter xmlPrintWriter,
			LinkedHashMap<String, Object> drillDown) throws TransactException,
			IOException {
		// The drill-down key "@CUSTOMER_NO" must be present and hold an Integer. A missing key, or
		// a value such as the String "42", fails with error code 14 before any connection is
		// opened.
		Integer customerNo = null;
		if( drillDown.get("@CUSTOMER_NO") != null ) {
			if( !(drillDown.get("@CUSTOMER_NO") instanceof Integer )) throw new TransactException(14, "CUSTOMER_NO not of Type Integer"); 
			customerNo = (Integer) drillDown.get("@CUSTOMER_NO");
		}else {
			throw new TransactException(14, "no CUSTOMER_NO");
		}
		
		Connection c = null;

		// The sections are written in a fixed order: notes, products, conditions, treatments. A
		// ClassNotFound, SQL or Naming exception fails the report with a TransactException.
		try {
			// All four section builders share this one connection. The finally block closes it
			// even when a section throws.
			c = response.openConnection();
			xmlPrintWriter.print("<data>");
			xmlPrintWriter.print(getNoteDataXML(response,c,customerNo));
			xmlPrintWriter.print(getLatestProducts(response,c,customerNo));
			xmlPrintWriter.print(getCondtionsXML(response,c,customerNo));
			xmlPrintWriter.print(getTreatmentsXML(response,c,customerNo));
			xmlPrintWriter.print("</data>");
		} catch (ClassNotFoundException e) {
			throw new TransactException(e);
		} catch (SQLException e) {
			throw new TransactException(e);
		} catch (NamingException e) {
			throw new TransactException(e);
		}finally {
			if( c != null ) {
				try {
					c.close();
				} catch (SQLException e) {
					// A failure while closing is only printed, so it does not replace the report's
					// own result or exception.
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Reads every treatment of the customer through ReadCustomerTreatments, using the responder
	 * cache, the shared connection and the PosContext. It renders only the first three in the
	 * order the response lists them, with dates formatted as yyyy-MM-dd.
	 */
	private String getTreatmentsXML(IResponder response, Connection c, Integer customerNo) throws IOException, TransactException {
		ReadCustomerTreatmentsRequest requestData = new ReadCustomerTreatmentsRequest();
		requestData.setContactNo(customerNo);
		ReadCustomerTreatments read = new ReadCustomerTreatments();
		ReadCustomerTreatmentsResponse resp =  read.readData(response.getCache(), c, PosContext.getInstance(response),
				requestData);
		StringBuilder buffer = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		buffer.append("<treatments>");
		
		int cnt = 0;
		for( JsCustomerTreatment treatment : resp.getJsCustomerTreatments() ) {
			// cnt counts treatments already rendered. Treatments 0, 1 and 2 are written; when cnt
			// reaches 3 the loop stops, so any later treatments are ignored.
			if( cnt == 3) break;
			buffer.append("<treatment>");
			buffer.append("<treatmentTs>");
			buffer.append(sdf.format(treatment.getTreatmentTs()));
			buffer.append("</treatmentTs>");
			buffer.append("<treatmentGroups>");
			for( JsCustomerTreatmentGroup treatmentGroup : treatment.getJsCustomerTreatmentGroups() ) {
				buffer.append("<treatmentGroup>");
				buffer.append("<treatmentGroupName>");
				buffer.append(Utils.quoteXML(treatmentGroup.getTreatmentGroupNm()));
				buffer.append("</treatmentGroupName>");
				// Combines the two employee names. With both "X" and "Y" the result is "X / Y".
				// With only the operating employee it is "Y", and with only the first name it is
				// "X". With neither, a single space is written so the element is never empty.
				String employees = "";
				employees = treatmentGroup.getEmployeeNm();
				if( employees!= null && employees.length() != 0  && treatmentGroup.getOperatingEmployeeNm() != null && treatmentGroup.getOperatingEmployeeNm().length() != 0) {
					employees = employees+ " / " + treatmentGroup.getOperatingEmployeeNm();
				}else if( employees==null || employees.length() == 0 ) {
					employees = treatmentGroup.getOperatingEmployeeNm();
				}
				if( employees==null || employees.length() == 0 ){
						employees = " ";
				}
				buffer.append("<treatmentGroupEmployee>");
				buffer.append(Utils.quoteXML(employees));
				buffer.append("</treatmentGroupEmployee>");
				buffer.append("<treatmentGroupFields>");
				// Fields are written in the order the group returns them.
				for( JsCustomerTreatmentGroupField field : treatmentGroup.getJsCustomerTreatmentGroupFields()) {
					// Drops fields whose value is null or the literal string "null". Name and
					// value are passed through quoteXML.
					if( field.getTreatmentGroupFieldValue() != null && !field.getTreatmentGroupFieldValue().equals("null")) {
						buffer.append("<field>");
						buffer.append("<fieldName>");
						buffer.append(Utils.quoteXML(field.getTreatmentGroupFieldNm()));
						buffer.append("</fieldName>");
						buffer.append("<fieldValue>");
						buffer.append(Utils.quoteXML(field.getTreatmentGroupFieldValue()));
						buffer.append("</fieldValue>");
						buffer.append("</field>");
					}
				}
				buffer.append("</treatmentGroupFields>");
				buffer.append("<treatmentGroupComment>");
				// A null comment leaves an empty treatmentGroupComment element rather than
				// dropping it.
				if( treatmentGroup.getComment() != null) {
					buffer.append(Utils.quoteXML(treatmentGroup.getComment()));
				}
				buffer.append("</treatmentGroupComment>");
				buffer.append("</treatmentGroup>");
			}
			buffer.append("</treatmentGroups>");
			buffer.append("</treatment>");
			cnt ++;
		}
		buffer.append("</treatments>");
		return buffer.toString();
	}
	
	/**
	 * Renders the contract conditions from getCustomerContractConditions. validFrom is formatted
	 * without a null check, so every condition must carry one. validTo may be null and then leaves
	 * its element empty.
	 */
	private String getCondtionsXML(IResponder response, Connection co,
			Integer customerNo) throws IOException {
		Vector<JSCustomerContractCondition> list = getCustomerContractConditions(
				response, co, customerNo);
		StringBuilder buffer = new StringBuilder();
		buffer.append("<conditions>");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The null return of getCustomerContractConditions is not reached from printXml, which
		// already rejects a missing customer number.
		for (JSCustomerContractCondition c : list) {
			buffer.append("<condition>");
			buffer.append("<validFrom>");
			buffer.append(sdf.format(c.getValidFrom()));
			buffer.append("</validFrom>");
			buffer.append("<validTo>");
			if (c.getValidTo() != null) {
				buffer.append(sdf.format(c.getValidTo()));
			}
			buffer.append("</validTo>");
			buffer.append("<cardNo>");
			// The card number is written only when the condition has a non-empty card UID.
			// Otherwise cardNo stays empty.
			if(c.getCardUid()!= null && !c.getCardUid().isEmpty()) {
				buffer.append(c.getCardNo());
			}
			buffer.append("</cardNo>");
			buffer.append("<contractNo>");
			buffer.append(c.getCustomerContractNo());
			buffer.append("</contractNo>");
			
			buffer.append("<conditionNm>");
			buffer.append(Utils.quoteXML(c.getConditionNm()));
			buffer.append("</conditionNm>");
			buffer.append("<salesCreditPoints>");
			buffer.append(c.getSalesCreditPoints());
			buffer.append("</salesCreditPoints>");
			buffer.append("</condition>");
		}

		buffer.append("</conditions>");
		return buffer.toString();
	}

	/**
	 * Asks the responder's rating engine for all conditions of the customer valid at the current
	 * date. When the responder is not an IRatingEngineProvider, or it has no engine, an empty
	 * vector is returned. Credit points are then filled in only for conditions with contract
	 * number 4.
	 */
	private Vector<JSCustomerContractCondition> getCustomerContractConditions(
			IResponder response, Connection c, Integer customerNo)
			throws IOException {
		JSResult jsResult = new JSResult();
		// With no customer number, an error result carrying message code "-noCustomerNo" is sent
		// through the responder, and null is returned instead of a list.
		if (customerNo == null) {
			jsResult.setError(true);
			jsResult.setMessageCd("-noCustomerNo");
			response.respond(jsResult);
			return null;
		}

		Integer tenantNo = null;
		// When the "is-planet" property is true, tenantNo stays null and is passed on as null to
		// the credit-point lookup. Otherwise it defaults to 1.
		boolean isPlanet = response.getProperty("is-planet", false);
		if (!isPlanet) {
			tenantNo = response.getIntProperty("tenant-no", 1);
			Integer companyNo = response.getIntProperty("company-no", 1);
			Integer departmentNo = response.getIntProperty("department-no", 1);
			Integer businessunitNo = response.getIntProperty("businessunit-no",
					1);
		}

		Vector<JSCustomerContractCondition> cccList = new Vector<JSCustomerContractCondition>();

		if (response instanceof IRatingEngineProvider) {
			PosRatingEngine ratingEngine = ((IRatingEngineProvider) response)
					.getRatingEngine();
			if (ratingEngine != null) {
				cccList = ratingEngine.getAllCustomerContractConditions(
						response, customerNo, new Date());
				for (JSCustomerContractCondition jsCcc : cccList) {
					// Only conditions whose contract number equals 4 get their credit points
					// replaced. All others keep whatever the rating engine set.
					if (jsCcc.getCustomerContractNo().intValue() == 4) {
						jsCcc.setSalesCreditPoints(getCustomerSalesCreditPoints(
								response, tenantNo,
								response.getProperty("pos-cd"), null, null,
								jsCcc.getValidFrom(), jsCcc
										.getCustomerContractNo(), jsCcc
										.getCustomerNo(), jsCcc
										.getConditionCd(), jsCcc.getCardUid()));
					}
				}
				jsResult.setData(cccList);
				return cccList;

			}
		}

		return cccList;
	}

	/**
	 * Chooses the source of credit points by card UID. With no card UID, the local
	 * TGetSalesCreditPoints transaction runs through executeAgent. With a card UID, the sum is
	 * fetched through PosWebClient, but only while isOnline is true. Every failure is printed and
	 * yields null, so a condition simply shows no points.
	 */
	private Integer getCustomerSalesCreditPoints(IResponder response,
			Integer tenantNo, String posCd, String ccConditionCardNo,
			String ccConditionCardNm, Date ccConditionValidFrom,
			Integer customerContractNo, Integer customerNo,
			String ccConditionCd, String cardUid) {
		if (net.taldatec.util.Utils.isEmptyOrNull(cardUid)) {
			try {
				TGetSalesCreditPoints tr = new TGetSalesCreditPoints();
				tr.setTenantNo(tenantNo);
				tr.setCcConditionValidFrom(ccConditionValidFrom);
				tr.setPosCd(posCd);
				tr.setCustomerContractNo(customerContractNo);
				tr.setConditionCd(ccConditionCd);
				tr.setCustomerNo(customerNo);
				// The agent result is cast to Integer, so the transaction must return an Integer
				// or null.
				Object r = response.executeAgent(tr);
				if (r == null)
					return null;
				return (Integer) r;
			} catch (TransactException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			// coalesce falls back to false when isOnline is null, so the remote call is skipped.
			if (net.taldatec.util.Utils.coalesce(isOnline, new Boolean(false))) {
				try {
					PosWebClient posWebClient = new PosWebClient(response);
					return posWebClient.getPlanetSumPointsOfCard(tenantNo,
							cardUid);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached when offline or when the remote call threw, so the caller receives null.
			return null;
		}
	}

	/**
	 * Loads one full invoice through ReadVRSalesInv. The key is built from tenant-no, pos-cd,
	 * company-no (defaults 0) and the given invoice id. A missing row or a TransactException
	 * returns null.
	 */
	private VRSalesInv readSalesInv(IResponder response, Integer salesInvId) {
		ReadVRSalesInv tr = new ReadVRSalesInv();
		SalesInv si = new SalesInv();
		si.setTenantNo(response.getIntProperty("tenant-no", 0));
		si.setPosCd(response.getProperty("pos-cd"));
		si.setCompanyNo(response.getIntProperty("company-no", 0));
		si.setSalesInvId(salesInvId);
		tr.setKey(si);
		tr.setRow(new SalesInv());
		try {
			Object r = response.executeAgent(tr);
			if (r == null)
				return null;
			return (VRSalesInv) r;
		} catch (TransactException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Selects the three newest invoices of this customer by descending invoice id. Only invoices
	 * of type 1 that are not canceled count, and a null canceled flag counts as not canceled. Each
	 * one is loaded in full by readSalesInv and rendered by jsNoteToXml.
	 */
	private String getNoteDataXML(IResponder response, Connection c, Integer customerNo)
			throws SQLException {
		Vector<JSNote> salesInvoices = new Vector<JSNote>();
		PreparedStatement ps = null;
		StringBuffer buffer = new StringBuffer();
		String salesInvSql = "			SELECT sales_inv_ts,\r\n"
				+ "			sales_inv_id\r\n"
				+ "			FROM sales_invs \r\n"
				+ "			WHERE tenant_no= ? and pos_cd=? AND customer_no = ?  AND sales_inv_type = 1 AND coalesce(canceled, 0)  = 0\r\n"
				+ "			ORDER BY sales_inv_id DESC\r\n"
				+ "			FETCH FIRST 3 ROWS ONLY";

		ps = c.prepareStatement(salesInvSql);
		ps.setInt(1, response.getIntProperty("tenant-no", 0));
		ps.setString(2, response.getProperty("pos-cd"));
		ps.setInt(3, customerNo);
		ResultSet r = ps.executeQuery();

		while (r.next()) {
			// An invoice that readSalesInv cannot read is left out.
			VRSalesInv vrSalesInv = readSalesInv(response, r.getInt(2));
			if (vrSalesInv == null) {
				continue;
			}
			JSNote note = vrSalesInv.getJSNote();
			// getDate returns a java.sql.Date, so the note's timestamp loses its time of day.
			// jsNoteToXml then prints it in yyyy-mm-dd form.
			note.setSalesInvTs(r.getDate(1));
			salesInvoices.add(note);
		}
		buffer.append("<notes>");
		for (JSNote note : salesInvoices) {
			buffer.append(jsNoteToXml(note));
		}
		buffer.append("</notes>");
		r.close();
		ps.close();
		return buffer.toString();
	}

	/**
	 * Item codes, names and employee texts are quoted. A null employee description is written as
	 * a single space.
	 */
	private String jsNoteToXml(JSNote note) {
		// Positions and their package positions are separated by CRLF line breaks. getSalesInvTs
		// must be non-null, which getNoteDataXML guarantees by setting it from the query.
		// isPackage, amount and the gross price text are appended without quoting.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<salesInvoice>");
		buffer.append("\r\n");
		buffer.append("<salesInvoiceTs>");
		buffer.append(note.getSalesInvTs().toString());
		buffer.append("</salesInvoiceTs>");
		buffer.append("<positions>");
		buffer.append("\r\n");
		for (JSNotePosition position : note.getPositions()) {
			buffer.append("<position>");
			buffer.append("\r\n");
			buffer.append("<isPackage>");
			buffer.append(position.getIsPackage());
			buffer.append("</isPackage>");
			buffer.append("\r\n");
			buffer.append("<amount>");
			buffer.append(position.getAmount());
			buffer.append("</amount>");
			buffer.append("\r\n");
			buffer.append("<name>");
			buffer.append(Utils.quoteXML(position.getItemCd()) + " " + Utils.quoteXML(position.getItemNm()));
			buffer.append("</name>");
			buffer.append("\r\n");
			buffer.append("<value>");
			buffer.append(position.getPositionGrossPriceDesc());
			buffer.append("</value>");
			buffer.append("\r\n");
			buffer.append("<employees>");
			if (position.getItemEmployeeDesc() == null) {
				buffer.append(" ");
			} else {
				buffer.append(Utils.quoteXML(position.getItemEmployeeDesc()));
			}
			buffer.append("</employees>");
			buffer.append("\r\n");
			buffer.append("<packagePositions>");
			buffer.append("\r\n");
			// A position without package positions still gets an empty packagePositions element.
			if (position.getPackagePositions() != null) {
				for (JSNotePosition pPosition : position.getPackagePositions()) {
					buffer.append("<position>");
					buffer.append("\r\n");
					buffer.append("<amount>");
					buffer.append(pPosition.getAmount());
					buffer.append("</amount>");
					buffer.append("\r\n");
					buffer.append("<name>");
					buffer.append(Utils.quoteXML(pPosition.getItemCd()) + " "
							+ Utils.quoteXML(pPosition.getItemNm()));
					buffer.append("</name>");
					buffer.append("\r\n");
					buffer.append("<value>");
					buffer.append(pPosition.getPositionGrossPriceDesc());
					buffer.append("</value>");
					buffer.append("\r\n");
					buffer.append("<employees>");
					buffer.append(net.taldatec.util.Utils.coalesce(Utils.quoteXML(pPosition.getItemEmployeeDesc()), " "));
					buffer.append("</employees>");
					buffer.append("\r\n");
					buffer.append("</position>");
					buffer.append("\r\n");
				}
			}
			buffer.append("</packagePositions>");
			buffer.append("\r\n");
			buffer.append("</position>");
			buffer.append("\r\n");
		}
		buffer.append("</positions>");
		buffer.append("</salesInvoice>");
		// The fragment is also printed to standard error before it is returned.
		System.err.println(buffer.toString());
		return buffer.toString();
	}

	/**
	 * Loads every position of one invoice for the configured tenant, company, department and POS
	 * code. Each row also gets employee texts from addEmployeeDescriptionToPositions, which runs
	 * two more queries per position. Positions are stored by position id in the invoice's
	 * LinkedHashMap, so iteration follows query order. A repeated id replaces the earlier value
	 * but keeps its first slot.
	 */
	private void addPositionsToNote(IResponder response, Connection c,
			SalesInvoiceRow invoice) throws SQLException {
		String sql = "\r\n"
				+ "select sales_inv_position_id,amount,item_nm,position_gross_price,sales_dln_id,item_cd\r\n"
				+ "from sales_inv_positions\r\n"
				+ "where tenant_no = ?\r\n"
				+ "and company_no = ?\r\n"
				+ "and department_no = ? \r\n"
				+ "and pos_cd = ?\r\n" + "and sales_inv_id = ?";
		PreparedStatement ps = c.prepareStatement(sql);
		ps.setInt(1, response.getIntProperty("tenant-no", 0));
		ps.setInt(2, response.getIntProperty("company-no", 0));
		ps.setInt(3, response.getIntProperty("department-no", 0));
		ps.setString(4, response.getProperty("pos-cd"));
		ps.setInt(5, invoice.getSalesInvId());
		ResultSet r = ps.executeQuery();
		while (r.next()) {
			SalesInvoiceRowPosition pos = new SalesInvoiceRowPosition();
			pos.setSalesInvPositionId(r.getInt(1));
			pos.setAmount(r.getInt(2));
			pos.setPositionDescription(Utils.quoteXML(r.getString(3)));
			pos.setValue(r.getDouble(4));
			pos.setSalesDlnId(r.getInt(5));

			addEmployeeDescriptionToPositions(response, c, pos,
					invoice.salesInvId);
			invoice.getSalesInvPositions().put(pos.getSalesInvPositionId(), pos);
		}
		r.close();
		ps.close();
	}

	/**
	 * Runs two lookups for one position. The first reads employee_nm from the position row. The
	 * second collects operating employee names from the delivery work records for the position's
	 * delivery id.
	 */
	private void addEmployeeDescriptionToPositions(IResponder response,
			Connection c, SalesInvoiceRowPosition pos, Integer salesInvId)
			throws SQLException {
		String employeesql = "\r\n"
				+ "select employee_nm\r\n"
				+ "from sales_inv_positions\r\n"
				+ "where tenant_no = ?\r\n"
				+ "and company_no = ?\r\n"
				+ "and department_no = ? \r\n"
				+ "and pos_cd = ?\r\n"
				+ "and sales_inv_id = ?\r\n"
				+ "and sales_inv_position_id = ?";
		PreparedStatement ps = c.prepareStatement(employeesql);
		ps.setInt(1, response.getIntProperty("tenant-no", 0));
		ps.setInt(2, response.getIntProperty("company-no", 0));
		ps.setInt(3, response.getIntProperty("department-no", 0));
		ps.setString(4, response.getProperty("pos-cd"));
		ps.setInt(5, salesInvId);
		ps.setInt(6, pos.getSalesInvPositionId());
		ResultSet r = ps.executeQuery();
		while (r.next()) {
			// Null or empty names are skipped, so they never overwrite a name already found. If
			// several rows match, the last non-empty one wins.
			if (r.getString(1) != null && !r.getString(1).isEmpty()) {
				pos.employeeString = r.getString(1);
			}
		}
		r.close();
		ps.close();

		String operatingEmployees = " select wr.operating_employee_nm  \r\n"
				+ "				from sales_dln_pos_work_records wr \r\n"
				+ "				where wr.tenant_no = ?  \r\n"
				+ "				and wr.pos_cd = ?  \r\n"
				+ "				and wr.company_no = ? \r\n"
				+ "				and wr.sales_dln_id = ? \r\n"
				+ "				and wr.sales_dln_position_id = ?";

		ps = c.prepareStatement(operatingEmployees);
		ps.setInt(1, response.getIntProperty("tenant-no", 0));
		ps.setString(2, response.getProperty("pos-cd"));
		ps.setInt(3, response.getIntProperty("company-no", 0));
		ps.setInt(4, pos.getSalesDlnId());
		ps.setInt(5, pos.salesInvPositionId);
		r = ps.executeQuery();
		while (r.next()) {

			// Names are joined in result order. Rows "X" then "Y" give "X, Y".
			if (pos.operatingEmployeeString == null) {
				pos.operatingEmployeeString = r.getString(1);
			} else {
				pos.operatingEmployeeString += ", "
						+ r.getString(1);
			}
		}

		r.close();
		ps.close();
	}

	/**
	 * Finds stockable positions that have a non-empty item code, taken from this customer's
	 * non-canceled type-1 invoices, newest invoice first. The query fetches at most five rows but
	 * only three are kept. For each kept product, the distinct operating employees from the work
	 * records of its delivery and item code are joined with ", ".
	 */
	private String getLatestProducts(IResponder response, Connection c,
			Integer customerNo) throws SQLException {
		ProductRow[] rows = new ProductRow[3];
		String sql = "			select p.item_cd,\r\n"
				+ "			p.item_nm,\r\n"
				+ "			p.amount,\r\n"
				+ "			p.employee_nm,\r\n"
				+ "			p.position_gross_price,\r\n"
				+ "			si.sales_inv_ts,\r\n"
				+ "			p.sales_dln_id\r\n"
				+ "			from sales_inv_positions p\r\n"
				+ "			left join sales_invs si\r\n"
				+ "			on p.tenant_no = si.tenant_no AND p.pos_cd = si.pos_cd AND p.sales_inv_id = si.sales_inv_id \r\n"
				+ "			where p.sales_inv_id In (SELECT sales_inv_id FROM sales_invs WHERE tenant_no=? and pos_cd=? AND customer_no =?  AND sales_inv_type = 1 AND coalesce(canceled, 0)  = 0)\r\n"
				+ "			AND p.tenant_no = ? AND p.pos_cd = ? AND coalesce (p.item_cd, '') != '' \r\n"
				+ "			AND coalesce (p.stockable, 0 ) = 1\r\n"
				+ "			ORDER BY p.sales_inv_id DESC\r\n"
				+ "			FETCH FIRST 5 ROWS ONLY";

		PreparedStatement ps = c.prepareStatement(sql);
		ps.setInt(1, response.getIntProperty("tenant-no", 0));
		ps.setString(2, response.getProperty("pos-cd"));
		ps.setInt(3, customerNo);
		ps.setInt(4, response.getIntProperty("tenant-no", 0));
		ps.setString(5, response.getProperty("pos-cd"));
		ResultSet r = ps.executeQuery();
		// pos starts at -1 and is incremented before storing, so rows land in slots 0, 1 and 2.
		// Once pos is 2 the loop ends, leaving at most three products. Slots not filled stay null
		// and are skipped below.
		int pos = -1;
		while (r.next() && pos < 2) {
			ProductRow row = new ProductRow();
			row.item_cd = r.getString(1);
			row.item_nm = r.getString(2);
			row.amount = r.getInt(3);
			row.employee = r.getString(4);
			row.value = r.getDouble(5);
			row.time = r.getDate(6);
			row.salesDlnId = r.getInt(7);
			pos++;
			rows[pos] = row;
		}
		ps.close();
		r.close();
		for (int i = 0; i < rows.length; i++) {
			ProductRow pr = rows[i];
			if (pr != null) {
				String operatingEmployees = "\r\n"
						+ "select distinct wr.operating_employee_nm\r\n"
						+ "from sales_dlns sd\r\n"
						+ "join sales_dln_positions sdp on sd.pos_cd = sdp.pos_cd and sd.sales_dln_id = sdp.sales_dln_id\r\n"
						+ "join sales_dln_pos_work_records wr on sd.pos_cd = wr.pos_cd and sd.sales_dln_id = wr.sales_dln_id and sdp.sales_dln_position_id = wr.sales_dln_position_id\r\n"
						+ "where sd.tenant_no = ?\r\n"
						+ " and sd.pos_cd = ?\r\n"
						+ "and sd.company_no = ?\r\n"
						+ "and sd.department_no = ?\r\n"
						+ "and sd.businessunit_no = ?\r\n"
						+ "and sd.sales_dln_id = ?\r\n"
						+ "and sdp.item_cd = ?";
				// ps and r are reused for each product's employee query. The product query's
				// statement and result set were already closed above.
				ps = c.prepareStatement(operatingEmployees);
				ps.setInt(1, response.getIntProperty("tenant-no", 0));
				ps.setString(2, response.getProperty("pos-cd"));
				ps.setInt(3, response.getIntProperty("company-no", 0));
				ps.setInt(4, response.getIntProperty("department-no", 0));
				ps.setInt(5, response.getIntProperty("businessunit-no", 0));
				ps.setInt(6, pr.salesDlnId);
				ps.setString(7, pr.item_cd);
				r = ps.executeQuery();

				while (r.next()) {
					if (pr.operatingEmployee == null) {
						pr.operatingEmployee = r.getString(1);
					} else {
						pr.operatingEmployee += ", "
								+ r.getString(1);
					}
				}
				r.close();
				ps.close();
			}
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append("<products>");
		for (int i = 0; i < rows.length; i++) {
			ProductRow pr = rows[i];
			if (pr != null) {
				buffer.append(pr.toXml());
			}
		}
		buffer.append("</products>");
		// ProductRow.toXml quotes nothing, so every ampersand in the finished fragment is escaped
		// here. For example "A&B" becomes "A&amp;B".
		return buffer.toString().replace("&", "&amp;");
	}

	/**
	 * Holds one invoice and its positions, keyed by position id in insertion order, as filled by
	 * addPositionsToNote. salesInvTs must be set before toXml, which renders the positions in map
	 * order.
	 */
	private class SalesInvoiceRow {
		Date salesInvTs;
		Integer salesInvId;
		LinkedHashMap<Integer, SalesInvoiceRowPosition> salesInvPositions;

		public SalesInvoiceRow() {
			this.salesInvPositions = new LinkedHashMap<Integer, SalesInvoiceRowPosition>();
		}

		public void setSalesInvTs(Date salesInvTs) {
			this.salesInvTs = salesInvTs;
		}

		public Integer getSalesInvId() {
			return this.salesInvId;
		}

		public void setSalesInvId(Integer salesInvId) {
			this.salesInvId = salesInvId;
		}

		public LinkedHashMap<Integer, SalesInvoiceRowPosition> getSalesInvPositions() {
			return this.salesInvPositions;
		}

		public String toXml() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("<salesInvoice>");
			buffer.append("<salesInvoiceTs>");
			buffer.append(salesInvTs.toString());
			buffer.append("</salesInvoiceTs>");
			buffer.append("<positions>");
			for (Integer key : salesInvPositions.keySet()) {
				buffer.append(salesInvPositions.get(key).toXml());
			}
			buffer.append("</positions>");
			buffer.append("</salesInvoice>");
			return buffer.toString();
		}
	}

	/**
	 * Holds one product row from getLatestProducts plus the operating employees joined in
	 * afterwards. toXml writes the item name twice, as item_nm and as name.
	 */
	private class ProductRow {
		Date time;
		String item_cd;
		String item_nm;
		Integer amount;
		String employee;
		String operatingEmployee;
		Double value;
		Integer salesDlnId;

		public ProductRow() {
		}

		public String toXml() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("<product>");
			buffer.append("<date>");
			// time holds the java.sql.Date from getDate, so toString gives a yyyy-mm-dd date and
			// throws if the field is null.
			buffer.append(time.toString());
			buffer.append("</date>");
			buffer.append("<item_nm>");
			buffer.append(item_nm);
			buffer.append("</item_nm>");
			buffer.append("<item_cd>");
			buffer.append(item_cd);
			buffer.append("</item_cd>");
			buffer.append("<amount>");
			buffer.append(amount);
			buffer.append("</amount>");
			buffer.append("<name>");
			buffer.append(item_nm);
			buffer.append("</name>");
			buffer.append("<value>");
			buffer.append(value);
			buffer.append("</value>");
			buffer.append("<employees>");
			// Builds the employee text in the employee field itself. "X" and "Y" give "X/Y"; only
			// one present gives that one; neither gives an empty element.
			if (operatingEmployee != null && employee != null) {
				this.employee += "/";
			}
			this.employee = this.employee == null ? "" : this.employee;
			this.employee += (operatingEmployee == null ? "" : operatingEmployee);
			buffer.append(this.employee);
			buffer.append("</employees>");
			buffer.append("</product>");
			return buffer.toString();
		}
	}

	/**
	 * Holds one invoice position with its employee texts, as filled by addPositionsToNote and
	 * addEmployeeDescriptionToPositions.
	 */
	private class SalesInvoiceRowPosition {

		Integer amount;
		Integer salesInvPositionId;
		Integer salesDlnId;
		String positionDescription;
		Double value;
		String employeeString;
		String operatingEmployeeString;

		public SalesInvoiceRowPosition() {
		}

		public Integer getSalesInvPositionId() {
			return salesInvPositionId;
		}

		public void setSalesInvPositionId(Integer salesInvPositionId) {
			this.salesInvPositionId = salesInvPositionId;
		}

		public void setAmount(Integer amount) {
			this.amount = amount;
		}

		public void setPositionDescription(String positionDescription) {
			this.positionDescription = positionDescription;
		}

		public void setValue(Double value) {
			this.value = value;
		}

		public Integer getSalesDlnId() {
			return salesDlnId;
		}

		public void setSalesDlnId(Integer salesDlnId) {
			this.salesDlnId = salesDlnId;
		}

		public String toXml() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("<position>");
			buffer.append("<amount>");
			buffer.append(amount);
			buffer.append("</amount>");
			buffer.append("<name>");
			buffer.append(Utils.quoteXML(positionDescription));
			buffer.append("</name>");
			buffer.append("<value>");
			buffer.append(value);
			buffer.append("</value>");
			buffer.append("<employees>");
			// Uses the same combination as ProductRow, storing the result back into
			// employeeString. "X" and "Y" give "X/Y", and a missing side contributes nothing.
			if (operatingEmployeeString != null && employeeString != null) {
				this.employeeString += "/";
			}
			this.employeeString = this.employeeString == null ? ""
					: this.employeeString;
			this.employeeString += (operatingEmployeeString == null ? "" : operatingEmployeeString);
			buffer.append(this.employeeString);
			buffer.append("</employees>");
			buffer.append("</position>");
			return buffer.toString();
		}
	}

}
