/*
 * Holds the outcome of an initialisation: a success flag plus serial number and error text, both
 * starting empty so their getters return "" rather than null until set.
 */
package com.pritetec.access_computech_fm220_sdk;

public class fm220_Init_Result {
    private boolean Result;
    private String SerialNo = "";
    private String Error = "";

    public boolean getResult() { return Result; }

    public void setResult(boolean result) { Result = result; }

    public String getSerialNo() { return SerialNo; }

    public void setSerialNo(String serialNo) { SerialNo = serialNo; }

    public String getError() { return Error; }

    public void setError(String error) { Error = error; }
}
