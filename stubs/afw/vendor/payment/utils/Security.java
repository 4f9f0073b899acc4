// Stand-in for the in-app billing helper's Security: it only keeps the flag that tells whether a
// failed signature check is ignored.
package afw.vendor.payment.utils;

public class Security {
    private static boolean ignoreVerifyError = false;

    public static void setIgnoreVerifyError(boolean ignore) {
        ignoreVerifyError = ignore;
    }
}
