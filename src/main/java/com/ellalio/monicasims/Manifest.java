/*
 * Declares the C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.ellalio.monicasims;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ellalio.monicasims.permission.C2D_MESSAGE";
    }
}
