/*
 * Its static initializer loads the tti_tuxedo native library when the class is initialized.
 */
package ralsazo.tuxedo;

public class TuxLoader {

    static {
        System.loadLibrary("tti_tuxedo");
    }
}
