/*
 * Defines a shared integer request code, CHECK_PERMISSION.
 */
package afw.external.unityandroid.utils;

public class AFW_RequestCode {

    public final static int CHECK_PERMISSION = 10000001;
}
