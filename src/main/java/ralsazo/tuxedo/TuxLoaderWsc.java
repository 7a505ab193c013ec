/*
 * Its static initializer loads the tti_tuxedo_wsc native library when the class is initialized.
 */
package ralsazo.tuxedo;

public class TuxLoaderWsc {

    static {
        System.loadLibrary("tti_tuxedo_wsc");
    }
}
