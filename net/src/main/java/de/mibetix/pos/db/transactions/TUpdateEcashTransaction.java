/*
 * Upserts one card payment result keyed by its transaction id. executeSql tries an update, inserts
 * when no row matched, then reads the stored sales invoice id back, keeps it for getSalesInvId and
 * returns it. Both write statements take their ten parameters from bind.
 */
package de.mibetix.pos.db.transactions;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import de.mibetix.pay.beans.PayTransaction;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/**
 * Stores a card payment result of the pay service in ecash_transactions (by transaction id) and
 * names the sales invoice it pays: the one the row already names, else the one of the result.
 */
public class TUpdateEcashTransaction extends Transaction {

	private static final long serialVersionUID = 1L;

	private PayTransaction payTransaction;
	private Integer salesInvId;
	private Integer dSalesInvId;

	@Override
	public Serializable executeSql(Connection c) throws TransactException {
		PayTransaction p = this.payTransaction;
		// Without a pay transaction or its id no row can be keyed, so the call fails with code 14
		// before any statement runs.
		if (p == null || p.getTransactionId() == null) {
			throw new TransactException(14, "Keine Transaktion");
		}
		// The update keeps a sales invoice id already on the row and only fills an empty one. The
		// cast gives the bound parameter a type inside coalesce.
		try (PreparedStatement u = c.prepareStatement("update ecash_transactions set tenant_no=?, pos_cd=?,"
			+ " terminal_cd=?, transaction_type=?, transaction_state=?, amount=?, note_no=?, transaction_ts=?,"
			+ " sales_inv_id=coalesce(sales_inv_id, cast(? as integer)) where transaction_id=?");
			PreparedStatement i = c.prepareStatement("insert into ecash_transactions (tenant_no, pos_cd,"
				+ " terminal_cd, transaction_type, transaction_state, amount, note_no, transaction_ts, sales_inv_id,"
				+ " transaction_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			PreparedStatement s = c.prepareStatement("select sales_inv_id from ecash_transactions where transaction_id=?")) {
			if (this.bind(u).executeUpdate() == 0) {
				this.bind(i).executeUpdate();
			}
			// Re-reading makes the returned id the stored one. A row naming invoice 17, updated
			// with a result naming 25, still returns 17. A new row returns 25, or null when the
			// result names none.
			s.setString(1, p.getTransactionId());
			try (ResultSet r = s.executeQuery()) {
				if (r.next()) {
					this.salesInvId = (Integer) r.getObject(1);
				}
			}
		} catch (SQLException ex) {
			throw new TransactException(ex);
		}
		return this.salesInvId;
	}

	/**
	 * Binds the result's fields to parameters 1 to 10. The update and the insert list their
	 * columns in this same order with transaction_id last, so one binding serves both.
	 */
	private PreparedStatement bind(PreparedStatement ps) throws SQLException {
		PayTransaction p = this.payTransaction;
		ps.setObject(1, p.getTenantNo(), Types.INTEGER);
		ps.setString(2, p.getPosCd());
		ps.setString(3, p.getTerminalCd());
		ps.setObject(4, p.getTransactionType(), Types.INTEGER);
		ps.setString(5, p.getTransactionState());
		ps.setObject(6, p.getAmount(), Types.INTEGER);
		ps.setString(7, p.getNoteNo());
		ps.setObject(8, p.getTransactionTs() == null ? null : new java.sql.Timestamp(p.getTransactionTs().getTime()),
			Types.TIMESTAMP);
		ps.setObject(9, p.getSalesInvId(), Types.INTEGER);
		ps.setString(10, p.getTransactionId());
		return ps;
	}

	public PayTransaction getPayTransaction() {
		return this.payTransaction;
	}

	public void setPayTransaction(PayTransaction payTransaction) {
		this.payTransaction = payTransaction;
	}

	public Integer getSalesInvId() {
		return this.salesInvId;
	}

	// no second (delivery) invoice in this schema: stays null
	public Integer getDSalesInvId() {
		return this.dSalesInvId;
	}
}
