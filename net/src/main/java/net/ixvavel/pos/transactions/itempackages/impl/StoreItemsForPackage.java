/*
 * Rewrites one package's component list on the caller's connection: a delete of all its rows in
 * the PosContext's tenant and company, then one insert per request item. Whether the two steps
 * commit together depends on the connection's auto-commit, which the caller sets.
 */
package net.ixvavel.pos.transactions.itempackages.impl;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.taldatec.util.Utils;
import net.ixvavel.pos.transactions.itempackages.beans.JSPackageItem;
import net.ixvavel.pos.transactions.itempackages.requestbeans.StoreItemsForPackageRequest;
import net.ixvavel.pos.transactions.itempackages.responsebeans.StoreItemsForPackageResponse;

/**
 * Replaces the items of a package item by those of the request, for the tenant and company of
 * the PosContext (on the planet too).
 */
public class StoreItemsForPackage {

	public StoreItemsForPackageResponse readData(Cache cache, Connection c, PosContext pc, StoreItemsForPackageRequest request, Boolean isPlanet) throws TransactException {
		try (PreparedStatement del = c.prepareStatement("delete from item_package_items where tenant_no = ? and company_no = ? and package_item_cd = ?");
				PreparedStatement ins = c.prepareStatement("insert into item_package_items (tenant_no, company_no, package_item_cd, item_cd, amount, position_order) values (?, ?, ?, ?, ?, ?)")) {
			del.setInt(1, pc.getTenantNo());
			del.setInt(2, pc.getCompanyNo());
			del.setString(3, request.getPackageItemCd());
			del.executeUpdate();
			// A null or empty list still runs the delete, leaving the package without components.
			if (request.getItems() != null) {
				int i = 0;
				for (JSPackageItem item : request.getItems()) {
					ins.setInt(1, pc.getTenantNo());
					ins.setInt(2, pc.getCompanyNo());
					ins.setString(3, request.getPackageItemCd());
					ins.setString(4, item.getItemCd());
					// The typed setObject writes a null amount as NULL, where setInt would fail on
					// unboxing.
					ins.setObject(5, item.getAmount(), Types.INTEGER);
					// Without a position order the items keep the order of the list.
					ins.setInt(6, Utils.coalesce(item.getPositionOrder(), ++i));
					ins.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new TransactException(e);
		}
		return new StoreItemsForPackageResponse();
	}
}
