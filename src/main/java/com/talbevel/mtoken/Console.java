/*
 * Provides a command-line tool that builds and opens a digital envelope: a random 168-bit DESede
 * session key encrypts the payload, and that key is RSA-encrypted once for each recipient
 * certificate. main parses the options and then takes one of two paths. It either encrypts for
 * every .cer file in a directory without using the token, or it opens the first device,
 * application and container through gm3000, verifies the PIN, exports the container certificate
 * and runs the chosen function. The envelope is a sequence of records, each a tag byte and a
 * 4-byte length, followed by an 8-byte CRC32. Decryption finds the record whose certificate has
 * the same SHA-1 as the exported one and has the token unwrap that record's key.
 */
package com.talbevel.mtoken;

import de.tototec.cmdoption.CmdCommand;
import de.tototec.cmdoption.CmdOption;
import de.tototec.cmdoption.CmdlineParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Console {
	/**
	 * Created once when the class loads. Every token call in main and in both dataDecryp methods
	 * goes through this handle.
	 */
	private static GM3000Lib gm3000 = GM3000Jna.getInstance();
	/**
	 * These values are the single tag byte that starts each envelope record. The envelope code
	 * writes and reads only TagUserInfo, TagCert, TagKey and TagData.
	 */
	private static final int TagEnvelope = 0;
	private static final int TagCert = 1;
	private static final int TagKey = 2;
	private static final int TagSign = 3;
	private static final int TagData = 4;
	private static final int TagDigest = 5;
	/**
	 * Wraps one TagCert record and one TagKey record for a single recipient, so the reader can
	 * pair the nth certificate with the nth key.
	 */
	private static final int TagUserInfo = 6;
	
	/**
	 * Option target filled by CmdlineParser.parse; any option not given stays null or false.
	 */
	public static class Config {
	    @CmdOption(names = { "--help", "-h" })
	    public boolean help;
	    
	    /**
	     * Its value is compared with the entries of functions; anything else ends in the usage
	     * text.
	     */
	    @CmdOption(names = { "--function", "-f" }, args = {"SKF_ConnectDev\\SKF_RSADecrypt"}, description = "Function Name")
	    public String function;
	    
	    @CmdOption(names = { "--pin", "-p" }, args = {""}, description = "User Pin")
	    public String pin;
	    
	    /**
	     * When set, main encrypts to every .cer file in this directory and skips the token and the
	     * PIN entirely.
	     */
	    @CmdOption(names = { "--certs", "-c" }, args = {""}, description = "Certificates Path")
	    public String certs;
	    
	    @CmdOption(names = { "--input", "-in" }, args = {""}, description = "Input Data")
	    public String input;
	    
	    @CmdOption(names = { "--output", "-out" }, args = {""}, description = "Output Data")
	    public String output;
	}

	/**
	 * Passed to the parser beside Config so that usage() also lists this invocation.
	 */
	@CmdCommand(names = {"--function RSADecrypt -p 12345678 -in c:\\input.dat -out c:\\output.dat"}, description="RSA Decrypt")
	public static class CommandRSADecrypt {  
	    @CmdOption(names = { "--function" }, args = {"RSADecrypt"})
	    public String cmdName;
	}
	
	@CmdCommand(names = {"--function RSAEncrypt -p 12345678 -in c:\\input.dat -out c:\\output.dat"}, description="RSA Encrypt")
	public static class CommandRSAEncrypt {  
	    @CmdOption(names = { "--function" }, args = {"RSAEncrypt"})
	    public String cmdName;
	}
	
	/**
	 * Index 0 selects decryption and index 1 selects encryption in main.
	 */
	private static final String[] functions = {"RSADecrypt", "RSAEncrypt"};

    public static void main(String[] args) throws FileNotFoundException {
    	Config config = new Config();
        
        CommandRSADecrypt decrypt = new CommandRSADecrypt();
        CommandRSAEncrypt encrypt = new CommandRSAEncrypt();
    	
    	// All three objects receive their options from this one parser, so both the help check and
    	// usage() cover the full option set.
    	CmdlineParser cp = new CmdlineParser(config, decrypt, encrypt);
		cp.parse(args);
		
		if(config.help) {
			cp.usage();
			System.exit(0);
		}
		
		// Input and output are both required. A missing value prints usage and exits before any
		// file is opened or created.
		String in = config.input;
		if(null == in || in.length() <= 0) {
			cp.usage();
			System.exit(0);
		}
		
		InputStream input = new FileInputStream(new File(in));
		
		String out = config.output;
		if(null == out || out.length() <= 0) {
			cp.usage();
			System.exit(0);
		}
		
		// Opening this stream creates or truncates the output file, even if a later step fails.
		OutputStream output = new FileOutputStream(new File(out));
		
		String path = config.certs;
        // This is the certificate-directory mode: no PIN or device is needed, because encryption
        // only needs public keys.
        if(null != path && path.length() > 0) {
        	File dir = new File(path);
    		if(!dir.isDirectory()) {
    			System.out.println("获取证书失败");
    			System.exit(0);
    		}
    		// Keeps only names ending in .cer; files with other suffixes in the directory are
    		// ignored.
    		File[] files = dir.listFiles(new FilenameFilter(){
    			final static String filter = ".cer";
    			@Override
    			public boolean accept(File dir, String name) {
    				return name.endsWith(filter);
    			}
    		});
    		
            // One slot per .cer file. A file that fails to parse leaves its slot null after the
            // stack trace is printed.
            X509Certificate[] certs = new X509Certificate[files.length];
    		for (int i = 0; i < files.length; i++) {
    			byte[] buf = readFile(files[i].toString());
    			X509Certificate x509 = null;
    			try {
    				x509 = getX509Certificate(buf);
    			} catch (CertificateException e) {
    				e.printStackTrace();
    			}
    			certs[i] = x509;
    		}
    		try {
				// Every certificate in certs gets its own key record, so the output opens for the
				// holder of any of them.
				dataEncryp(certs,input,output);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					input.close();
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    		// Returns here so the token path below never runs in directory mode.
    		return;
        }
        
        String pin = config.pin;
		// The PIN is checked only on the token path, after directory mode has already returned.
		if(null == pin || pin.length() <= 0) {
			cp.usage();
			System.exit(0);
		}
		
		List<String> devList = new ArrayList<String>();
		// The same array is reused for the application and container enumerations, and each result
		// is checked for zero before the first list entry is used.
		int[] pulSize = new int[]{2048};
		int rtn = gm3000.SKF_EnumDev(1, devList, pulSize);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("枚举设备失败, 错误码:" + rtn);
			System.exit(0);
		}
		
		if(pulSize[0] == 0) {
			System.out.println("未发现设备");
			System.exit(0);
		}
		
		int[] phDev = new int[1];
		// Only the first enumerated device is used; the application and container below also take
		// entry 0 of their lists.
		rtn = gm3000.SKF_ConnectDev(devList.get(0), phDev);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("连接设备失败, 错误码:" + rtn);
			System.exit(0);
		}
		
		List<String> appList = new ArrayList<String>();
		rtn = gm3000.SKF_EnumApplication(phDev[0], appList, pulSize);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("枚举应用失败, 错误码:" + rtn);
			System.exit(0);
		}
		
		if(pulSize[0] == 0) {
			System.out.println("未发现任何应用");
			System.exit(0);
		}
		
		int[] phApplication = new int[1];
		rtn = gm3000.SKF_OpenApplication(phDev[0], appList.get(0), phApplication);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("打开应用失败, 错误码:" + rtn);
			System.exit(0);
		}
		
		int[] pulRetryCount = new int[1];
		// On failure pulRetryCount holds the attempts left, which the message prints next to the
		// return code.
		rtn = gm3000.SKF_VerifyPIN(phApplication[0], GM3000Lib.USER_TYPE, pin, pulRetryCount);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("验证密码失败，剩余次数:" + pulRetryCount[0] + ", 错误码:" + rtn);
			System.exit(0);
		}
		
		List<String> containerList = new ArrayList<String>();
		rtn = gm3000.SKF_EnumContainer(phApplication[0], containerList, pulSize);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("枚举容器失败, 错误码:" + rtn);
			System.exit(0);
		}
		
		if(pulSize[0] == 0) {
			System.out.println("未发现任何容器");
			System.exit(0);
		}
		
		int[] phContainer = new int[1];
		rtn = gm3000.SKF_OpenContainer(phApplication[0], containerList.get(0), phContainer);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("打开容器失败, 错误码:" + rtn);
			System.exit(0);
		}
		
		// 8192 is the buffer capacity passed in; after the call pulCertLen[0] holds the real
		// certificate length, which limits the bytes parsed below.
		byte[] pbCert = new byte[8192];
		int[] pulCertLen = new int[]{8192};
		rtn = gm3000.SKF_ExportCertificate(phContainer[0], 0, pbCert, pulCertLen);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("导出证书失败, 错误码:" + rtn);
			System.exit(0);
		}
		
		// Decryption needs the exported certificate to find its own key record in the envelope and
		// the container handle to unwrap that key on the token.
		if(functions[0].equals(config.function)) {
			X509Certificate x509 = null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// Copies only the first pulCertLen[0] bytes so the parser never sees the unused tail
			// of the 8192-byte buffer.
			buf.write(pbCert, 0, pulCertLen[0]);
			try {
				x509 = getX509Certificate(buf.toByteArray());
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			try {
				dataDecryp(phContainer[0],x509,input,output);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("读取文件内容失败");
				System.exit(0);
			} finally {
				try {
					input.close();
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if(functions[1].equals(config.function)) {
			X509Certificate x509 = null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(pbCert, 0, pulCertLen[0]);
			try {
				x509 = getX509Certificate(buf.toByteArray());
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			// Encrypting on the token path yields an envelope with a single recipient: the
			// container's own certificate.
			X509Certificate[] certs = new X509Certificate[1];
			certs[0] = x509;
			try {
				dataEncryp(certs,input,output);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					input.close();
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// An unknown or missing --function prints usage, yet the handles below are still
			// closed.
			cp.usage();
		}

		// Handles are released in the reverse order they were opened: container, then security
		// state, then application, then device.
		rtn = gm3000.SKF_CloseContainer(phContainer[0]);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("关闭容器失败, 错误码:" + rtn);
			System.exit(0);
		}
		
		rtn = gm3000.SKF_ClearSecureState(phApplication[0]);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("清除安全状态失败, 错误码:" + rtn);
			System.exit(0);
		}
		
		rtn = gm3000.SKF_CloseApplication(phApplication[0]);
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("关闭应用失败, 错误码:" + rtn);
			System.exit(0);
		}
		
	    rtn = gm3000.SKF_DisConnectDev(phDev[0]); 
		if(rtn != GM3000Lib.SAR_OK) {
			System.out.println("断开连接失败, 错误码:" + rtn);
			System.exit(0);
		}
    }
    
    /**
     * Builds the whole envelope in memory. Here the trailing CRC32 covers every byte written
     * before it, which matches the check in the byte-array dataDecryp.
     */
    private static byte[] dataEncryp(X509Certificate[] certs, byte[] data) throws
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, CertificateEncodingException, IOException {

    	ByteArrayOutputStream buff = new ByteArrayOutputStream();
        //随机生成密钥
        KeyGenerator keyGen = KeyGenerator.getInstance("DESede");
        // A 168-bit DESede key encodes to 24 bytes, so each RSA-encrypted key is one PKCS#1 block.
        // For example, a 2048-bit key produces 256 bytes.
        keyGen.init(168);
        SecretKey secretKey = keyGen.generateKey();
        //对接收方公钥进行加密,这里生成的通用数字信封可以被多个接收端解密
        for (int i = 0; i < certs.length; i++) {
        	// The inner cert and key records are first gathered in tmp, because the outer
        	// TagUserInfo record must announce their total size first.
        	ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        	PublicKey publicKey = certs[i].getPublicKey();  //获得公钥
        	byte[] certBytes = certs[i].getEncoded();
        	tmp.write(TagCert);
        	// The 4-byte length precedes the body and is read back with Int2Bytes.bytes2int using
        	// the same flag. Example: with a 900-byte certificate and a 256-byte key, the inner
        	// size is 1+4+900+1+4+256 = 1166.
        	tmp.write(Int2Bytes.int2byte(certBytes.length, 4, true));
        	tmp.write(certBytes);
        	//加密密钥
        	byte[] encryptedKey = en(secretKey.getEncoded(), publicKey, "RSA/ECB/PKCS1Padding");
        	tmp.write(TagKey);
        	tmp.write(Int2Bytes.int2byte(encryptedKey.length, 4, true));
        	tmp.write(encryptedKey);
        	
        	buff.write(TagUserInfo);
        	buff.write(Int2Bytes.int2byte(tmp.size(), 4, true));
        	buff.write(tmp.toByteArray());
        }
        //对数据进行加密
        byte[] encryptedData = en(data, secretKey, "DESede/ECB/PKCS5Padding");
        buff.write(TagData);
        buff.write(Int2Bytes.int2byte(encryptedData.length, 4, true));
        buff.write(encryptedData);
        //校验和
        CRC32 crc32 = new CRC32();
        // The checksum is computed before it is appended, so it never includes its own 8 bytes.
        crc32.update(buff.toByteArray());
        //返回数字信封
        long value = crc32.getValue();
        // The 32-bit CRC value is stored in an 8-byte field; the reader takes exactly the last 8
        // bytes of the envelope.
        byte[] crcValue = Int2Bytes.long2byte(value, 8, true);
        buff.write(crcValue);
        return buff.toByteArray();
    }
    
    /**
     * Writes one TagUserInfo record per certificate straight to output and returns the key. The
     * caller must use this key for the payload written afterwards.
     */
    private static SecretKey generateSessionKey(X509Certificate[] certs, OutputStream output) throws
    		NoSuchAlgorithmException, CertificateEncodingException, IOException, InvalidKeyException, 
    		NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
    	
        //随机生成密钥
        KeyGenerator keyGen = KeyGenerator.getInstance("DESede");
        keyGen.init(168);
        SecretKey sessionKey = keyGen.generateKey();
        //对接收方公钥进行加密,这里生成的通用数字信封可以被多个接收端解密
        for (int i = 0; i < certs.length; i++) {
        	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        	PublicKey publicKey = certs[i].getPublicKey();  //获得公钥
        	byte[] certBytes = certs[i].getEncoded();
        	buffer.write(TagCert);
        	buffer.write(Int2Bytes.int2byte(certBytes.length, 4, true));
        	buffer.write(certBytes);
        	//加密密钥
        	byte[] encryptedKey = en(sessionKey.getEncoded(), publicKey, "RSA/ECB/PKCS1Padding");
        	buffer.write(TagKey);
        	buffer.write(Int2Bytes.int2byte(encryptedKey.length, 4, true));
        	buffer.write(encryptedKey);
        	// The record layout is identical to the in-memory version: tag, 4-byte inner size,
        	// then the cert and key records.
        	output.write(TagUserInfo);
        	output.write(Int2Bytes.int2byte(buffer.size(), 4, true));
        	output.write(buffer.toByteArray());
        }
        return sessionKey;
    }

    /**
     * Streaming variant: session key records first, then one TagData record, then the CRC32
     * trailer.
     */
    private static void dataEncryp(X509Certificate[] certs, InputStream input, OutputStream output) 
    		throws IOException, InvalidKeyException, NoSuchAlgorithmException, CertificateEncodingException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
    	
        Key sessionKey = generateSessionKey(certs, output);
        
        // The ciphertext is staged in a temp file because its length must be written before the
        // payload and is only known once encryption finishes.
        String folder = System.getProperty("java.io.tmpdir");
        File tmp = new File(folder, System.currentTimeMillis() + ".tmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        
        //对数据进行加密
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey);
        // PKCS5 padding extends the data to the next multiple of 8 bytes. For example, 1000 input
        // bytes give 1008 bytes in the temp file, and 1024 give 1032.
        CipherOutputStream cipherOut= new CipherOutputStream(fos, cipher);
        try {
        	byte[] buffer = new byte[1024];
        	int len;
        	while((len = input.read(buffer)) != -1) {
        		cipherOut.write(buffer, 0, len);
        	}
        	cipherOut.flush();
        	fos.flush();
		} catch (Exception e) {
			throw e;
		}finally {
			// Closing cipherOut is what runs the final cipher step and writes the padding block.
			// tmp.length() below counts it only after this close.
			cipherOut.close();
			fos.close();
		}
        
        output.write(TagData);
        // The long file length is encoded into 4 bytes to match the 4-byte length field the
        // readers expect.
        output.write(Int2Bytes.long2byte(tmp.length(), 4, true));
        // This checksum only covers the ciphertext as it is copied out, not the tag, length or
        // user info bytes written earlier.
        CRC32 crc32 = new CRC32();
        FileInputStream fis = new FileInputStream(tmp);
        try {
        	byte[] buffer = new byte[1024];
        	int len;
        	// Each chunk is both sent to output and fed to the CRC, so the temp file is read just
        	// once.
        	while((len = fis.read(buffer)) != -1) {
        		output.write(buffer, 0, len);
        		crc32.update(buffer, 0, len);
        	}
        }catch (Exception e) {
			e.printStackTrace();
		}finally {
			fis.close();
		}
        //写入校验和
        long value = crc32.getValue();
        byte[] crcValue = Int2Bytes.long2byte(value, 8, true);
        output.write(crcValue);
        output.flush();
        
        tmp.delete();
    }
    
    /**
     * Parses a streamed envelope record by record, staging the ciphertext in a temp file. It
     * decrypts with the key from the record whose certificate matches x509 and throws if none
     * matches. The CRC trailer is not verified here.
     */
    private static void dataDecryp(int container, X509Certificate x509, InputStream input, OutputStream output) 
    		throws IOException, DataFormatException, CertificateException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
    	// This value is overwritten by the first record length read, so it only serves as a
    	// starting value.
    	int size = input.available(); //数字信封的长度
    	
    	int rlen = 0, len = 0;
    	byte[] buffer = new byte[1024];
    	
    	// certs and keys grow in step, one entry each per user info record, so index i in one
    	// matches index i in the other.
    	List<X509Certificate> certs = new ArrayList<X509Certificate>();
        List<byte[]> keys = new ArrayList<byte[]>();
        
        String folder = System.getProperty("java.io.tmpdir");
        File tmp = new File(folder, System.currentTimeMillis() + ".tmp");
        FileOutputStream fos = null;
        
        boolean flag = true;
    	// Reads one tag byte per pass and stops at the first byte that is neither TagUserInfo nor
    	// TagData, including -1 at the end of the stream.
    	while(flag) {
    		switch(input.read()) {
    			case TagUserInfo:
    				byte[] tmpBytes = new byte[4];
    				input.read(tmpBytes); //获取证书和密钥组的数据长度
    				size = Int2Bytes.bytes2int(tmpBytes, true);
    				
    				//读数据
    				byte[] userInfo = new byte[size];
    				// The whole user info body is read into memory, and the inner cert and key
    				// records are parsed from that copy.
    				input.read(userInfo);
    				
    				ByteArrayInputStream userInfoStream = new ByteArrayInputStream(userInfo);
    	            int certType = userInfoStream.read();
    	            // Inside a user info record the certificate is expected first and the
    	            // encrypted key second.
    	            if (certType == TagCert) {
    	            	// cert data
	                	tmpBytes = new byte[4];
		            	userInfoStream.read(tmpBytes);
		            	size = Int2Bytes.bytes2int(tmpBytes, true);
		            	
		            	tmpBytes = new byte[size];
		            	userInfoStream.read(tmpBytes, 0, size);
		            	X509Certificate cert = getX509Certificate(tmpBytes);
		            	certs.add(cert);
	                }
    	            
    	            int keyType = userInfoStream.read();
	            	if (keyType == TagKey) {
	            		//encrypted key data
	            		tmpBytes = new byte[4];
		            	userInfoStream.read(tmpBytes);
		            	size = Int2Bytes.bytes2int(tmpBytes, true);
		            	
		            	tmpBytes = new byte[size];
		            	userInfoStream.read(tmpBytes, 0, size);
		            	keys.add(tmpBytes);
	                }
    				break;
    			
    			case TagData:
    				tmpBytes = new byte[4];
    				input.read(tmpBytes);
    				size = Int2Bytes.bytes2int(tmpBytes, true);
    				
    				//读数据到临时文件
    				fos = new FileOutputStream(tmp);
    				input.mark(input.available());
    				rlen = len = 0;
    				while((len = input.read(buffer)) != -1) {
                		rlen += len;
                		// Copies until exactly size bytes have been written and cuts the last
                		// chunk short. Example: with size 1008, one 1024-byte read gives rlen
                		// 1024, so len becomes 1024 - 16 = 1008.
                		if(rlen >= size) {
                			len -= (rlen - size);
                			fos.write(buffer, 0, len);
                			break;
                		} else 
                			fos.write(buffer, 0, len);
                	}
    				fos.close();
    				break;
    				
    			// The tag byte that ends the loop has already been consumed from input.
    			default:
    				flag = false;
    		}
    	}
    	// Both certificates are compared by the uppercase hex of their SHA-1 digest over the DER
    	// encoding.
    	byte[] encode = x509.getEncoded();
    	MessageDigest md = MessageDigest.getInstance("SHA1");
    	byte[] digest1 = md.digest(encode);
    	String hex1 = Byte2HexStr(digest1, digest1.length);
    	
    	//密钥匹配
    	for (int i = 0; i < certs.size(); i++) {
			// md.digest resets the digest after each call, so one MessageDigest can be reused for
			// every certificate.
			byte[] digest2 = md.digest(certs.get(i).getEncoded());
			String hex2 = Byte2HexStr(digest2, digest2.length);
        	if(hex1.equals(hex2)) {
                byte[] decrypted = new byte[1024];
                // dataLen goes in as the 1024-byte buffer capacity and comes back as the unwrapped
                // key length, which sizes keyBytes below.
                int[] dataLen = new int[1]; dataLen[0] = 1024;
                int rtn = gm3000.SKF_RSADecrypt(container, 0, 
                		keys.get(i), keys.get(i).length, decrypted, dataLen);
                // Here a failed unwrap throws, whereas the byte-array variant returns null.
                if(rtn != GM3000Lib.SAR_OK) throw new RuntimeException("Session key cannot be decryption");
                
                byte[] keyBytes = new byte[dataLen[0]];
                System.arraycopy(decrypted, 0, keyBytes, 0, dataLen[0]);
                
                // The unwrapped bytes become the DESede key; for keys made by the encrypt path
                // this is 24 bytes.
                SecretKey deskey = new SecretKeySpec(keyBytes, "DESede");  // GM3000解密后的数据结果
                //解密数据
                Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, deskey);
                FileInputStream fin = new FileInputStream(tmp);
                CipherInputStream cipherIn = new CipherInputStream(fin, cipher);
                // CipherInputStream strips the PKCS5 padding at the end of the stream, so output
                // receives exactly the original bytes.
                while((len = cipherIn.read(buffer)) != -1) {
                	output.write(buffer, 0, len);
                }
                output.flush();
                cipherIn.close();
                // The temp file is deleted only on this matching path.
                tmp.delete();
                
                return;
        	}
        }
    	// Reached when no record's certificate matches x509, or when the envelope had no user info
    	// records at all.
    	throw new CertificateException("Certificate not found");
    }

    /**
     * In-memory counterpart of the streamed reader. It first verifies the trailing CRC over
     * everything before the last 8 bytes and returns null when there is no matching certificate or
     * the unwrap fails.
     */
    private static byte[] dataDecryp(int container, X509Certificate x509, byte[] data)
            throws DataFormatException, CertificateException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        if(null == data) return null;
        //check
        byte[] crcValue = new byte[8];
        // The last 8 bytes hold the checksum written by the in-memory dataEncryp; the data must be
        // at least 8 bytes long.
        System.arraycopy(data, data.length - 8, crcValue, 0,  8);
        long value1 = Int2Bytes.bytes2long(crcValue, true);
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, data.length - 8);
        long value2 = crc32.getValue();
        // A mismatch means the envelope was changed or cut short, so parsing stops before any
        // record is read.
        if(value1 != value2) {
            throw new DataFormatException();
        }
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        List<byte[]> keys = new ArrayList<byte[]>();
        byte[] encryptedData = null;
        
        boolean flag = true;
    	// index always points at the next tag byte; each case moves it past one whole record: tag,
    	// 4-byte length and body.
    	int index = 0;
    	while(flag) {
    		byte type = data[index];
    		switch(type) {
    			case TagUserInfo:
    				index++;
    				byte[] tmp = new byte[4];
    				System.arraycopy(data, index, tmp, 0, 4); //获取证书和密钥组的数据长度
    				int l = Int2Bytes.bytes2int(tmp, true);
    				index += 4;
    				//读数据
    				byte[] userInfo = new byte[l];
    				System.arraycopy(data, index, userInfo, 0, l);
    				index += l;
    				
    				int userIndex = 0;
    				// userIndex walks the user info body: cert tag, length, DER, then key tag,
    				// length and encrypted key.
    				byte certType = userInfo[userIndex];
    	            if (certType == TagCert) {
    	            	userIndex += 1;
	                	tmp = new byte[4];
		            	System.arraycopy(userInfo, userIndex, tmp, 0, 4);
		            	int length = Int2Bytes.bytes2int(tmp, true);
		            	userIndex += 4;
		            	tmp = new byte[length];
		            	System.arraycopy(userInfo, userIndex, tmp, 0, length);
		            	X509Certificate cert = getX509Certificate(tmp);
		            	certs.add(cert);
		            	userIndex += length;
	                }
    	            // When there is no certificate record, userIndex is still 0, so the key tag is
    	            // looked for at the start of the body.
    	            byte keyType = userInfo[userIndex];
	            	if (keyType == TagKey) {
	            		userIndex += 1;
	            		//encrypted key data
	            		tmp = new byte[4];
		            	System.arraycopy(userInfo, userIndex, tmp, 0, 4);
		            	int length = Int2Bytes.bytes2int(tmp, true);
		            	userIndex += 4;
		            	tmp = new byte[length];
		            	System.arraycopy(userInfo, userIndex, tmp, 0, length);
		            	keys.add(tmp);
		            	userIndex += length;
	                }
    				break;
    			
    			case TagData:
    				index += 1;
    				tmp = new byte[4];
    				System.arraycopy(data, index, tmp, 0, 4);
    				// Only the last TagData record is kept; an earlier one would be replaced.
    				int len = Int2Bytes.bytes2int(tmp, true);
    				index += 4;
    				encryptedData = new byte[len];
    				System.arraycopy(data, index, encryptedData, 0, len);
    				index += len;
    				break;
    				
    			// After the data record, index points at the first CRC byte, and a value other
    			// than 4 or 6 ends the loop here.
    			default:
    				flag = false;
    		}
    		// A second exit for when the record lengths move index past the end of data.
    		if(index > data.length) break; 
    	}
    	
    	byte[] encode = x509.getEncoded();
    	MessageDigest md = MessageDigest.getInstance("SHA1");
    	byte[] digest1 = md.digest(encode);
    	String hex1 = Byte2HexStr(digest1, digest1.length);
    	
    	//密钥匹配
    	for (int i = 0; i < certs.size(); i++) {
			// Same SHA-1 hex comparison as the streamed reader; the key used is the one stored at
			// the same list position.
			byte[] digest2 = md.digest(certs.get(i).getEncoded());
			String hex2 = Byte2HexStr(digest2, digest2.length);
        	if(hex1.equals(hex2)) {
                byte[] decrypted = new byte[1024];
                int[] outDataLen = new int[1]; outDataLen[0] = 1024;
                int rtn = gm3000.SKF_RSADecrypt(container, 0, keys.get(i), keys.get(i).length, decrypted, outDataLen);
                if(rtn != GM3000Lib.SAR_OK) {
                	return null;
                }
                byte[] keyBytes = new byte[outDataLen[0]];
                System.arraycopy(decrypted, 0, keyBytes, 0, outDataLen[0]);
                
                SecretKey deskey = new SecretKeySpec(keyBytes, "DESede");  // GM3000解密后的数据结果
                // encryptedData stays null when no TagData record was found.
                return de(encryptedData, deskey, "DESede/ECB/PKCS5Padding");
        	}
        }
        return null;
    }

    /**
     * Parses one DER- or PEM-encoded X.509 certificate from memory. Bytes that do not parse cause
     * a CertificateException.
     */
    private static X509Certificate getX509Certificate(byte[] buf) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(buf));
    }

    /**
     * Single-shot encryption with a cipher created for each call; used for both the RSA key wrap
     * and the DESede payload.
     */
    private static byte[] en(byte[] inpBytes, Key key, String algorithm) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(inpBytes);
    }
    
    private static byte[] de(byte[] inpBytes, Key key, String algorithm) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(inpBytes);
    }
    
    /**
     * Turns each pair of hex digits into one byte, for example "0AFF" into 0x0A, 0xFF. An odd
     * trailing digit is dropped, and a non-hex pair makes it return null.
     */
    private static byte[] HexStr2Byte(String hex) {
        try {
            byte[] buffer = new byte[hex.length() / 2];
            for (int i = 0; i < buffer.length; ++i)
            	buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private static String Byte2HexStr(byte[] buf, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255; for example -5 becomes 251,
            // which is "fb" and then "FB".
            String hex = Integer.toHexString(buf[i] & 0xFF);
            // Single-digit values get a leading zero, so 0x0A becomes "0A" and every byte gives
            // exactly two characters.
            if (hex.length() == 1)
                hex = '0' + hex;
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }
    
    /**
     * Loads a whole file into memory. It returns null when the path is not a readable regular
     * file, and on a read error it returns whatever was read before the error.
     */
    private static byte[] readFile(String fileName) {
    	File file = new File(fileName);
    	if(!file.isFile() || !file.canRead()) return null;
    	InputStream in = null;
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	try {
			in = new FileInputStream(file);
			byte[] buff = new byte[1024];
			int len;
			while((len = in.read(buff)) != -1) {
				bos.write(buff, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(null != in) try {
				in.close();
			} catch (IOException e) {}
		}
    	return bos.toByteArray();
    }
    
    /**
     * Creates the file if needed and replaces its contents with data. It returns false if
     * creation, the writability check or the write fails.
     */
    private static boolean writeFile(String fileName, byte[] data) {
    	File file = new File(fileName);
    	if(!file.exists()) try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    	// Also catches paths that exist but are directories or read-only files.
    	if(!file.isFile() || !file.canWrite()) return false;
    	OutputStream out = null;
    	try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if(null != out) try {
				out.close();
			} catch (IOException e) {}
		}
    	return true;
    }
}
