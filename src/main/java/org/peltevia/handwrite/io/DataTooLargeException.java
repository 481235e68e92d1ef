/*
 * Checked exception HandwriteLoadTask throws for record lengths over 50000000.
 */
package org.peltevia.handwrite.io;

public final class DataTooLargeException extends Exception {

}
