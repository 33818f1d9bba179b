/*
 * Lists the components of one package item into a response that starts empty, sorted by tenant,
 * company and position order, so on the planet rows from several companies come back grouped by
 * company. A null isPlanet counts as false. SQL errors reach the caller as TransactException.
 */
package net.ixvavel.pos.transactions.itempackages.impl;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.ixvavel.pos.transactions.itempackages.beans.JSPackageItem;
import net.ixvavel.pos.transactions.itempackages.requestbeans.LoadItemsForPackageRequest;
import net.ixvavel.pos.transactions.itempackages.responsebeans.LoadItemsForPackageResponse;

/**
 * Reads the items a package item is made of, in position order.
 */
public class LoadItemsForPackage {

	public LoadItemsForPackageResponse readData(Cache cache, Connection c, PosContext pc, LoadItemsForPackageRequest request, Boolean isPlanet) throws TransactException {
		LoadItemsForPackageResponse response = new LoadItemsForPackageResponse();
		// The planet reads the rows of every company, a satellite only those of its tenant and company.
		boolean all = Boolean.TRUE.equals(isPlanet);
		// Parameters 2 and 3 exist only when the tenant and company text is appended, so binding
		// them is guarded by the same flag.
		try (PreparedStatement ps = c.prepareStatement("select item_cd, amount, position_order from item_package_items where package_item_cd = ?"
				+ (all ? "" : " and tenant_no = ? and company_no = ?") + " order by tenant_no, company_no, position_order")) {
			ps.setString(1, request.getPackageItemCd());
			if (!all) {
				ps.setInt(2, pc.getTenantNo());
				ps.setInt(3, pc.getCompanyNo());
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// getObject keeps a NULL amount as null, whereas getInt maps a NULL position
					// order to 0.
					response.getItems().add(new JSPackageItem(rs.getString(1), (Integer) rs.getObject(2), rs.getInt(3)));
				}
			}
		} catch (SQLException e) {
			throw new TransactException(e);
		}
		return response;
	}
}
