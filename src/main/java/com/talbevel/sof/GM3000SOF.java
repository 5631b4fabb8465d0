/*
 * Copies two bundled native libraries out of the classpath into a system directory picked from the
 * OS name and JVM bitness, then binds the libstd copy through JNA and forwards each SOF_ call to
 * it. A single shared instance is built by getInstance. The no-argument constructor runs GetLib,
 * which sets libstdAddress. The path constructor only stores the given path there. CLibrary reads
 * that static field once, on its first use, so one of the constructors must have run before any
 * SOF_ call.
 */
package com.talbevel.sof;

import com.talbevel.mtoken.GM3000Jna;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements the abstract GM3000SOFLib by delegation: each SOF_ method passes its arguments
 * unchanged to the native function of the same name and returns its int result.
 */
public class GM3000SOF extends GM3000SOFLib {

	
	/**
	 * Shared instance that both getInstance overloads create lazily and return; once set, it is
	 * never replaced.
	 */
	private static GM3000SOFLib gm3000=null;
	/**
	 * Static path of the library JNA loads for CLibrary; because it is static, every constructor
	 * call overwrites it for all instances.
	 */
	private static String libstdAddress = null;
	/**
	 * Path the gm3000 library is copied to; its existence decides whether GetLib copies anything,
	 * but CLibrary never loads it.
	 */
	private static String libAddress = null;
	
	
	/**
	 * Skips extraction entirely and leaves libAddress unset, so the given path must already name a
	 * loadable libstd library.
	 */
	public GM3000SOF(String libAddress) {
		
		libstdAddress = libAddress;
	}
	/**
	 * Any exception from GetLib is printed and swallowed, so construction still succeeds; a
	 * missing library only shows up when the first SOF_ call loads CLibrary.
	 */
	public GM3000SOF() {

		try {
			this.GetLib();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * JNA maps each method to the native function with the same name; arrays are passed as
	 * pointers, so results the native side writes into them are visible to the caller.
	 */
	private interface CLibrary extends Library {
    	
        /**
         * Bound the first time CLibrary is touched, using whatever libstdAddress holds at that
         * moment; later changes to libstdAddress are never seen. GetLib or the path constructor must
         * therefore run before the first SOF_ call.
         */
        CLibrary INSTANCE = Native.loadLibrary(libstdAddress, CLibrary.class);
        
        int SOF_LoadLibrary(String libName, int[] bReloaded);
        
        int SOF_EnumDevice(byte[] szName, int[] ulNameLen); 
        
        int SOF_GetDeviceInstance(String szDevName ,String  ApplicationName ,int hDev[]); 
        
        int SOF_Login(int hDev , String  PassWd); 
        
        int SOF_GetContainerList(int hDev ,byte[] contList); 
        
        int SOF_ExportPubKey(int hDev ,String containerName , int ulKeySpec, byte[] byPubKey, int[] ulPubKeyLen); 
        
        int SOF_SymEncryptFileSoft(int ulKeyType, byte[]byKey, int ulKeyLen, byte[]iv, int ulIvLen, String inFilePath, String outFilePath); 
           
        int SOF_SymDecryptFileSoft(int ulKeyType, byte[]byKey, int ulKeyLen, byte[]iv, int ulIvLen, String inFilePath, String outFilePath);
         
        int SOF_EncryptbyPubKey(int ulKeyType, byte[]byPubKey , int ulPubKeyLen, byte[]inData , int ulInDataLen, byte[]outData, int[] pOutDataLen);
           
        int SOF_DecryptbyPrvKey(int hDev ,String containerName ,int ulKeySpec, byte[]inData , int ulInDataLen, byte[]outData, int[]pOutDataLen);
      
    }
	
	
	/**
	 * File names come from os.name and sun.arch.data.model. Example: on 64-bit Linux with
	 * java.io.tmpdir "/tmp", libstdAddress becomes "/tmp/libstd.x64.so" and libAddress
	 * "/tmp/libgm3000.1.0.x64.so".
	 */
	private synchronized void GetLib() throws Exception{
		
		String systemType = System.getProperty("os.name");
		System.out.println("systemType:"+systemType);
		String cpu =	System.getProperty("sun.arch.data.model");
		System.out.println("CPU:"+cpu);
		
		// Windows copies into System32; every other system into java.io.tmpdir.
		String nativeDir = systemType.toLowerCase().indexOf("win") !=-1 ? "C:\\Windows\\System32" : System.getProperty("java.io.tmpdir");
		System.out.println("native:"+nativeDir);
		
		String libname = null;
		String libstdName = null;
		String libOS = null;
		// Any os.name containing "win" in any letter case takes the Windows names; every other
		// system gets the Linux .so names.
		if(systemType.toLowerCase().indexOf("win") !=-1){ //windows
			
			// The comparison is null-safe; any value other than "32", including a missing
			// property, selects the x64 file names.
			if("32".equals(cpu)){
				libname = "mtoken_gm3000.dll";
				libstdName="libstd.dll";
			}else
			{
				libname = "mtoken_gm3000.X64.dll";
				libstdName="libstd.x64.dll";
			}
			libOS = "/com/talbevel/mtoken/lib/windows/";
			
			// The separator is needed so that nativeDir + libname forms a path inside the directory.
			if(!nativeDir.endsWith("\\"))
				nativeDir +="\\";
			
		}else { //linux
			
			if("32".equals(cpu)){
				libname = "libgm3000.so";
				libstdName = "libstd.so";
			}else
			{
				libname = "libgm3000.1.0.x64.so";
				libstdName = "libstd.x64.so";
			}
			
			libOS = "/com/talbevel/mtoken/lib/linux/";
			
			if(!nativeDir.endsWith("/"))
				nativeDir +="/";
		}
		
		
		// After this, libstdAddress names the libstd file, which is the path CLibrary loads.
		libAddress = nativeDir+libname;
		libstdAddress = nativeDir+libstdName;
		
		InputStream in = null;
		BufferedInputStream reader = null;
		FileOutputStream writer = null;
		
		InputStream libstdIn = null;
		BufferedInputStream libstdReader = null;
		FileOutputStream libstdWriter = null;
		
		File extractedLibFile = new File(libAddress);
		File libstdFile = new File(libstdAddress);
		// Only the gm3000 file is checked; if it already exists, neither file is copied, even when
		// the libstd file is absent.
		if (!extractedLibFile.exists()) {
			try {
				
				in = GM3000Jna.class.getResourceAsStream(libOS+libname);
				libstdIn =  GM3000Jna.class.getResourceAsStream(libOS+libstdName);
				
				// A name without a leading slash is resolved relative to GM3000Jna's package, so
				// this tries the library directly beside that class.
				if(in == null)
					in=GM3000Jna.class.getResourceAsStream(libname);
					
				if(libstdIn == null)
					libstdIn=GM3000Jna.class.getResourceAsStream(libstdName);
				
				reader = new BufferedInputStream(in);
				libstdReader = new BufferedInputStream(libstdIn);
				
				writer = new FileOutputStream(extractedLibFile);
				libstdWriter = new FileOutputStream(libstdFile);
				
				// Buffer sizes only change how many chunks are read; each write copies exactly the
				// len bytes just read, so the output matches the resource byte for byte.
				byte[] buffer = new byte[10240];
				byte[] libstdBuffer = new byte[204800];
				for (int len; (len = reader.read(buffer)) != -1;)
					writer.write(buffer, 0, len);

				for (int len; (len = libstdReader.read(libstdBuffer)) != -1;)
					libstdWriter.write(libstdBuffer, 0, len);
			
			} catch (IOException e) {
				e.printStackTrace();
				// A partial copy would make later runs skip the copy; drop both once closed.
				extractedLibFile.deleteOnExit();
				libstdFile.deleteOnExit();
			}  finally {
				// Closing the raw streams is enough here because the buffered readers add no state
				// of their own; each close may throw the IOException that GetLib declares.
				if (in != null) {
					in.close();
				}
				if (libstdIn != null) {
					libstdIn.close();
				}

				if (writer != null) {
					writer.close();
				}
				if (libstdWriter != null) {
					libstdWriter.close();
				}
			}
		}
		
		
	}
	
	/**
	 * Every forwarder locks this instance, so calls through the shared instance run one at a time;
	 * the first of them initializes CLibrary and loads the library.
	 */
	public synchronized   int SOF_LoadLibrary(String libName, int[] bReloaded){
		return CLibrary.INSTANCE.SOF_LoadLibrary(libName,bReloaded);
	}
	public synchronized int SOF_EnumDevice(byte[] szName, int[] ulNameLen) {
		return CLibrary.INSTANCE.SOF_EnumDevice(szName,ulNameLen);
	}
   
	public synchronized int SOF_GetDeviceInstance(String szDevName ,String  ApplicationName ,int hDev[]){
		return CLibrary.INSTANCE.SOF_GetDeviceInstance(szDevName,ApplicationName,hDev);
	}

	public synchronized int SOF_Login(int hDev , String  PassWd){
		return CLibrary.INSTANCE.SOF_Login(hDev,PassWd);
	}
	
	public synchronized int SOF_GetContainerList(int hDev ,byte[] contList){
		return CLibrary.INSTANCE.SOF_GetContainerList(hDev, contList);
	}
	
	public synchronized int SOF_ExportPubKey(int hDev ,String containerName , int ulKeySpec, byte[] byPubKey, int[] ulPubKeyLen){
		return CLibrary.INSTANCE.SOF_ExportPubKey(hDev,containerName,ulKeySpec,byPubKey,ulPubKeyLen);
	}
	
	public synchronized int SOF_SymEncryptFileSoft(int ulKeyType, byte[]byKey, int ulKeyLen, byte[]iv, int ulIvLen, String inFilePath, String outFilePath) {
		return CLibrary.INSTANCE.SOF_SymEncryptFileSoft(ulKeyType, byKey, ulKeyLen, iv, ulIvLen, inFilePath, outFilePath);
	}

	public synchronized int SOF_SymDecryptFileSoft(int ulKeyType, byte[]byKey, int ulKeyLen, byte[]iv, int ulIvLen, String inFilePath, String outFilePath) {
		return CLibrary.INSTANCE.SOF_SymDecryptFileSoft(ulKeyType, byKey, ulKeyLen, iv, ulIvLen, inFilePath, outFilePath);
	}

	public synchronized int SOF_EncryptbyPubKey(int ulKeyType, byte[]byPubKey , int ulPubKeyLen, byte[]inData , int ulInDataLen, byte[]outData, int[] pOutDataLen) {
		  
		return CLibrary.INSTANCE.SOF_EncryptbyPubKey(ulKeyType, byPubKey, ulPubKeyLen, inData, ulInDataLen, outData, pOutDataLen);
	}

	public synchronized int SOF_DecryptbyPrvKey(int hDev ,String containerName ,int ulKeySpec, byte[]inData , int ulInDataLen, byte[]outData, int[]pOutDataLen) {

		return CLibrary.INSTANCE.SOF_DecryptbyPrvKey(hDev, containerName, ulKeySpec, inData, ulInDataLen, outData, pOutDataLen);
	}
	
	/**
	 * Makes no native call: the handle is ignored and the result is always 0.
	 */
	public int SKF_CloseHandle(int hHandle){
		return 0;
	}
	
	
	/**
	 * Locks the class, so concurrent first calls still build only one instance; it shares its
	 * field with the path overload, and whichever runs first decides which constructor is used.
	 */
	public static synchronized GM3000SOFLib getInstance() {
		if (gm3000 == null) {
			gm3000 = new GM3000SOF();
		}
		return gm3000;
	}
	
	/**
	 * Once an instance exists, path is ignored and the existing instance is returned.
	 */
	public static synchronized GM3000SOFLib getInstance(String path) {
		if (gm3000 == null) {
			gm3000 = new GM3000SOF(path);
		}
		return gm3000;
	}
	

}
