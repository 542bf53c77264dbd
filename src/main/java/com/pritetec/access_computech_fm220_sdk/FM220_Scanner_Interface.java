/*
 * Declares the callbacks a listener gets: scan progress with an optional image and status text, a
 * finished capture, and a match result.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

public interface FM220_Scanner_Interface {

    void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage);

    void ScanCompleteFM220(fm220_Capture_Result result);

    void ScanMatchFM220(fm220_Capture_Result _result);
}
