/*
 * Holds the outcome of one capture as plain fields filled through setters: a success flag, error
 * text, an NFIQ value, a scanned bitmap and two byte arrays.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

public class fm220_Capture_Result {
    private boolean Result;
    private String SerialNo = "";
    /**
     * Both strings start empty, so getError returns "" rather than null until setError runs, while
     * the image and arrays start null and NFIQ starts at 0.
     */
    private String Error = "";
    private int NFIQ;
    private Bitmap ScanImage;
    private byte[] ISO_Template;
    private byte[] FPArray;

    public boolean getResult() { return Result; }

    public void setResult(boolean result) { Result = result; }

    public void setSerialNo(String serialNo) { SerialNo = serialNo; }

    public String getError() { return Error; }

    public void setError(String error) { Error = error; }

    public int getNFIQ() { return NFIQ; }

    public void setNFIQ(int nfiq) { NFIQ = nfiq; }

    public Bitmap getScanImage() { return ScanImage; }

    public void setScanImage(Bitmap scanImage) { ScanImage = scanImage; }

    public byte[] getISO_Template() { return ISO_Template; }

    public void setISO_Template(byte[] iso_Template) { ISO_Template = iso_Template; }

    public void setFPArray(byte[] fpArray) { FPArray = fpArray; }
}
