/*
 * Defines the contract for the token operations: one SKF_ close call and ten SOF_ calls, each
 * returning an int and taking plain values, strings, byte arrays and int arrays. GM3000SOF
 * implements it by forwarding to a native library, and its getInstance methods return this type,
 * so callers depend only on these signatures.
 */
package com.talbevel.sof;

public abstract class GM3000SOFLib {

    /**
     * GM3000SOF's implementation of this method makes no native call and returns 0.
     */
    public abstract int SKF_CloseHandle(int hHandle);

	public abstract int SOF_LoadLibrary(String libName, int[] bReloaded);
	
	public abstract int SOF_EnumDevice(byte[] szName, int[] ulNameLen);
	
	public abstract int  SOF_GetDeviceInstance(String szDevName ,String  ApplicationName ,int hDev[]) ;
	
	public abstract int SOF_Login(int hDev , String  PassWd);
	
	public abstract int SOF_GetContainerList(int hDev ,byte[] contList);
	
	public abstract int SOF_ExportPubKey(int hDev ,String containerName , int ulKeySpec, byte[] byPubKey, int[] ulPubKeyLen);
	
	public abstract int SOF_SymEncryptFileSoft(int ulKeyType, byte[]byKey, int ulKeyLen, byte[]iv, int ulIvLen, String inFilePath, String outFilePath) ;
	
	public abstract int SOF_SymDecryptFileSoft(int ulKeyType, byte[]byKey, int ulKeyLen, byte[]iv, int ulIvLen, String inFilePath, String outFilePath);
	
	public abstract int SOF_EncryptbyPubKey(int ulKeyType, byte[]byPubKey , int ulPubKeyLen, byte[]inData , int ulInDataLen, byte[]outData, int[] pOutDataLen);
	
	public abstract int SOF_DecryptbyPrvKey(int hDev ,String containerName ,int ulKeySpec, byte[]inData , int ulInDataLen, byte[]outData, int[]pOutDataLen);

}
