/*
 * setKey must be called before executeSql; setRow optionally supplies the SalesInv to fill. The
 * method reads the invoice head and then all positions in id order. It collects parents and
 * children in one pass and links children only afterwards, so each child finds its parent whatever
 * the row order.
 */
package de.mibetix.pos.db.transactions;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import de.mibetix.pos.beans.SalesInv;
import net.mibetix.pos.beans.JSNote;
import net.mibetix.pos.beans.JSNotePosition;
import net.mibetix.pos.beans.VRSalesInv;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/**
 * Reads a sales invoice by its key (tenant, POS, invoice id) with its positions; the positions of
 * a package come under their package position. Answers the VRSalesInv, or null when it is absent.
 */
public class ReadVRSalesInv extends Transaction {

	private static final long serialVersionUID = 1L;

	private SalesInv key;
	private SalesInv row;

	@Override
	public Serializable executeSql(Connection c) throws TransactException {
		// Uses the caller's row if one is set, otherwise a new one; either way its key fields are
		// overwritten from key.
		SalesInv si = this.row != null ? this.row : new SalesInv();
		si.setTenantNo(this.key.getTenantNo());
		si.setPosCd(this.key.getPosCd());
		si.setCompanyNo(this.key.getCompanyNo());
		si.setSalesInvId(this.key.getSalesInvId());
		JSNote note = new JSNote();
		try (PreparedStatement ps = c.prepareStatement("select sales_inv_ts from sales_invs where tenant_no=? and pos_cd=? and sales_inv_id=?");
				PreparedStatement pp = c.prepareStatement("select sales_inv_position_id, parent_position_id, is_package, amount, item_cd,"
						+ " item_nm, position_gross_price, employee_nm from sales_inv_positions"
						+ " where tenant_no=? and pos_cd=? and sales_inv_id=? order by sales_inv_position_id")) {
			// Both queries take the same three key values, bound here once for each; a null key
			// part is bound as SQL NULL.
			for (PreparedStatement p : new PreparedStatement[] { ps, pp }) {
				p.setObject(1, si.getTenantNo(), java.sql.Types.INTEGER);
				p.setString(2, si.getPosCd());
				p.setObject(3, si.getSalesInvId(), java.sql.Types.INTEGER);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					// If there is no invoice head, it returns null without reading any positions.
					return null;
				}
				si.setSalesInvTs(rs.getTimestamp(1));
				note.setSalesInvTs(si.getSalesInvTs());
			}
			HashMap<Integer, JSNotePosition> byId = new HashMap<Integer, JSNotePosition>();
			ArrayList<Object[]> contents = new ArrayList<Object[]>();
			try (ResultSet rs = pp.executeQuery()) {
				while (rs.next()) {
					// A NULL price stays null. A price of 1234.5 is formatted with a German
					// decimal comma as 1234,50.
					Double price = (Double) rs.getObject(7);
					// An is_package value of 1 means true and any other value false; amount stays
					// null when the column is NULL.
					JSNotePosition p = new JSNotePosition(rs.getInt(3) == 1, (Integer) rs.getObject(4), rs.getString(5), rs.getString(6),
							price == null ? null : String.format(Locale.GERMANY, "%.2f", price), rs.getString(8));
					// Every position is indexed by its id so that children can be attached after
					// all rows are read.
					byId.put(rs.getInt(1), p);
					// A position with no parent id goes straight to the top level; the others wait
					// in contents together with their parent id.
					if (rs.getObject(2) == null) {
						note.getPositions().add(p);
					} else {
						contents.add(new Object[] { rs.getObject(2), p });
					}
				}
			}
			for (Object[] o : contents) {
				// A child whose parent id matches no position read here is shown at the top level
				// rather than dropped. Children keep their id order under each parent.
				JSNotePosition parent = byId.get(o[0]);
				if (parent != null) {
					parent.addPackagePosition((JSNotePosition) o[1]);
				} else {
					note.getPositions().add((JSNotePosition) o[1]);
				}
			}
		} catch (SQLException ex) {
			throw new TransactException(ex);
		}
		return new VRSalesInv(si, note);
	}

	public void setKey(SalesInv key) {
		this.key = key;
	}

	public void setRow(SalesInv row) {
		this.row = row;
	}
}
