/*
 * Holds the permission name the activity requires of GCM message broadcasts.
 */
package rentator.noblegesture;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to register
         */
        public static final String C2D_MESSAGE="rentator.noblegesture.permission.C2D_MESSAGE";
    }
}
