/*
 * getSettings looks up this POS's row in crs_settings by the tenant-no and pos-cd properties and
 * keeps its four columns in fields, which the getters return. Until getSettings has succeeded,
 * every getter returns null.
 */
package de.mibetix.pos.db.transactions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.rl.obj.json.transaction.IResponder;
import net.taldatec.transaction.TransactException;

/**
 * The CRS access of this POS (table crs_settings, by tenant and POS code).
 */
public class CRSSettings {

	private String url;
	private Integer saloonNo;
	private String userId;
	private String password;

	public void getSettings(IResponder response) throws TransactException {
		// Connection, statement and result set close in reverse order, even when an exception
		// leaves the block.
		try (Connection c = response.openConnection();
			PreparedStatement ps = c.prepareStatement("select url, saloon_no, user_id, password from crs_settings"
				+ " where tenant_no=? and pos_cd=?")) {
			ps.setInt(1, response.getIntProperty("tenant-no", 0));
			ps.setString(2, response.getProperty("pos-cd"));
			try (ResultSet r = ps.executeQuery()) {
				if (!r.next()) {
					// A missing row throws code 14 and leaves the fields as they were.
					throw new TransactException(14, "CRS nicht konfiguriert");
				}
				this.url = r.getString(1);
				// getObject keeps a NULL saloon_no as null, where getInt would give 0.
				this.saloonNo = (Integer) r.getObject(2);
				this.userId = r.getString(3);
				this.password = r.getString(4);
			}
		} catch (TransactException ex) {
			// Rethrown unchanged so the general catch below does not wrap it a second time.
			throw ex;
		} catch (Exception ex) {
			throw new TransactException(ex);
		}
	}

	public String getURL() {
		return this.url;
	}

	public Integer getSaloonNo() {
		return this.saloonNo;
	}

	public String getUser_id() {
		return this.userId;
	}

	public String getPassword() {
		return this.password;
	}
}
