/*
 * Rewrites one package's price rows on the caller's connection: a delete of all its rows in the
 * PosContext's tenant and company, then one insert per request price, with tenant, company and
 * package code taken from the context and request, not from the price beans. Whether the steps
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
import net.ixvavel.pos.transactions.itempackages.beans.JSSalesPackageItemPriceListInstance;
import net.ixvavel.pos.transactions.itempackages.requestbeans.StoreSalesPackageItemPricesRequest;
import net.ixvavel.pos.transactions.itempackages.responsebeans.StoreSalesPackageItemPricesResponse;

/**
 * Replaces the prices of the items of a package item by those of the request, for the tenant and
 * company of the PosContext (on the planet too).
 */
public class StoreSalesPackageItemPrices {

	public StoreSalesPackageItemPricesResponse readData(Cache cache, Connection c, PosContext pc, StoreSalesPackageItemPricesRequest request, Boolean isPlanet) throws TransactException {
		try (PreparedStatement del = c.prepareStatement("delete from item_package_prices where tenant_no = ? and company_no = ? and package_item_cd = ?");
				PreparedStatement ins = c.prepareStatement("insert into item_package_prices (tenant_no, company_no, package_item_cd, price_list_instance_no, item_cd, price) values (?, ?, ?, ?, ?, ?)")) {
			del.setInt(1, pc.getTenantNo());
			del.setInt(2, pc.getCompanyNo());
			del.setString(3, request.getPackageItemCd());
			del.executeUpdate();
			// A null or empty list still runs the delete, leaving the package with no prices.
			if (request.getPrices() != null) {
				for (JSSalesPackageItemPriceListInstance p : request.getPrices()) {
					ins.setInt(1, pc.getTenantNo());
					ins.setInt(2, pc.getCompanyNo());
					ins.setString(3, request.getPackageItemCd());
					// The typed setObject stores a null instance number or price as NULL instead
					// of failing on unboxing.
					ins.setObject(4, p.getPriceListInstanceNo(), Types.INTEGER);
					ins.setString(5, p.getItemCd());
					ins.setObject(6, p.getPrice(), Types.DOUBLE);
					ins.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new TransactException(e);
		}
		// The empty response means success; SQL failures leave as TransactException instead.
		return new StoreSalesPackageItemPricesResponse();
	}
}
