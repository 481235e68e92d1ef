/*
 * Enumerates the three pen kinds PENCIL, BRUSH and PENCIL_DASH.
 */
package org.peltevia.handwrite.pen;

public enum PenType {                          
    PENCIL, BRUSH, PENCIL_DASH
}
