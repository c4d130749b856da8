/*
 * Holds the custom C2D_MESSAGE permission name as a constant for code to reference.
 */
package vn.talrolor.vpnpro;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "free.vpnpro.unlimited.unblock.proxy.permission.C2D_MESSAGE";
    }
}
