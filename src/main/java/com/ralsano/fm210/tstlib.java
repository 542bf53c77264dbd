/*
 * Declares Java entry points whose bodies are all native code in the ralsano_jni library, which
 * the static initializer loads when the class is first initialized. The Java side does no work of
 * its own: arguments, including byte arrays and file-name strings, go straight to the native code
 * with no Java-side null or length checks.
 */
package com.ralsano.fm210;

public class tstlib {
  static {
        // Runs once, before any native method here can be called; if the library is not on
        // java.library.path, UnsatisfiedLinkError propagates to the first use of the class, and
        // later uses get NoClassDefFoundError.
        System.loadLibrary("ralsano_jni");
    }
  
  /**
   * Each native method is linked to a library symbol when first called; if no matching symbol
   * exists, that call throws UnsatisfiedLinkError.
   */
  public native int FP_Capture();
  public native String FP_GetCompAlgo();
  public native String FP_GetEncodeType();
  public native String FP_GetCertification();
  public native String FP_GetCompRatio();
  public native float FP_GetImageV();
  public native float FP_GetImageH();
  public native int FP_GetGrayLevel();
  public native int FP_CheckBlank();
  public native void FP_SaveImageBMP(String szFile);
  public native void FP_GetImageBuffer(byte[] IamgeBuffer);
  public native void FP_SaveISOminutia(byte[] OutISOminutia, String FileName);
  public native int FP_LoadISOminutia(byte[] OutISOminutia, String FileName);
  public native int FP_ConnectCaptureDriver(int driverID);
  public native int FP_ConnectCaptureDriver2(int driverID);
  public native int FP_ConnectCaptureDriverEx(int driverID, byte[] var);
  public native int FP_ISOminutiaEnroll(byte[] IamgeBuffer, byte[] ISO_FP);
  public native int FP_ISOminutiaMatchEx(byte[] ISO_FP1, byte[] ISO_FP2);
  public native int FP_ISOminutiaMatch180Ex(byte[] ISO_FP1, byte[] ISO_FP2);
  public native int FP_ISOminutiaMatch360Ex(byte[] ISO_FP1, byte[] ISO_FP2);
  public native int Score();
  public native int FP_Init(int dl, byte[] b1, byte[] b2);
  public native int FP_GetSerialNumber(byte[] b1);
  public native int FP_SetSerialNumber(byte[] b1);
  public native int FP_UpdatePAK(int dl, byte[] b1, byte[] b2);
  public native int FP_GetPreAllocatedKey(byte[] b1);
  public native int FP_PreAllocatedKey(byte[] b1);
  public native void FP_SaveImageWSQ(String s , int rate);     
  public native int FP_GetImageWidth();
  public native int FP_GetImageHeight();
  public native void InitialSDK();
  public native int FP_GetFWVer(byte[] b1);
  public native int FP_GetResolution();
  public native int FP_GetNFIQ();
  
  
  public native int FP_LedOff();
  public native int FP_GetTemplate(byte[] template);
  public native int FP_CaptureFinger(int timeout);
  public native int FP_SetLowSpeed();
  private native int FP_CreateEnrollHandle();
  public native void FP_DestroyEnrollHandle();
  public native void SetFPLibraryPath(String libName);
  public native void FP_DisconnectCaptureDriver();
}
