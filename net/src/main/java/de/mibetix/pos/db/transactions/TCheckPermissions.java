/*
 * executeSql builds the PageConfig for pageName, reusing the one from setPageConfig when given. It
 * sets readable and writable only when a session with a user id is set and a matching permissions
 * row exists. Otherwise the flags keep whatever value the PageConfig already had. The setters have
 * to run before executeSql.
 */
package de.mibetix.pos.db.transactions;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.ixvavel.common.beans.PageConfig;
import net.rl.obj.json.transaction.Session;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/**
 * The session's rights on a page (table permissions, by login name and page), as the PageConfig.
 */
public class TCheckPermissions extends Transaction {

	private static final long serialVersionUID = 1L;

	// transient: the object stream sends every transaction to its clients
	private transient Session jsSession;
	/**
	 * After serialization both this field and jsSession are null, so executeSql on a received copy
	 * skips the query.
	 */
	private transient PageConfig pageConfig;
	private String pageName;
	private Integer tenantNo;
	private Integer companyNo;
	private String posCd;

	@Override
	public Serializable executeSql(Connection c) throws TransactException {
		// When a PageConfig was passed in, the result is that same instance, now filled in.
		PageConfig r = this.pageConfig != null ? this.pageConfig : new PageConfig();
		r.setPageName(this.pageName);
		// Without a session or a user id, no query runs and r comes back with only pageName set.
		if (this.jsSession != null && this.jsSession.getUserId() != null) {
			try (PreparedStatement ps = c.prepareStatement("select readable, writable from permissions"
				+ " where tenant_no=? and company_no=? and login_nm=? and page_nm=?")) {
				ps.setObject(1, this.tenantNo, java.sql.Types.INTEGER);
				ps.setObject(2, this.companyNo, java.sql.Types.INTEGER);
				ps.setString(3, this.jsSession.getUserId());
				ps.setString(4, this.pageName);
				try (ResultSet rs = ps.executeQuery()) {
					// If no row is found, both flags stay untouched. Any non-zero value, such as 1
					// or 2, grants the right, and 0 denies it.
					if (rs.next()) {
						r.setReadable(rs.getInt(1) != 0);
						r.setWritable(rs.getInt(2) != 0);
					}
				}
			} catch (SQLException ex) {
				throw new TransactException(ex);
			}
		}
		return r;
	}

	public void setJsSession(Session jsSession) {
		this.jsSession = jsSession;
	}

	public void setPageConfig(PageConfig pageConfig) {
		this.pageConfig = pageConfig;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public void setTenantNo(Integer tenantNo) {
		this.tenantNo = tenantNo;
	}

	public void setCompanyNo(Integer companyNo) {
		this.companyNo = companyNo;
	}

	public void setPosCd(String posCd) {
		this.posCd = posCd;
	}
}
