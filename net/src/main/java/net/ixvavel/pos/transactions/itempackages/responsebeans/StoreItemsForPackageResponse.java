/*
 * Empty JSResult returned once the delete and all inserts of StoreItemsForPackage went through.
 */
package net.ixvavel.pos.transactions.itempackages.responsebeans;

import net.ixvavel.common.beans.JSResult;

public class StoreItemsForPackageResponse extends JSResult {
}
