/*
 * Checked exception type with no fields beyond its serialVersionUID.
 */
package org.peltevia.handwrite.file;

public class InvalidEntity extends Exception {


	private static final long serialVersionUID = 1L;
}
