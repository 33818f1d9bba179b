/*
 * Lists every stored price of one package item's components into a response that starts empty,
 * sorted by tenant, company, price list instance and item code. A null isPlanet counts as false,
 * so only an explicit TRUE reads all companies. SQL errors reach the caller as TransactException.
 */
package net.ixvavel.pos.transactions.itempackages.impl;

import de.mibetix.pos.db.beans.PosContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.ixvavel.pos.transactions.itempackages.beans.JSSalesPackageItemPriceListInstance;
import net.ixvavel.pos.transactions.itempackages.requestbeans.LoadJSSalesPackageItemPriceListIntancesRequest;
import net.ixvavel.pos.transactions.itempackages.responsebeans.LoadJSSalesPackageItemPriceListIntancesResponse;

/**
 * Reads the prices of the items of a package item per price list instance.
 */
public class LoadJSSalesPackageItemPriceListIntances {

	public LoadJSSalesPackageItemPriceListIntancesResponse readData(Cache cache, Connection c, PosContext pc, LoadJSSalesPackageItemPriceListIntancesRequest request, Boolean isPlanet) throws TransactException {
		LoadJSSalesPackageItemPriceListIntancesResponse response = new LoadJSSalesPackageItemPriceListIntancesResponse();
		// The planet reads the rows of every company, a satellite only those of its tenant and company.
		boolean all = Boolean.TRUE.equals(isPlanet);
		// The left join keeps price rows whose instance has no row in price_list_instances, and
		// their name comes back null; joining on tenant and company too keeps the name of another
		// company's instance with the same number out.
		try (PreparedStatement ps = c.prepareStatement("select p.price_list_instance_no, l.price_list_instance_nm, p.item_cd, p.price"
				+ " from item_package_prices p left join price_list_instances l on l.tenant_no = p.tenant_no"
				+ " and l.company_no = p.company_no and l.price_list_instance_no = p.price_list_instance_no"
				+ " where p.package_item_cd = ?" + (all ? "" : " and p.tenant_no = ? and p.company_no = ?")
				+ " order by p.tenant_no, p.company_no, p.price_list_instance_no, p.item_cd")) {
			ps.setString(1, request.getPackageItemCd());
			if (!all) {
				ps.setInt(2, pc.getTenantNo());
				ps.setInt(3, pc.getCompanyNo());
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// getInt turns a NULL instance number into 0, while getObject keeps a NULL
					// price as null.
					response.getPrices().add(new JSSalesPackageItemPriceListInstance(rs.getInt(1), rs.getString(2), rs.getString(3), (Double) rs.getObject(4)));
				}
			}
		} catch (SQLException e) {
			throw new TransactException(e);
		}
		return response;
	}
}
