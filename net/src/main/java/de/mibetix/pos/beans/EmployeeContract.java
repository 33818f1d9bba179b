package de.mibetix.pos.beans;

import java.io.Serializable;

/**
 * An employee's contract row; its inserts, updates and deletes change the revenue view.
 */
public class EmployeeContract implements Serializable {

	private static final long serialVersionUID = 1L;
}
