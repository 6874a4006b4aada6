/*
 * Holds this package's own cloud-messaging permission name as a string constant, nested under
 * permission.
 */
package au.com.zalnevio.packwriters;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="au.com.zalnevio.packwriters.permission.C2D_MESSAGE";
    }
}
