package net.ixvavel.pos.transactions.customertreatments.read.requestbeans;

/**
 * Lists all treatment groups of the tenant and company; no parameters.
 */
public class ReadTreatmentGroupsRequest {
}
