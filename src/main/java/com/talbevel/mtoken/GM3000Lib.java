/*
 * Declares, as an abstract base, the Java face of a token library: status codes, algorithm and
 * mode identifiers, device-state, access-right and PIN-type values, and abstract methods for
 * device, application, file, container, key, cipher, digest and MAC operations whose bodies are
 * left to subclasses. Every method except SKF_GetDevNumber returns an int status, where SAR_OK is
 * zero and each failure code is nonzero. Java passes ints by value, so handles, lengths, retry
 * counts and states can only come back through caller-allocated int[] parameters, and bytes
 * through caller-allocated byte[] buffers. Handles of every kind are plain ints, so nothing in the
 * types stops a device handle from being passed where an application or container handle is
 * expected.
 */
package com.talbevel.mtoken;

import java.util.List;

public abstract class GM3000Lib {

	/**
	 * Every failure code from SAR_FAIL to SAR_REACH_MAX_CONTAINER_COUNT is 0x0A000000 plus a
	 * running index from 0x01 to 0x32, so SAR_PIN_INCORRECT is 0x0A000000 + 0x24. Because SAR_OK
	 * is zero, a single compare against zero tells success from failure.
	 */
	public static final int SAR_OK = 0x00000000; /* 成功 */
	public static final int SAR_FAIL = 0x0A000001; /* 失败 */
	public static final int SAR_UNKNOWNERR = 0x0A000002; /* 未知错误 */
	public static final int SAR_NOTSUPPORTYETERR = 0x0A000003; /* 功能不支持 */
	public static final int SAR_FILEERR = 0x0A000004; /* 文件操作错误 */
	public static final int SAR_INVALIDHANDLEERR = 0x0A000005; /* 无效的句柄 */
	public static final int SAR_INVALIDPARAMERR = 0x0A000006; /* 无效的参数 */
	public static final int SAR_READFILEERR = 0x0A000007; /* 读文件错误 */
	public static final int SAR_WRITEFILEERR = 0x0A000008; /* 写文件错误 */
	public static final int SAR_NAMELENERR = 0x0A000009; /* 名称长度错误 */
	public static final int SAR_KEYUSAGEERR = 0x0A00000A; /* 密钥用途错误 */
	public static final int SAR_MODULUSLENERR = 0x0A00000B; /* 模的长度错误 */
	public static final int SAR_NOTINITIALIZEERR = 0x0A00000C; /* 未初始化 */
	public static final int SAR_OBJERR = 0x0A00000D; /* 建立CSP对象
															出错 */
	public static final int SAR_MEMORYERR = 0x0A00000E; /* 内存不足 */
	public static final int SAR_TIMEOUTERR = 0x0A00000F; /* 等待超时 */
	public static final int SAR_INDATALENERR = 0x0A000010; /* 数据长度错误 */
	public static final int SAR_INDATAERR = 0x0A000011; /* 输入数据错误 */
	public static final int SAR_GENRANDERR = 0x0A000012; /* 生成随机数错误 */
	public static final int SAR_HASHOBJERR = 0x0A000013; /* HASH
														 * DIGESTOBJ对象错误
														 */
	public static final int SAR_HASHERR = 0x0A000014; /* HASH运算错误 */
	public static final int SAR_GENRSAKEYERR = 0x0A000015; /* 产生RSA密钥错误 */
	public static final int SAR_RSAMODULUSLENERR = 0x0A000016; /*
														 * RSA密钥模长错误
														 */
	public static final int SAR_CSPIMPRTPUBKEYERR = 0x0A000017; /*
														 * CSP服务导入公钥错误
														 */
	public static final int SAR_RSAENCERR = 0x0A000018; /* RSA加密错误 */
	public static final int SAR_RSADECERR = 0x0A000019; /* RSA解密错误 */
	public static final int SAR_HASHNOTEQUALERR = 0x0A00001A; /*
														 * HASH值不相等
														 */
	public static final int SAR_KEYNOTFOUNTERR = 0x0A00001B; /* 密钥未发现 */
	public static final int SAR_CERTNOTFOUNTERR = 0x0A00001C; /* 证书未发现 */
	public static final int SAR_NOTEXPORTERR = 0x0A00001D; /* 对象未导出 */
	/**
	 * SAR_DECRYPTPADERR through SAR_KEYINFOTYPEERR have no description, but their values 0x1E to
	 * 0x21 keep the same running index.
	 */
	public static final int SAR_DECRYPTPADERR = 0x0A00001E;
	public static final int SAR_MACLENERR = 0x0A00001F;
	public static final int SAR_BUFFER_TOO_SMALL = 0x0A000020;
	public static final int SAR_KEYINFOTYPEERR = 0x0A000021;
	public static final int SAR_NOT_EVENTERR = 0x0A000022; /* 无事件 */
	public static final int SAR_DEVICE_REMOVED = 0x0A000023; /* 设备已移除 */
	public static final int SAR_PIN_INCORRECT = 0x0A000024; /* PIN不正确 */
	public static final int SAR_PIN_LOCKED = 0x0A000025; /* PIN被锁死 */
	public static final int SAR_PIN_INVALID = 0x0A000026; /* PIN无效 */
	public static final int SAR_PIN_LEN_RANGE = 0x0A000027; /* PIN长度错误 */
	public static final int SAR_USER_ALREADY_LOGGED_IN = 0x0A000028; /* 用户已登录 */
	public static final int SAR_USER_PIN_NOT_INITIALIZED = 0x0A000029; /*
																 * 没有初始化用户口令
																 */
	public static final int SAR_USER_TYPE_INVALID = 0x0A00002A; /* 用户类型无效 */
	public static final int SAR_APPLICATION_NAME_INVALID = 0x0A00002B; /*
																 * 应用名称无效
																 */
	public static final int SAR_APPLICATION_EXISTS = 0x0A00002C; /* 应用已经存在 */
	public static final int SAR_USER_NOT_LOGGED_IN = 0x0A00002D; /* 用户没有登录 */
	public static final int SAR_APPLICATION_NOT_EXISTS = 0x0A00002E; /* 应用不存在 */
	public static final int SAR_FILE_ALREADY_EXIST = 0x0A00002F; /* 文件已经存在 */
	public static final int SAR_NO_ROOM = 0x0A000030; /* 空间不足 */
	public static final int SAR_FILE_NOT_EXIST = 0x0A000031; /* 文件不存在 */
	public static final int SAR_REACH_MAX_CONTAINER_COUNT = 0x0A000032; /* 已达到最大可管理容器数 */
	
	/**
	 * These six continue the index at 0x33 to 0x38 but use the 0x0B prefix. A test such as (code &
	 * 0xFF000000) == 0x0A000000 matches every failure code above and none of these, so
	 * SAR_SECURITY_INVALID is 0x0B000033, not 0x0A000033.
	 */
	public static final int SAR_SECURITY_INVALID		 		=0x0B000033;			//安全状态无效
	public static final int SAR_OFFSET_VOER_FILE				=0x0B000034;			//文件操作超出文件边界
	public static final int SAR_CONTAINER_NOT_FOUND    		=0x0B000035;  
	public static final int SAR_CONTAINER_EXIST				=0x0B000036;  
	public static final int SAR_AUTH_LOCKED					=0x0B000037;  
	public static final int SAR_ECCENCERR						=0x0B000038;  

	/**
	 * Each symmetric ID is a family bit ORed with a mode bit: 0x100, 0x200 or 0x400 for the
	 * family, and 0x01, 0x02, 0x04, 0x08 or 0x10 for the mode. For example, SGD_SM4_CBC = 0x400 |
	 * 0x02 = 0x402, and (id & 0xFF) gives the same mode value in every family.
	 */
	public static final int SGD_SM1_ECB = 0x00000101;
	public static final int SGD_SM1_CBC = 0x00000102;
	public static final int SGD_SM1_CFB = 0x00000104;
	public static final int SGD_SM1_OFB = 0x00000108;
	public static final int SGD_SM1_MAC = 0x00000110;
	public static final int SGD_SSF33_ECB = 0x00000201;
	public static final int SGD_SSF33_CBC = 0x00000202;
	public static final int SGD_SSF33_CFB = 0x00000204;
	public static final int SGD_SSF33_OFB = 0x00000208;
	public static final int SGD_SSF33_MAC = 0x00000210;
	public static final int SGD_SM4_ECB = 0x00000401;
	public static final int SGD_SM4_CBC = 0x00000402;
	public static final int SGD_SM4_CFB = 0x00000404;
	public static final int SGD_SM4_OFB = 0x00000408;
	public static final int SGD_SM4_MAC = 0x00000410;
	/**
	 * SGD_RSA is 0x10000, and the three SGD_SM2_ values share 0x20000 with the distinct bits
	 * 0x100, 0x200 and 0x400 above it, so none of them overlaps the symmetric IDs, which stay
	 * below 0x1000.
	 */
	public static final int SGD_RSA = 0x00010000;
	public static final int SGD_SM2_1 = 0x00020100;
	public static final int SGD_SM2_2 = 0x00020200;
	public static final int SGD_SM2_3 = 0x00020400;
	/**
	 * The digest IDs are the single bits 1, 2 and 4, the same values as the low mode bits of the
	 * symmetric IDs, so a bare number only has meaning with the parameter it is passed to, such as
	 * ulAlgorithmID of SKF_DigestInit.
	 */
	public static final int SGD_SM3 = 0x00000001;
	public static final int SGD_SHA1 = 0x00000002;
	public static final int SGD_SHA256 = 0x00000004;

	/**
	 * The absent state is zero, so a freshly allocated int[1] that nothing writes to reads as
	 * DEV_ABSENT_STATE.
	 */
	public static final int DEV_ABSENT_STATE = 0x00;
	public static final int DEV_PRESENT_STATE = 0x01;
	public static final int DEV_UNKNOW_STATE = 0x02;

	/**
	 * Administrator 0x01 and user 0x10 are separate bits, so 0x11 covers both.
	 * SECURE_EVERYONE_ACCOUNT (0xFF) contains both bits and SECURE_NEVER_ACCOUNT (0x00) contains
	 * neither.
	 */
	public static final int SECURE_NEVER_ACCOUNT = 0x00;
	public static final int SECURE_ADM_ACCOUNT = 0x01;
	public static final int SECURE_USER_ACCOUNT = 0x10;
	public static final int SECURE_EVERYONE_ACCOUNT = 0xFF;
	
	/**
	 * These PIN types number the administrator 0 and the user 1, unlike the access bits above
	 * where the administrator is 0x01, so the two sets are not interchangeable.
	 */
	public static final int ADMIN_TYPE = 0;
	public static final int USER_TYPE = 1;
	

	/**
	 * Members without an access modifier are package-private. Only code in com.talbevel.mtoken can
	 * call them.
	 */
	abstract int SKF_WaitForDevEvent(byte[] szDevName, int[] pulDevNameLen,
			int[] pulEvent);

	abstract int SKF_CancelWaitForDevEvent();

	/**
	 * Device names come back in the caller's List<String> rather than in a byte buffer, with an
	 * int[] size beside it; bPresent is an int, not a boolean.
	 */
	public abstract int SKF_EnumDev(int bPresent, List<String> szNameList,
			int[] pulSize);

	/**
	 * The connected device's handle can only come back through the caller's int[] phDev, and that
	 * int is the type every hDev parameter below takes.
	 */
	public abstract int SKF_ConnectDev(String szName,
			int[] phDev);

	public abstract int SKF_DisConnectDev( int hDev);

	abstract int SKF_GetDevState(String szDevName, int[] pulDevState);

	abstract int SKF_SetLabel(int hDev, byte[] szLabel);

	public abstract int SKF_GetDevInfo( int hDev,
			byte[] pDevInfo);

	/**
	 * The result is returned as a String, so no SAR_ status can be reported through the return
	 * value of this method.
	 */
	public abstract String SKF_GetDevNumber( int hDev);

	abstract int SKF_LockDev( int hDev, int ulTimeOut);

	abstract int SKF_UnlockDev( int hDev);

	/**
	 * The command length is passed separately from pbCommand, and the output length comes back
	 * through pulDataLen. pbData has to be allocated by the caller, since a Java array cannot be
	 * resized in place.
	 */
	abstract int SKF_Transmit( int hDev, byte[] pbCommand,
			int ulCommandLen, byte[] pbData, int[] pulDataLen);

	abstract int SKF_ChangeDevAuthKey( int hDev,
			byte[] pbKeyValue, int ulKeyLen);

	abstract int SKF_DevAuth( int hDev,
			byte[] pbAuthData, int ulLen);

	/**
	 * PINs are passed as Strings, and pulRetryCount lets a count come back alongside the int
	 * status.
	 */
	public abstract int SKF_ChangePIN( int hApplication,
			int ulPINType, String szOldPin, String szNewPin,
			int[] pulRetryCount);

	/**
	 * pbDefaultPin is an int[] rather than a byte[], so it returns an int, not PIN bytes.
	 */
	abstract int SKF_GetPINInfo( int hApplication, int ulPINType,
			int[] pulMaxRetryCount, int[] pulRemainRetryCount,
			int[] pbDefaultPin);

	public abstract int SKF_VerifyPIN( int hApplication,
			int ulPINType, String szPIN, int[] pulRetryCount);

	public abstract int SKF_UnblockPIN( int hApplication,
			String szAdminPIN, String szNewUserPIN, int[] pulRetryCount);
	
	public abstract int SKF_RemoteUnblockPIN( int hApplication,
			byte[] pRandom, int nRandomLen, int[] pulRetryCount);

	public abstract int SKF_ClearSecureState( int hApplication);

	/**
	 * SKF_EncryptInit_JNA has the same parameter list as SKF_EncryptInit below, and
	 * SKF_DecryptInit_JNA matches SKF_DecryptInit, so the pairs differ only by name in this class.
	 */
	public abstract int SKF_EncryptInit_JNA( int hKey, byte[] encryptParam);

	public abstract int SKF_DecryptInit_JNA( int hKey, byte[] decryptParam);
	
	/**
	 * Each PIN String comes with an explicit length (admPinLen, userPinLen). createFileRights is
	 * an int that can hold the SECURE_ values above, and the new handle comes back in
	 * phApplication.
	 */
	public abstract int SKF_CreateApplication( int hDev, String szAppName, String szAdminPin,
			int admPinLen,  String szUserPin, int userPinLen,
			int createFileRights,  int[] phApplication);

	public abstract int SKF_EnumApplication( int hDev, List<String> szAppName, int[] pulSize);

	public abstract int SKF_DeleteApplication( int hDev,
			String szAppName);

	public abstract int SKF_OpenApplication( int hDev, String szAppName,
			int[] phApplication);

	public abstract int SKF_CloseApplication( int hApplication);

	public abstract int SKF_CreateFile( int hApplication,
			 String szFileName,  int ulFileSize,
			int defaultReadRights, int defaultWriteRights);

	public abstract int SKF_DeleteFile( int hApplication,
			String szFileName);

	public abstract int SKF_EnumFiles( int hApplication,
			List<String> szFileList, int[] pulSize);

	public abstract int SKF_GetFileInfo( int hApplication,
			String szFileName,  int[] pulFileInfo);

	/**
	 * The offset and requested size are plain ints, while data and result are separate outputs the
	 * caller allocates before the call.
	 */
	public abstract int SKF_ReadFile( int hApplication,
			String szFileName,  int ulOffset,
			 int ulSize, byte[] data, int[] result);

	public abstract int SKF_WriteFile( int hApplication,
			String szFileName, int ulOffset, byte[] pbData, int ulSize);

	public abstract int SKF_CreateContainer( int hApplication,
			String szContainerName, int[] phContainer);

	abstract int SKF_DeleteContainer( int hApplication,
			String szContainerName);

	public abstract int SKF_EnumContainer( int hApplication,
			List<String> szContainerList, int[] pulSize);

	public abstract int SKF_OpenContainer( int hApplication,
			String szContainerName, int[] phContainer);

	public abstract int SKF_CloseContainer( int hContainer);

	abstract int SKF_GetContainerType( int hContainer,
			int[] pulContainerType);

	public abstract int SKF_ImportCertificate( int hContainer,
			int bSignFlag, byte[] pbCert, int ulCertLen);

	/**
	 * pulCertLen is an int[], where SKF_ImportCertificate takes a plain int length, because the
	 * exported length has to come back to the caller.
	 */
	public abstract int SKF_ExportCertificate( int hContainer,
			int bSignFlag, byte[] pbCert, int[] pulCertLen);

	public abstract int SKF_GenRandom( int hDev, byte[] pbRandom, int ulRandomLen);

	/**
	 * Key material comes back only through pBlob, with no length out parameter, so the caller's
	 * allocation fixes the available size.
	 */
	public abstract int SKF_GenRSAKeyPair( int hContainer,
			int ulBitsLen, byte[] pBlob);

	public abstract int SKF_ImportRSAKeyPair( int hContainer,
			int ulSymAlgId, byte[] pbWrappedKey, int ulWrappedKeyLen,
			byte[] pbEncryptedData, int ulEncryptedDataLen);

	public abstract int SKF_RSASignData( int hContainer, byte[] pbData,
			int ulDataLen, byte[] pbSignature, int[] pulSigLen);

	/**
	 * Adds the selectors uDigestID and uKeyID to the parameters of SKF_RSASignData; both methods
	 * report the signature length through pulSigLen.
	 */
	public abstract int SKF_RSASignEx( int hContainer,
			 int uDigestID, int uKeyID,
			byte[] pbData, int ulDataLen, byte[] pbSignature, int[] pulSigLen);

	public abstract int SKF_RSAVerify( int hContainer,
			byte[] pRSAPubKeyBlob, byte[] pbData, int ulDataLen,
			byte[] pbSignature, int ulSigLen);

	public abstract int SKF_RSADecrypt( int hContainer,
			 int bSignFlag, byte[] pbEncryptedData,
			int ulEncryptedLen, byte[] pbData, int[] pulDataLen);

	abstract int SKF_RSAExportSessionKey( int hContainer,
			int ulAlgId, byte[] pPubKey, byte[] pbData,
			int[] pulDataLen, byte[] phSessionKey);

	public abstract int SKF_ExtRSAEncrypt( int hDev,
			byte[] pRSAPubKeyBlob, byte[] pbData, int ulDataLen,
			byte[] pbEncryptedData, int[] pulEncryptedLen);

	public abstract int SKF_RSAPrvKeyDecrypt( int hContainer,
			byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbPlainText,
			int[] pulPlainTextLen);

	
	public abstract int SKF_GenECCKeyPair( int hContainer,
			 int ulAlgID, byte[] pBlob);
	
    public abstract int SKF_ImportECCKeyPair( int hContainer,
    		byte[] pbEncryptedKeyPair);
    
    /**
     * Unlike the RSA signing methods, this has no length out parameter for pSignature, so the
     * caller has to size that buffer before the call.
     */
    public abstract int SKF_ECCSignData( int hContainer,
    		byte[] pData, int ulDataLen, byte[] pSignature);
    
    public abstract int SKF_SignDataToPKCS7( int hApplication,
    		 int hDigestAlgorithm,
    		byte[] pbData, int ulDataLen, int bSign, byte[] pSignature,
    		int[] ulSignDataLen);
    
    public abstract int SKF_ECCVerify( int hContainer,
    		byte[] pPublicKeyBlob, byte[] pbData, int ulDataLen, byte[] pbSignature);
    
    public abstract int SKF_ECCExportSessionKey( int hContainer,
    		int ulAlgId, byte[] pPublicKeyBlob, byte[] pEccSessionKeyData, int[] pulEccSessionKeyDataLen);
    
    /**
     * The agreement handle comes back only through phAgreementHandle. SKF_GenerateKeyWithECC below
     * takes an int hAgreementHandle, so the value read from that array is what gets passed on.
     */
    public abstract int SKF_GenerateAgreementDataWithECC( int hContainer,
    		int ulAlgId, byte[] pbSponsorID , byte[] pSponsorTempPubKeyBlob, int ulIDLen, int[] phAgreementHandle);
    
    public abstract int SKF_GenerateAgreementDataAndKeyWithECC(int hContainer, int ulAlgId, byte[] pbResponseID,
    		byte[] pbSponsorID, byte[] pSponsorPubKeyBlob, byte[] pSponsorTempPubKeyBlob, int ulIDLen, 
    		byte[] pResponseTempPubKeyBlob, int ulANIDLen, int[] phKey);
    
    /**
     * The resulting key handle comes back in phKeyHandle, the same int type the hKey parameters of
     * the cipher methods take.
     */
    public abstract int SKF_GenerateKeyWithECC( int hAgreementHandle,
    		byte[] pResponseTempPubKeyBlob, byte[] pResponseID, byte[] pSponsorID, int ulIDLen, int[] phKeyHandle);
    
    public abstract int SKF_ExportPublicKey( int hContainer,
    		int bSignFlag, byte[] paucBlob, int[] puiBlobLen);
    
    public abstract int SKF_ExtECCEncrypt( int hDev,
    		byte[] pECCPubKeyBlob, byte[] pbPlainText, int ulPlainTextLen, byte[] pbCipherText);
    
    public abstract int SKF_ECCPrvKeyDecrypt( int hContainer,
    		byte[] pbCipherText, byte[] pbPlainText,
    		int[] pulPlainTextLen);
    
    /**
     * The wrapped key comes with an explicit length ulWrappedLen, and the imported key's handle
     * comes back through phKey.
     */
    public abstract int SKF_ImportSessionKey( int hContainer,
    		int ulAlgID, byte[] pbWrappedData,int ulWrappedLen, int[] phKey);
    
    /**
     * SKF_Encrypt, SKF_EncryptUpdate and SKF_EncryptFinal each have a _Soft twin with an identical
     * parameter list, and the decrypt methods below follow the same pattern.
     */
    public abstract int SKF_EncryptInit(int hKey,byte[] pEncryptParam);
    
    public abstract int SKF_Encrypt(int hKey,byte[] pbData,int ulDataLen,byte[] pbEncryptedData,int[] pulEncryptedLen);
    
    public abstract int SKF_Encrypt_Soft(int hKey,byte[] pbData,int ulDataLen,byte[] pbEncryptedData,int[] pulEncryptedLen);
    
    public abstract int SKF_EncryptUpdate(int hKey,byte[] pbData,int ulDataLen,byte[] pbEncryptedData,int[] pulEncryptedLen);
    
    public abstract int SKF_EncryptUpdate_Soft(int hKey,byte[] pbData,int ulDataLen,byte[] pbEncryptedData,int[] pulEncryptedLen);
    
    public abstract int SKF_EncryptFinal(int hKey,byte[] pbEncryptedData,int[] pulEncryptedDataLen);
    
    public abstract int SKF_EncryptFinal_Soft(int hKey,byte[] pbEncryptedData,int[] pulEncryptedDataLen);
    
    public abstract int SKF_DecryptInit(int hKey,byte[] pDecryptParam);
    
    public abstract int SKF_Decrypt(int hKey,byte[] pbEncryptedData,int ulEncryptedLen,byte[] pbData,int[] pulDataLen);
    
    public abstract int SKF_Decrypt_Soft(int hKey,byte[] pbEncryptedData,int ulEncryptedLen,byte[] pbData,int[] pulDataLen);
    
    public abstract int SKF_DecryptUpdate(int hKey,byte[] pbEncryptedData,int ulEncryptedLen,byte[] pbData,int[] pulDataLen);
    
    public abstract int SKF_DecryptUpdate_Soft(int hKey,byte[] pbEncryptedData,int ulEncryptedLen,byte[] pbData,int[] pulDataLen);
    
    public abstract int SKF_DecryptFinal(int hKey,byte[] pbData,int[] pulDataLen);
    
    public abstract int SKF_DecryptFinal_Soft(int hKey,byte[] pbData,int[] pulDataLen);
    
    /**
     * Beside the device handle and algorithm ID, this takes pPubKey and pID with ulIDLen, and
     * returns a digest handle through phHash. SKF_Digest, SKF_DigestUpdate and SKF_DigestFinal
     * take that handle as a plain int hHash.
     */
    public abstract int SKF_DigestInit(int hDev,int ulAlgorithmID,byte[] pPubKey,byte[] pID,int ulIDLen,int[] phHash);
    
    public abstract int SKF_Digest(int hHash,byte[] pbData,int ulDataLen,byte[] pbHashData,int[] pulHashLen);
    
    /**
     * There is no output here; only SKF_Digest and SKF_DigestFinal hand back hash bytes and a
     * length.
     */
    public abstract int SKF_DigestUpdate(int hHash,byte[] pbData,int ulDataLen);
    
    public abstract int SKF_DigestFinal(int hHash,byte[] pbHashData,int[] pulHashLen);
    
    /**
     * Takes a key handle and an IV, and returns a MAC handle through phMessageMac, which is the
     * int that SKF_Mac, SKF_MacUpdate and SKF_MacFinal take.
     */
    public abstract int SKF_MacInit(int hKey, byte[] pucIV, int[] phMessageMac);
    
    public abstract int SKF_Mac(int hMessageMac, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacDataLen);
    
    /**
     * As with SKF_DigestUpdate, there is no output; only SKF_Mac and SKF_MacFinal return MAC bytes
     * and their length.
     */
    public abstract int SKF_MacUpdate(int hMessageMac, byte[] pbData, int ulDataLen);
    
    public abstract int SKF_MacFinal(int hMessageMac, byte[] pbMacData, int[] pulMacDataLen);
    
    /**
     * Takes any int, so nothing in the types ties it to handles from SKF_DigestInit, SKF_MacInit
     * or the key methods.
     */
    public abstract int SKF_CloseHandle(int handle);
    
    /**
     * Takes raw key bytes and an ulAlgID of the SGD_ kind, and returns a handle through phKey, the
     * same int type the hKey parameters above take.
     */
    public abstract int SKF_SetSymmKey(int hDev, byte[] pbKey, int ulAlgID, int[] phKey);
}
