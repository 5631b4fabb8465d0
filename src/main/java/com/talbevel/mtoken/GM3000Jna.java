/*
 * Wraps a native GM3000 token library, loaded through JNA, behind the SKF_ methods of GM3000Lib.
 * The library path lives in the static libAddress. The no-argument constructor extracts a bundled
 * .dll or .so into a fresh temp directory and points libAddress at it, while the other constructor
 * takes a caller's path. The nested CLibrary interface reads libAddress once, when its INSTANCE is
 * first touched, so the path must be set before any method that calls the native side runs. Many
 * methods forward their arguments unchanged. Name-taking ones add a NUL terminator, the Enum
 * methods split the returned multi-string into a List, and getInstance keeps one shared object.
 */
package com.talbevel.mtoken;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Methods declared synchronized lock on this object, so calls through one instance run one at a
 * time. Separate instances share the same static native binding but not a lock.
 */
public class GM3000Jna extends GM3000Lib {

    /**
     * Single object handed out by both getInstance overloads; whichever overload runs first
     * creates it and so decides how libAddress was chosen.
     */
    private static GM3000Lib gm3000 = null;
    /**
     * Path given to Native.loadLibrary when CLibrary is initialized; written by either constructor
     * or by GetLib. Writes after the first native call have no effect, because INSTANCE is already
     * loaded by then.
     */
    private static String libAddress = null;

    /**
     * Only records the path for the later CLibrary load and extracts nothing. The field is static,
     * so a second object built with another path before the first native call replaces the earlier
     * path.
     */
    public GM3000Jna(String dllPath) {
        libAddress = dllPath;
    }

    /**
     * Extracts the bundled library for this OS and data model and sets libAddress to the extracted
     * file. Exceptions from GetLib are printed, not thrown, so construction returns normally even
     * when extraction fails.
     */
    public GM3000Jna() {
        try {
            GetLib();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized int SKF_CancelWaitForDevEvent() {

        return SAR_OK;
    }

    public synchronized int SKF_ChangeDevAuthKey(int hDev, byte[] pbKeyValue, int ulKeyLen) {
        return SAR_OK;
    }

    /**
     * Each PIN gets a trailing NUL and is turned into bytes by getBytes(), which uses the platform
     * default charset, so the native side receives C strings. pulRetryCount is passed as a pointer
     * for the native side to write into, so it needs at least one element.
     */
    public synchronized int SKF_ChangePIN(int hApplication, int ulPINType, String oldPin, String newPin,
            int[] pulRetryCount) {
        oldPin += "\0";
        newPin += "\0";
        return CLibrary.INSTANCE.SKF_ChangePIN(hApplication, ulPINType, oldPin.getBytes(), newPin.getBytes(),
                pulRetryCount);
    }

    public synchronized int SKF_ClearSecureState(int hApplication) {
        return SAR_OK;

    }

    /**
     * The handle comes from phApplication[0] of SKF_OpenApplication; nothing on the Java side
     * tracks which handles are open.
     */
    public synchronized int SKF_CloseApplication(int hApplication) {
        return CLibrary.INSTANCE.SKF_CloseApplication(hApplication);
    }

    public synchronized int SKF_CloseContainer(int hContainer) {
        return CLibrary.INSTANCE.SKF_CloseContainer(hContainer);
    }

    public synchronized int SKF_CloseHandle(int hHandle) {

        return SAR_OK;
    }

    /**
     * The NUL is appended before getBytes() because a byte[] argument, unlike a JNA String
     * argument, gets no terminator of its own. A name from SKF_EnumDev can be passed as is. phDev
     * is passed as a pointer so the native side can write the device handle into phDev[0], the
     * hDev that later calls take.
     */
    public synchronized int SKF_ConnectDev(String szName, int[] phDev) {
        szName += "\0";
        return CLibrary.INSTANCE.SKF_ConnectDev(szName.getBytes(), phDev);
    }

    public synchronized int SKF_CreateApplication(int hDev,
            String szAppName,
            String szAdminPin,
            int dwAdminPinRetryCount,
            String szUserPin,
            int dwUserPinRetryCount,
            int dwCreateFileRights, int[] phApplication) {
        return SAR_OK;
    }

    /**
     * Unlike the NUL-appending methods, szFileName goes to the native side as a Java String, which
     * JNA converts into a NUL-terminated C string itself.
     */
    public synchronized int SKF_CreateFile(int hApplication, String szFileName, int ulFileSize, int ulReadRights,
            int ulWriteRights) {
        return CLibrary.INSTANCE.SKF_CreateFile(hApplication, szFileName, ulFileSize, ulReadRights, ulWriteRights);
    }

    /**
     * One-shot form; no Java state is kept, so the key handle is the only link to earlier calls
     * such as SKF_DecryptInit.
     */
    public synchronized int SKF_Decrypt(int hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData,
            int[] pulDataLen) {

        return CLibrary.INSTANCE.SKF_Decrypt(hKey, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen);

    }

    public synchronized int SKF_Decrypt_Soft(int hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData,
            int[] pulDataLen) {

        return CLibrary.INSTANCE.SKF_Decrypt_Soft(hKey, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen);
    }

    /**
     * Any state carried between SKF_DecryptInit, SKF_DecryptUpdate and this call lives in the
     * native library under hKey, since the wrapper keeps none. Init therefore has to reach the
     * native side before Update and Final on the same handle.
     */
    public synchronized int SKF_DecryptFinal(int hKey, byte[] pbDecryptedData, int[] pulDecryptedDataLen) {

        return CLibrary.INSTANCE.SKF_DecryptFinal(hKey, pbDecryptedData, pulDecryptedDataLen);
    }

    public synchronized int SKF_DecryptFinal_Soft(int hKey, byte[] pbDecryptedData, int[] pulDecryptedDataLen) {

        return CLibrary.INSTANCE.SKF_DecryptFinal_Soft(hKey, pbDecryptedData, pulDecryptedDataLen);
    }

    /**
     * DecryptParam is passed as a raw byte block; its layout is whatever the native function
     * expects, and the wrapper does not check it.
     */
    public synchronized int SKF_DecryptInit(int hKey, byte[] DecryptParam) {

        return CLibrary.INSTANCE.SKF_DecryptInit(hKey, DecryptParam);
    }

    /**
     * pbData's array length is the size of the native output buffer, because JNA hands the native
     * side memory the size of the Java array.
     */
    public synchronized int SKF_DecryptUpdate(int hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData,
            int[] pulDataLen) {

        return CLibrary.INSTANCE.SKF_DecryptUpdate(hKey, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen);
    }

    public synchronized int SKF_DecryptUpdate_Soft(int hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData,
            int[] pulDataLen) {

        return CLibrary.INSTANCE.SKF_DecryptUpdate_Soft(hKey, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen);
    }

    public synchronized int SKF_DeleteApplication(int hDev, String szAppName) {
        return SAR_OK;
    }

    public synchronized int SKF_DeleteContainer(int hApplication, String szContainerName) {

        return SAR_OK;
    }

    public synchronized int SKF_DeleteFile(int hApplication, String szFileName) {

        return CLibrary.INSTANCE.SKF_DeleteFile(hApplication, szFileName);
    }

    public synchronized int SKF_DevAuth(int hDev, byte[] pbAuthData, int ulLen) {
        return SAR_OK;
    }

    /**
     * One-shot hashing on a handle from SKF_DigestInit; the wrapper itself holds no hash state.
     */
    public synchronized int SKF_Digest(int hHash, byte[] pbData, int ulDataLen, byte[] pbHashData, int[] pulHashLen) {

        return CLibrary.INSTANCE.SKF_Digest(hHash, pbData, ulDataLen, pbHashData, pulHashLen);
    }

    public synchronized int SKF_DigestFinal(int hHash, byte[] pHashData, int[] pulHashLen) {

        return CLibrary.INSTANCE.SKF_DigestFinal(hHash, pHashData, pulHashLen);
    }

    /**
     * The new hash handle is written through phHash into phHash[0], and SKF_DigestUpdate,
     * SKF_DigestFinal and SKF_Digest take that value as hHash.
     */
    public synchronized int SKF_DigestInit(int hDev, int ulAlgID, byte[] pPubKey, byte[] pucID, int ulIDLen,
            int[] phHash) {

        return CLibrary.INSTANCE.SKF_DigestInit(hDev, ulAlgID, pPubKey, pucID, ulIDLen, phHash);
    }

    public synchronized int SKF_DigestUpdate(int hHash, byte[] pbData, int ulDataLen) {

        return CLibrary.INSTANCE.SKF_DigestUpdate(hHash, pbData, ulDataLen);
    }

    /**
     * Takes the hDev from SKF_ConnectDev.
     */
    public synchronized int SKF_DisConnectDev(int hDev) {
        return CLibrary.INSTANCE.SKF_DisConnectDev(hDev);
    }

    public synchronized int SKF_ECCExportSessionKey(int hContainer, int ulAlgId, byte[] pPubKey, byte[] pData,
            int[] phSessionKey) {
        // phSessionKey is an int[] so the native side can write a handle value back into it
        // through a pointer.
        return CLibrary.INSTANCE.SKF_ECCExportSessionKey(hContainer, ulAlgId, pPubKey, pData, phSessionKey);
    }

    public synchronized int SKF_ECCSignData(int hContainer, byte[] pbData, int ulDataLen, byte[] pSignature) {

        return CLibrary.INSTANCE.SKF_ECCSignData(hContainer, pbData, ulDataLen, pSignature);
    }

    /**
     * ulKeySpec and ulDetached go through as plain ints. OutData's length fixes the native buffer
     * size, and OutDataLen is the one-element slot the native side can update.
     */
    public synchronized int SKF_SignDataToPKCS7(int hContainer, int ulKeySpec, byte[] InData, int ulInDataLen,
            int ulDetached,
            byte[] OutData, int[] OutDataLen) {

        return CLibrary.INSTANCE.SKF_SignDataToPKCS7(hContainer, ulKeySpec, InData, ulInDataLen, ulDetached,
                OutData, OutDataLen);
    }

    public synchronized int SKF_ECCVerify(int hDev, byte[] pECCPubKeyBlob, byte[] pbData, int ulDataLen,
            byte[] pSignature) {

        return CLibrary.INSTANCE.SKF_ECCVerify(hDev, pECCPubKeyBlob, pbData, ulDataLen, pSignature);
    }

    /**
     * Shares the Init/Update/Final pattern of the decrypt methods; state between calls belongs to
     * the native library under hKey.
     */
    public synchronized int SKF_Encrypt(int hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData,
            int[] pulEncryptedLen) {

        return CLibrary.INSTANCE.SKF_Encrypt(hKey, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen);
    }

    public synchronized int SKF_Encrypt_Soft(int hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData,
            int[] pulEncryptedLen) {

        return CLibrary.INSTANCE.SKF_Encrypt_Soft(hKey, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen);
    }

    public synchronized int SKF_EncryptFinal(int hKey, byte[] pbEncryptedData, int[] ulEncryptedDataLen) {

        return CLibrary.INSTANCE.SKF_EncryptFinal(hKey, pbEncryptedData, ulEncryptedDataLen);
    }

    public synchronized int SKF_EncryptFinal_Soft(int hKey, byte[] pbEncryptedData, int[] ulEncryptedDataLen) {

        return CLibrary.INSTANCE.SKF_EncryptFinal_Soft(hKey, pbEncryptedData, ulEncryptedDataLen);
    }

    public synchronized int SKF_EncryptInit(int hKey, byte[] EncryptParam) {

        return CLibrary.INSTANCE.SKF_EncryptInit(hKey, EncryptParam);
    }

    public synchronized int SKF_EncryptInit_JNA(int hKey, byte[] EncryptParam) {
        return CLibrary.INSTANCE.SKF_EncryptInit_JNA(hKey, EncryptParam);
    }

    public synchronized int SKF_DecryptInit_JNA(int hKey, byte[] EncryptParam) {
        return CLibrary.INSTANCE.SKF_DecryptInit_JNA(hKey, EncryptParam);
    }

    public synchronized int SKF_EncryptUpdate(int hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData,
            int[] pulEncryptedLen) {

        return CLibrary.INSTANCE.SKF_EncryptUpdate(hKey, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen);
    }

    public synchronized int SKF_EncryptUpdate_Soft(int hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData,
            int[] pulEncryptedLen) {

        return CLibrary.INSTANCE.SKF_EncryptUpdate_Soft(hKey, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen);
    }

    /**
     * The native side fills a 4096-byte buffer, with size[0] giving it the capacity. The loop then
     * treats size[0] after the call as the count of filled bytes and scans no further. Names are
     * appended to appList, and pulSize[0] becomes appList.size(), which also counts any entries
     * the list already held. On a status other than SAR_OK, neither the list nor pulSize is
     * touched.
     */
    public synchronized int SKF_EnumApplication(int hDev, List<String> appList, int[] pulSize) {
        byte[] buff = new byte[4096];
        int size[] = new int[1];
        size[0] = buff.length;
        int rtn = CLibrary.INSTANCE.SKF_EnumApplication(hDev, buff, size);
        if (rtn == SAR_OK) {
            int index = 0;
            // the buffer holds NUL-separated names
            for (int i = 0; i < size[0]; i++) {
                if (buff[i] == 0) {
                    // A NUL right at index is an empty run and adds nothing. For "A\0B\0\0" with
                    // size 5, the NULs at 1 and 3 add "A" and "B", and the NUL at 4 meets index ==
                    // 4 and adds nothing.
                    if (index != i) {
                        byte[] appName = new byte[i - index];
                        System.arraycopy(buff, index, appName, 0, i - index);
                        // new String decodes the name bytes with the platform default charset.
                        appList.add(new String(appName));
                        index = i + 1;
                    }
                }
            }
            pulSize[0] = appList.size();
            return rtn;
        } else {
            return rtn;
        }
    }

    /**
     * Same buffer protocol and NUL splitting as SKF_EnumApplication, here for the container names
     * under hApplication. Each name can then be passed to SKF_OpenContainer.
     */
    public synchronized int SKF_EnumContainer(int hApplication, List<String> containerList, int[] pulSize) {
        byte[] buff = new byte[4096];
        int size[] = new int[1];
        size[0] = buff.length;
        int rtn = CLibrary.INSTANCE.SKF_EnumContainer(hApplication, buff, size);
        if (rtn == SAR_OK) {
            int index = 0;
            for (int i = 0; i < size[0]; i++) {
                if (buff[i] == 0) {
                    if (index != i) {
                        byte[] containerName = new byte[i - index];
                        System.arraycopy(buff, index, containerName, 0, i - index);
                        containerList.add(new String(containerName));
                        index = i + 1;
                    }
                }
            }
            pulSize[0] = containerList.size();
            return rtn;
        } else {
            return rtn;
        }
    }

    /**
     * bPresent is passed to the native side unchanged. A final name with no NUL inside the first
     * size[0] bytes is never added, because names are only emitted when a NUL is reached.
     */
    public synchronized int SKF_EnumDev(int bPresent, List<String> devList, int[] pulSize) {
        byte[] buff = new byte[4096];
        int size[] = new int[1];
        size[0] = buff.length;
        int rtn = CLibrary.INSTANCE.SKF_EnumDev(bPresent, buff, size);
        if (rtn == SAR_OK) {
            int index = 0;
            // index marks where the current name starts. It moves past each NUL that ends a name.
            for (int i = 0; i < size[0]; i++) {
                if (buff[i] == 0) {
                    if (index != i) {
                        byte[] name = new byte[i - index];
                        System.arraycopy(buff, index, name, 0, i - index);
                        devList.add(new String(name));
                        index = i + 1;
                    }
                }
            }
            pulSize[0] = devList.size();
            return rtn;
        } else {
            return rtn;
        }
    }

    /**
     * Same splitting as the other Enum methods. The names are later given as szFileName to the
     * file methods, which pass them as JNA Strings.
     */
    public synchronized int SKF_EnumFiles(int hApplication, List<String> fileList, int[] pulSize) {
        byte[] buff = new byte[4096];
        int size[] = new int[1];
        size[0] = buff.length;

        int rtn = CLibrary.INSTANCE.SKF_EnumFiles(hApplication, buff, size);
        if (rtn == SAR_OK) {
            int index = 0;
            for (int i = 0; i < size[0]; i++) {
                if (buff[i] == 0) {
                    if (index != i) {
                        byte[] fileName = new byte[i - index];
                        System.arraycopy(buff, index, fileName, 0, i - index);
                        fileList.add( new String(fileName));
                        index = i + 1;
                    }
                }
            }
            pulSize[0] = fileList.size();
            return rtn;
        } else {
            return rtn;
        }
    }

    /**
     * pbCert's length sets the native buffer size; pulCertLen is the one-element slot the native
     * side can update through its pointer.
     */
    public synchronized int SKF_ExportCertificate(int hContainer, int bSignFlag, byte[] pbCert, int[] pulCertLen) {
        return CLibrary.INSTANCE.SKF_ExportCertificate(hContainer, bSignFlag, pbCert, pulCertLen);
    }

    public synchronized int SKF_ExportPublicKey(int hContainer, int bSignFlag, byte[] pbBlob, int[] pulBlobLen) {

        return CLibrary.INSTANCE.SKF_ExportPublicKey(hContainer, bSignFlag, pbBlob, pulBlobLen);
    }

    public synchronized int SKF_ExtECCEncrypt(int hDev, byte[] pECCPubKeyBlob, byte[] pbPlainText, int ulPlainTextLen,
            byte[] pCipherText) {

        return CLibrary.INSTANCE.SKF_ExtECCEncrypt(hDev, pECCPubKeyBlob, pbPlainText, ulPlainTextLen, pCipherText);
    }

    public synchronized int SKF_ECCPrvKeyDecrypt(int hContainer, byte[] pCipherText, byte[] pbData, int[] pbDataLen) {

        return CLibrary.INSTANCE.SKF_ECCPrvKeyDecrypt(hContainer, pCipherText, pbData, pbDataLen);
    }

    public synchronized int SKF_ExtRSAEncrypt(int hDev, byte[] pRSAPubKeyBlob, byte[] pbInput, int ulInputLen,
            byte[] pbOutput, int[] pulOutputLen) {

        return CLibrary.INSTANCE.SKF_ExtRSAEncrypt(hDev, pRSAPubKeyBlob, pbInput, ulInputLen, pbOutput, pulOutputLen);
    }

    public synchronized int SKF_RSAPrvKeyDecrypt(int hContainer, byte[] CipherData, int pCipherDataLen, byte[] pbData,
            int[] pbDataLen) {

        return CLibrary.INSTANCE.SKF_RSAPrvKeyDecrypt(hContainer, CipherData, pCipherDataLen, pbData, pbDataLen);
    }

    public synchronized int SKF_GenECCKeyPair(int hContainer, int ulAlgId, byte[] pBlob) {
        return CLibrary.INSTANCE.SKF_GenECCKeyPair(hContainer, ulAlgId, pBlob);
    }

    public synchronized int SKF_GenRSAKeyPair(int hContainer, int ulBitsLen, byte[] pBlob) {

        return CLibrary.INSTANCE.SKF_GenRSAKeyPair(hContainer, ulBitsLen, pBlob);
    }

    /**
     * Checks the request in Java before any native call. A length over 1024 returns 1, and an
     * array shorter than the length returns 2, both without touching pbRandom. For example,
     * ulRandomLen 16 with a 16-byte array passes both checks and goes to the native side. A null
     * pbRandom with a length up to 1024 throws NullPointerException at the second check.
     */
    public synchronized int SKF_GenRandom(int hDev, byte[] pbRandom, int ulRandomLen) {

        if (ulRandomLen > 1024)
            return 1;
        if (pbRandom.length < ulRandomLen) {
            return 2;
        }
        return CLibrary.INSTANCE.SKF_GenRandom(hDev, pbRandom, ulRandomLen);
    }

    public synchronized int SKF_GenerateAgreementDataAndKeyWithECC(int hContainer, int ulAlgId,
            byte[] pSponsorECCPubKeyBlob,
            byte[] pSponsorTempECCPubKeyBlob, byte[] pTempECCPubKeyBlob, byte[] pbID, int ulIDLen, byte[] pbSponsorID,
            int ulSponsorIDLen, int[] phKeyHandle) {
        return SAR_OK;
    }

    public synchronized int SKF_GenerateAgreementDataWithECC(int hContainer, int ulAlgId, byte[] pTempECCPubKeyBlob,
            byte[] pbID,
            int ulIDLen, int[] phAgreementHandle) {
        return SAR_OK;
    }

    public synchronized int SKF_GenerateKeyWithECC(int hAgreementHandle, byte[] pECCPubKeyBlob,
            byte[] pTempECCPubKeyBlob, byte[] pbID, int ulIDLen, int[] phKeyHandle) {
        return SAR_OK;
    }

    public synchronized int SKF_GetContainerType(int hContainer, int[] pulContainerType) {
        return SAR_OK;
    }

    /**
     * Asks the native side for the device info in a 1024-byte buffer and returns 32 bytes of it as
     * a String; the native status code is not handed to the caller.
     */
    public synchronized String SKF_GetDevNumber(int hDev) {
        byte[] devinfo = new byte[1024];
        CLibrary.INSTANCE.SKF_GetDevInfo(hDev, devinfo);
        // the serial number sits at offset 162 of the device info block
        byte[] devNumber = new byte[32];
        System.arraycopy(devinfo, 162, devNumber, 0, 32);
        // All 32 bytes are decoded with the platform charset, so zero bytes after a shorter number
        // remain in the String as NUL characters.
        return new String(devNumber);
    }

    /**
     * Returns null, not "", for a null or empty array; otherwise two lowercase hex digits per
     * byte, so {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps the signed byte into 0..255, so (byte) 0xFF becomes 255 and
            // prints "ff" rather than "ffffffff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Integer.toHexString drops leading zeros, so a value below 16 gets a "0" first: 0x0A
            // yields "a", written as "0a".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * The caller sizes pDevInfo; SKF_GetDevNumber uses 1024 bytes and reads up to offset 193.
     */
    public synchronized int SKF_GetDevInfo(int hDev, byte[] pDevInfo) {
        return CLibrary.INSTANCE.SKF_GetDevInfo(hDev, pDevInfo);
    }

    public synchronized int SKF_GetDevState(String szDevName, int[] pulDevState) {
        return SAR_OK;
    }

    public synchronized int SKF_GetFileInfo(int hApplication, String szFileName, int[] pFileInfo) {
        return CLibrary.INSTANCE.SKF_GetFileInfo(hApplication, szFileName, pFileInfo);
    }

    public synchronized int SKF_GetPINInfo(int hApplication, int ulPINType, int[] pulMaxRetryCount,
            int[] pulRemainRetryCount, int[] bDefaultPin) {
        return SAR_OK;
    }

    public synchronized int SKF_ImportCertificate(int hContainer, int bSignFlag, byte[] pbCert, int ulCertLen) {

        return CLibrary.INSTANCE.SKF_ImportCertificate(hContainer, bSignFlag, pbCert, ulCertLen);
    }

    public synchronized int SKF_ImportECCKeyPair(int hContainer, byte[] pEnvelopedKeyBlob) {
        return SAR_OK;
    }

    public synchronized int SKF_ImportRSAKeyPair(int hContainer, int ulSymAlgId, byte[] pbWrappedKey,
            int ulWrappedKeyLen, byte[] pbEncryptedData, int ulEncryptedDataLen) {

        return CLibrary.INSTANCE.SKF_ImportRSAKeyPair(hContainer, ulSymAlgId, pbWrappedKey, ulWrappedKeyLen,
                pbEncryptedData, ulEncryptedDataLen);
    }

    /**
     * The handle written to phKey[0] is the kind of hKey value that the Encrypt and Decrypt
     * methods take.
     */
    public synchronized int SKF_ImportSessionKey(int hContainer, int ulAlgId, byte[] pbWrapedData, int ulWrapedLen,
            int[] phKey) {

        return CLibrary.INSTANCE.SKF_ImportSessionKey(hContainer, ulAlgId, pbWrapedData, ulWrapedLen, phKey);
    }

    public synchronized int SKF_LockDev(int hDev, int ulTimeOut) {
        return SAR_OK;
    }

    public synchronized int SKF_Mac(int hMac, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacLen) {
        return SAR_OK;
    }

    public synchronized int SKF_MacFinal(int hMac, byte[] pbMacData, int[] pulMacDataLen) {
        return SAR_OK;
    }

    public synchronized int SKF_MacInit(int hKey, byte[] pMacParam, int[] phMac) {
        return SAR_OK;
    }

    public synchronized int SKF_MacUpdate(int hMac, byte[] pbData, int ulDataLen) {
        return SAR_OK;
    }

    /**
     * NUL-terminated like SKF_ConnectDev. The handle written to phApplication[0] is what the
     * container, file, PIN and Enum methods take as hApplication.
     */
    public synchronized int SKF_OpenApplication(int hDev, String szAppName, int[] phApplication) {
        szAppName += "\0";
        return CLibrary.INSTANCE.SKF_OpenApplication(hDev, szAppName.getBytes(), phApplication);
    }

    /**
     * NUL-terminated the same way; phContainer[0] receives the hContainer used by the key,
     * certificate and signing methods.
     */
    public synchronized int SKF_OpenContainer(int hApplication, String szContainerName, int[] phContainer) {
        szContainerName += "\0";
        return CLibrary.INSTANCE.SKF_OpenContainer(hApplication, szContainerName.getBytes(), phContainer);
    }

    /**
     * Passes the name as a JNA String, which gets its terminator from JNA rather than from an
     * appended NUL.
     */
    public synchronized int SKF_CreateContainer(int hApplication, String szContainerName, int[] phContainer) {
        return CLibrary.INSTANCE.SKF_CreateContainer(hApplication, szContainerName, phContainer);
    }

    public synchronized int SKF_RSAExportSessionKey(int hContainer, int ulAlgId, byte[] pPubKey, byte[] pbData,
            int[] pulDataLen, byte[] phSessionKey) {

        return CLibrary.INSTANCE.SKF_RSAExportSessionKey(hContainer, ulAlgId, pPubKey, pbData, pulDataLen,
                phSessionKey);
    }

    public synchronized int SKF_RSASignData(int hContainer, byte[] pbData, int ulDataLen, byte[] pbSignature,
            int[] pulSignLen) {

        return CLibrary.INSTANCE.SKF_RSASignData(hContainer, pbData, ulDataLen, pbSignature, pulSignLen);
    }

    public synchronized int SKF_RSASignEx(int hContainer, int type, int ulHashAlgID, byte[] pbData, int ulDataLen,
            byte[] pbSignature, int[] pulSignLen) {

        return CLibrary.INSTANCE.SKF_RSASignEx(hContainer, type, ulHashAlgID, pbData, ulDataLen, pbSignature,
                pulSignLen);
    }

    public synchronized int SKF_RSAVerify(int hDev, byte[] pRSAPubKeyBlob, byte[] pbData, int ulDataLen,
            byte[] pbSignature, int ulSignLen) {

        return CLibrary.INSTANCE.SKF_RSAVerify(hDev, pRSAPubKeyBlob, pbData, ulDataLen, pbSignature, ulSignLen);
    }

    public int SKF_RSADecrypt(int hContainer, int bSignFlag, byte[] pbInput, int ulInputLen, byte[] pbOutput,
            int[] pulOutputLen) {

        return CLibrary.INSTANCE.SKF_RSADecrypt(hContainer, bSignFlag, pbInput, ulInputLen, pbOutput, pulOutputLen);
    }

    /**
     * ulOffset and ulSize pass through unchanged; pbOutData's array length is the size of the
     * native output buffer.
     */
    public synchronized int SKF_ReadFile(int hApplication, String szFileName, int ulOffset, int ulSize,
            byte[] pbOutData,
            int[] pulOutLen) {

        return CLibrary.INSTANCE.SKF_ReadFile(hApplication, szFileName, ulOffset, ulSize, pbOutData, pulOutLen);
    }

    public synchronized int SKF_RemoteUnblockPIN(int hApplication, byte[] pbCipherPIN, int ulCipherPINLen,
            int[] pulRetryCount) {
        return SAR_OK;
    }

    public synchronized int SKF_SetLabel(int hDev, byte[] szLabel) {
        return SAR_OK;
    }

    /**
     * phKey[0] receives the handle that later serves as hKey in the symmetric encrypt and decrypt
     * calls.
     */
    public synchronized int SKF_SetSymmKey(int hDev, byte[] pbKey, int ulAlgID, int[] phKey) {

        return CLibrary.INSTANCE.SKF_SetSymmKey(hDev, pbKey, ulAlgID, phKey);
    }

    public synchronized int SKF_Transmit(int hDev, byte[] pbCommand, int ulCommandLen, byte[] pbData,
            int[] pulDataLen) {
        return SAR_OK;
    }

    public synchronized int SKF_UnblockPIN(int hApplication, String szAdminPIN, String szNewUserPIN,
            int[] pulRetryCount) {
        return SAR_OK;
    }

    public synchronized int SKF_UnlockDev(int hDev) {
        return SAR_OK;
    }

    /**
     * The PIN is NUL-terminated and encoded with the platform default charset, as in
     * SKF_ChangePIN, so a PIN with non-ASCII characters depends on that charset.
     */
    public synchronized int SKF_VerifyPIN(int hApplication, int ulPINType, String szPIN, int[] pulRetryCount) {
        szPIN += "\0";
        return CLibrary.INSTANCE.SKF_VerifyPIN(hApplication, ulPINType, szPIN.getBytes(), pulRetryCount);
    }

    public synchronized int SKF_WaitForDevEvent(byte[] szDevName, int[] pulDevNameLen, int[] pulEvent) {
        return SAR_OK;
    }

    /**
     * pbData is copied to native memory for the call; ulSize tells the native side how many of its
     * bytes to write.
     */
    public synchronized int SKF_WriteFile(int hApplication, String szFileName, int ulOffset, byte[] pbData, int ulSize) {
        return CLibrary.INSTANCE.SKF_WriteFile(hApplication, szFileName, ulOffset, pbData, ulSize);
    }

    /**
     * Lazily creates the shared object with the extracting constructor. Because the method is
     * static synchronized, two threads cannot both see null and build two objects. Once created,
     * that object is returned even if getInstance(String) made it.
     */
    public static synchronized GM3000Lib getInstance() {
        if (gm3000 == null) {
            gm3000 = new GM3000Jna();
        }
        return gm3000;
    }

    /**
     * filePath only matters if this call creates the object. A later call with another path
     * returns the existing one and leaves libAddress unchanged.
     */
    public static synchronized GM3000Lib getInstance(String filePath) {
        if (gm3000 == null) {
            gm3000 = new GM3000Jna(filePath);
        }
        return gm3000;
    }

    /**
     * JNA binds each method to the native function with the same name. byte[] and int[] arguments
     * travel as pointers to memory that JNA copies back into the Java arrays after the call, which
     * is how the one-element int[] slots return handles and lengths.
     */
    private static interface CLibrary extends Library {
        /**
         * Runs once, when the interface is first initialized, which happens at the first wrapper
         * method that reads CLibrary.INSTANCE. libAddress must hold the library path by then, and
         * Native.loadLibrary returns a proxy implementing this interface.
         */
        CLibrary INSTANCE = Native.loadLibrary(libAddress, CLibrary.class);

        int SKF_EnumDev(int bPresent, byte[] buff, int[] size);

        int SKF_ConnectDev(byte[] szName, int[] phDev);

        String SKF_GetDevNumber(int hDev);

        int SKF_GetDevInfo(int hDev, byte[] pDevInfo);

        int SKF_DisConnectDev(int hDev);

        int SKF_EnumApplication(int hDev, byte[] buff, int[] size);

        int SKF_OpenApplication(int hDev, byte[] szAppName, int[] phApplication);

        int SKF_CloseApplication(int hApplication);

        int SKF_VerifyPIN(int hApplication, int ulPINType, byte[] szPIN, int[] pulRetryCount);

        int SKF_ChangePIN(int hApplication, int ulPINType, byte[] szOldPin, byte[] szNewPin, int[] pulRetryCount);

        int SKF_EnumContainer(int hApplication, byte[] buff, int[] size);

        int SKF_OpenContainer(int hApplication, byte[] szContainerName, int[] phContainer);

        int SKF_CloseContainer(int hContainer);

        int SKF_ExportCertificate(int hContainer, int bSignFlag, byte[] pbCert, int[] pulCertLen);

        int SKF_GenRandom(int hDev, byte[] pbRandom, int ulRandomLen);

        int SKF_RSADecrypt(int hContainer, int bSignFlag, byte[] pbInput, int ulInputLen, byte[] pbOutput,
                int[] pulOutputLen);

        int SKF_ExportPublicKey(int hContainer, int bSignFlag, byte[] pbBlob, int[] pulBlobLen);

        int SKF_RSASignData(int hContainer, byte[] pbData, int ulDataLen, byte[] pbSignature, int[] pulSignLen);

        int SKF_RSASignEx(int hContainer, int type, int ulHashAlgID, byte[] pbData, int ulDataLen, byte[] pbSignature,
                int[] pulSignLen);

        int SKF_ECCSignData(int hContainer, byte[] pbData, int ulDataLen, byte[] pSignature);

        int SKF_ECCVerify(int hDev, byte[] pECCPubKeyBlob, byte[] pbData, int ulDataLen, byte[] pSignature);

        int SKF_RSAVerify(int hDev, byte[] pRSAPubKeyBlob, byte[] pbData, int ulDataLen, byte[] pbSignature,
                int ulSignLen);

        int SKF_Encrypt(int hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen);

        int SKF_Encrypt_Soft(int hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen);

        int SKF_SetSymmKey(int hDev, byte[] pbKey, int ulAlgID, int[] phKey);

        int SKF_Decrypt(int hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen);

        int SKF_Decrypt_Soft(int hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen);

        int SKF_DecryptInit(int hKey, byte[] DecryptParam);

        int SKF_DigestInit(int hDev, int ulAlgID, byte[] pPubKey, byte[] pucID, int ulIDLen, int[] phHash);

        int SKF_DigestFinal(int hHash, byte[] pHashData, int[] pulHashLen);

        int SKF_DigestUpdate(int hHash, byte[] pbData, int ulDataLen);

        int SKF_Digest(int hHash, byte[] pbData, int ulDataLen, byte[] pbHashData, int[] pulHashLen);

        int SKF_DecryptUpdate(int hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen);

        int SKF_DecryptUpdate_Soft(int hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData,
                int[] pulDataLen);

        int SKF_EncryptFinal(int hKey, byte[] pbEncryptedData, int[] ulEncryptedDataLen);

        int SKF_EncryptFinal_Soft(int hKey, byte[] pbEncryptedData, int[] ulEncryptedDataLen);

        int SKF_DecryptFinal(int hKey, byte[] pbDecryptedData, int[] pulDecryptedDataLen);

        int SKF_DecryptFinal_Soft(int hKey, byte[] pbDecryptedData, int[] pulDecryptedDataLen);

        int SKF_EncryptInit(int hKey, byte[] EncryptParam);

        int SKF_EncryptUpdate(int hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen);

        int SKF_EncryptUpdate_Soft(int hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData,
                int[] pulEncryptedLen);

        int SKF_ImportCertificate(int hContainer, int bSignFlag, byte[] pbCert, int ulCertLen);

        /**
         * Parameters typed String are converted by JNA into NUL-terminated C strings. The byte[]
         * name parameters above get their terminator from the wrapper methods instead.
         */
        int SKF_CreateContainer(int hApplication, String szContainerName, int[] phContainer);

        int SKF_ExtECCEncrypt(int hDev, byte[] pECCPubKeyBlob, byte[] pbPlainText, int ulPlainTextLen,
                byte[] pCipherText);

        int SKF_ECCPrvKeyDecrypt(int hContainer, byte[] pCipherText, byte[] pbData, int[] pbDataLen);

        int SKF_GenRSAKeyPair(int hContainer, int ulBitsLen, byte[] pBlob);

        int SKF_ImportRSAKeyPair(int hContainer, int ulSymAlgId, byte[] pbWrappedKey, int ulWrappedKeyLen,
                byte[] pbEncryptedData, int ulEncryptedDataLen);

        int SKF_ExtRSAEncrypt(int hDev, byte[] pRSAPubKeyBlob, byte[] pbInput, int ulInputLen, byte[] pbOutput,
                int[] pulOutputLen);

        int SKF_RSAPrvKeyDecrypt(int hContainer, byte[] CipherData, int pCipherDataLen, byte[] pbData, int[] pbDataLen);

        int SKF_ReadFile(int hApplication, String szFileName, int ulOffset, int ulSize, byte[] pbOutData,
                int[] pulOutLen);

        int SKF_CreateFile(int hApplication, String szFileName, int ulFileSize, int ulReadRights, int ulWriteRights);

        int SKF_WriteFile(int hApplication, String szFileName, int ulOffset, byte[] pbData, int ulSize);

        int SKF_DeleteFile(int hApplication, String szFileName);

        int SKF_EnumFiles(int hApplication, byte[] buff, int[] size);

        int SKF_ECCExportSessionKey(int hContainer, int ulAlgId, byte[] pPubKey, byte[] pData, int[] phSessionKey);

        int SKF_RSAExportSessionKey(int hContainer, int ulAlgId, byte[] pPubKey, byte[] pbData, int[] pulDataLent,
                byte[] phSessionKey);

        int SKF_ImportSessionKey(int hContainer, int ulAlgId, byte[] pbWrapedData, int ulWrapedLen, int[] phKey);

        int SKF_EncryptInit_JNA(int hKey, byte[] EncryptParam);

        int SKF_DecryptInit_JNA(int hKey, byte[] EncryptParam);

        int SKF_GenECCKeyPair(int hContainer, int ulAlgId, byte[] pBlob);

        int SKF_GetFileInfo(int hApplication, String szFileName, int[] pFileInfo);

        int SKF_SignDataToPKCS7(int hContainer, int ulKeySpec, byte[] InData, int ulInDataLen, int ulDetached,
                byte[] OutData, int[] OutDataLen);
    }

    /**
     * Picks the library file from os.name and sun.arch.data.model, creates a new temp directory,
     * points libAddress at a file inside it, then copies the bundled resource there. libAddress is
     * set before the copy starts, so it names that file whether or not the copy succeeds.
     */
    private synchronized void GetLib() throws Exception {
        String systemType = System.getProperty("os.name");
        System.out.println("systemType:" + systemType);
        String cpu = System.getProperty("sun.arch.data.model");
        System.out.println("CPU:" + cpu);
        String nativeTempDir = System.getProperty("java.io.tmpdir");
        System.out.println("native:" + nativeTempDir);

        String libname = null;

        String libOS = null;
        // Any os.name containing "win", ignoring case, takes the Windows branch; every other OS
        // gets a .so file.
        if (systemType.toLowerCase().indexOf("win") != -1) {
            // Only a data model of exactly "32" picks the 32-bit file; "64" or a missing property
            // (null) picks the x64 one.
            if ("32".equals(cpu))
                libname = "mtoken_gm3000.dll";// 32位的Win操作系统动态库文件
            else 
                libname = "mtoken_gm3000.X64.dll";// 64位的Win操作系统动态库文件
            libOS = "/com/talbevel/mtoken/lib/windows/";
            if (!nativeTempDir.endsWith("\\")) {
                nativeTempDir += "\\";
            }
        } else{
            if ("32".equals(cpu))
                libname = "libgm3000.so";// 32位的Linux操作系统动态库文件
            else 
                libname = "libgm3000.1.0.x64.so";// 64位的Linux操作系统动态库文件
            libOS = "/com/talbevel/mtoken/lib/linux/";
            if (!nativeTempDir.endsWith("/")) {
                nativeTempDir += "/";
            }
        }

        // createTempDirectory adds a unique suffix to the "mtoken" prefix, so each extraction gets
        // its own directory and does not overwrite earlier copies.
        File libDir = Files.createTempDirectory(Paths.get(nativeTempDir), "mtoken").toFile();
        // deleteOnExit deletes in reverse order of registration. The file, registered after the
        // directory, is removed first, leaving the directory empty so it can be deleted too.
        libDir.deleteOnExit();
        File extractedLibFile = new File(libDir, libname);
        extractedLibFile.deleteOnExit();
        libAddress = extractedLibFile.getAbsolutePath();

        InputStream in = null;
        BufferedInputStream reader = null;
        FileOutputStream writer = null;

        // extract the bundled native library into a new private directory under the temp directory
        {

            try {
                in = GM3000Jna.class.getResourceAsStream(libOS + libname);

                // A bare name is resolved by Class.getResourceAsStream relative to this class's
                // package, com/talbevel/mtoken.
                if (in == null) {
                    in = GM3000Jna.class.getResourceAsStream(libname);
                }
                reader = new BufferedInputStream(in);
                writer = new FileOutputStream(extractedLibFile);

                byte[] buffer = new byte[1024 * 10];

                int len;
                // read returns -1 at end of stream. Each chunk of up to 10 KB is written with its
                // actual length len, so a short last read writes no stale buffer bytes.
                while ((len = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in also ends the stream that reader wraps. An IOException from either
                // close leaves GetLib and reaches the constructor, which prints it.
                if (in != null)
                    in.close();
                if (writer != null)
                    writer.close();
            }
        }

    }
}
