/*
 * Stand-in for the GM3000 token's SOF library (libstd.x64.so). It is not that library: it
 * offers the SOF calls that com.talbevel.sof.GM3000SOF maps, on top of the SKF library that
 * SOF_LoadLibrary loads (here the SKF stand-in beside it, on the same token folder), with RSA
 * and SM4 in software through OpenSSL.
 */
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>

#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#include "gm3000_sar.h"

static void *skf = NULL;
static int (*EnumDev)(int, char *, unsigned int *);
static int (*ConnectDev)(char *, unsigned int *);
static int (*OpenApplication)(int, char *, unsigned int *);
static int (*VerifyPIN)(int, int, char *, unsigned int *);
static int (*EnumContainer)(int, char *, unsigned int *);
static int (*OpenContainer)(int, char *, unsigned int *);
static int (*CloseContainer)(int);
static int (*ExportCertificate)(int, int, unsigned char *, unsigned int *);
static int (*RSADecrypt)(int, int, unsigned char *, unsigned int, unsigned char *, unsigned int *);

static const struct {
    const char *name;
    void **call;
} calls[] = {
    { "SKF_EnumDev", (void **)&EnumDev },
    { "SKF_ConnectDev", (void **)&ConnectDev },
    { "SKF_OpenApplication", (void **)&OpenApplication },
    { "SKF_VerifyPIN", (void **)&VerifyPIN },
    { "SKF_EnumContainer", (void **)&EnumContainer },
    { "SKF_OpenContainer", (void **)&OpenContainer },
    { "SKF_CloseContainer", (void **)&CloseContainer },
    { "SKF_ExportCertificate", (void **)&ExportCertificate },
    { "SKF_RSADecrypt", (void **)&RSADecrypt },
};

#define NCALLS (sizeof calls / sizeof calls[0])

int SOF_LoadLibrary(char *libName, int *bReloaded) {
    void *lib = dlopen(libName, RTLD_NOW);
    void *found[NCALLS];
    if (!lib)
        return SAR_FAIL;
    for (size_t i = 0; i < NCALLS; i++) {
        if (!(found[i] = dlsym(lib, calls[i].name))) {
            dlclose(lib);
            return SAR_FAIL;
        }
    }
    *bReloaded = skf != NULL;
    if (skf)
        dlclose(skf);
    skf = lib;
    for (size_t i = 0; i < NCALLS; i++)
        *calls[i].call = found[i];
    return SAR_OK;
}

int SOF_EnumDevice(char *szName, unsigned int *ulNameLen) {
    return skf ? EnumDev(1, szName, ulNameLen) : SAR_NOTINITIALIZEERR;
}

/* hDev[0] is the application's handle, which the other calls take. */
int SOF_GetDeviceInstance(char *szDevName, char *ApplicationName, unsigned int *hDev) {
    unsigned int dev;
    if (!skf)
        return SAR_NOTINITIALIZEERR;
    int rtn = ConnectDev(szDevName, &dev);
    return rtn ? rtn : OpenApplication(dev, ApplicationName, hDev);
}

int SOF_Login(int hDev, char *PassWd) {
    unsigned int retry;
    return skf ? VerifyPIN(hDev, USER_TYPE, PassWd, &retry) : SAR_NOTINITIALIZEERR;
}

int SOF_GetContainerList(int hDev, char *contList) {
    unsigned int size = 4096;
    return skf ? EnumContainer(hDev, contList, &size) : SAR_NOTINITIALIZEERR;
}

/* The container's public key, from its certificate, as DER SubjectPublicKeyInfo. */
int SOF_ExportPubKey(int hDev, char *containerName, int ulKeySpec, unsigned char *byPubKey,
        unsigned int *ulPubKeyLen) {
    unsigned char cert[8192];
    unsigned int certLen = sizeof cert, hContainer;
    if (!skf)
        return SAR_NOTINITIALIZEERR;
    int rtn = OpenContainer(hDev, containerName, &hContainer);
    if (rtn)
        return rtn;
    rtn = ExportCertificate(hContainer, ulKeySpec, cert, &certLen);
    CloseContainer(hContainer);
    if (rtn)
        return rtn;

    const unsigned char *p = cert;
    X509 *x509 = d2i_X509(NULL, &p, certLen);
    EVP_PKEY *key = x509 ? X509_get0_pubkey(x509) : NULL;
    int len = key ? i2d_PUBKEY(key, NULL) : -1;
    if (len <= 0)
        rtn = SAR_CERTNOTFOUNTERR;
    else if ((unsigned int)len > *ulPubKeyLen)
        rtn = SAR_BUFFER_TOO_SMALL;
    else
        i2d_PUBKEY(key, &byPubKey);
    if (len > 0)
        *ulPubKeyLen = len;
    X509_free(x509);
    return rtn;
}

/* RSA PKCS#1 v1.5 encryption with a DER SubjectPublicKeyInfo key. */
int SOF_EncryptbyPubKey(int ulKeyType, unsigned char *byPubKey, unsigned int ulPubKeyLen, unsigned char *inData,
        unsigned int ulInDataLen, unsigned char *outData, unsigned int *pOutDataLen) {
    if (!skf)
        return SAR_NOTINITIALIZEERR;
    if (ulKeyType != SGD_RSA)
        return SAR_NOTSUPPORTYETERR;
    const unsigned char *p = byPubKey;
    EVP_PKEY *key = d2i_PUBKEY(NULL, &p, ulPubKeyLen);
    if (!key)
        return SAR_INVALIDPARAMERR;

    int rtn = SAR_RSAENCERR;
    size_t len = 0;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    if (ctx && EVP_PKEY_encrypt_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
            && EVP_PKEY_encrypt(ctx, NULL, &len, inData, ulInDataLen) > 0) {
        if (len > *pOutDataLen)
            rtn = SAR_BUFFER_TOO_SMALL;
        else if (EVP_PKEY_encrypt(ctx, outData, &len, inData, ulInDataLen) > 0)
            rtn = SAR_OK;
        *pOutDataLen = len;
    }
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    return rtn;
}

int SOF_DecryptbyPrvKey(int hDev, char *containerName, int ulKeySpec, unsigned char *inData,
        unsigned int ulInDataLen, unsigned char *outData, unsigned int *pOutDataLen) {
    unsigned int hContainer;
    if (!skf)
        return SAR_NOTINITIALIZEERR;
    int rtn = OpenContainer(hDev, containerName, &hContainer);
    if (rtn)
        return rtn;
    rtn = RSADecrypt(hContainer, ulKeySpec, inData, ulInDataLen, outData, pOutDataLen);
    CloseContainer(hContainer);
    return rtn;
}

/* SM4 ECB or CBC with PKCS#7 padding over a whole file. */
static int sym_file(int enc, int ulKeyType, unsigned char *byKey, unsigned int ulKeyLen, unsigned char *iv,
        unsigned int ulIvLen, char *inFilePath, char *outFilePath) {
    if (!skf)
        return SAR_NOTINITIALIZEERR;
    const EVP_CIPHER *cipher = ulKeyType == SGD_SM4_ECB ? EVP_sm4_ecb()
            : ulKeyType == SGD_SM4_CBC ? EVP_sm4_cbc() : NULL;
    if (!cipher)
        return SAR_NOTSUPPORTYETERR;
    if (ulKeyLen != 16 || (ulKeyType == SGD_SM4_CBC && (!iv || ulIvLen != 16)))
        return SAR_INVALIDPARAMERR;
    FILE *in = fopen(inFilePath, "rb");
    if (!in)
        return SAR_FILEERR;
    FILE *out = fopen(outFilePath, "wb");
    if (!out) {
        fclose(in);
        return SAR_FILEERR;
    }

    unsigned char buf[4096], res[sizeof buf + 16];
    size_t n;
    int len, rtn = SAR_OK;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (!ctx || !EVP_CipherInit_ex(ctx, cipher, NULL, byKey, ulKeyType == SGD_SM4_CBC ? iv : NULL, enc))
        rtn = SAR_FAIL;
    while (rtn == SAR_OK && (n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (!EVP_CipherUpdate(ctx, res, &len, buf, (int)n))
            rtn = SAR_FAIL;
        else if (fwrite(res, 1, len, out) != (size_t)len)
            rtn = SAR_FILEERR;
    }
    if (rtn == SAR_OK && ferror(in))
        rtn = SAR_FILEERR;
    if (rtn == SAR_OK && !EVP_CipherFinal_ex(ctx, res, &len))
        rtn = SAR_DECRYPTPADERR;
    if (rtn == SAR_OK && fwrite(res, 1, len, out) != (size_t)len)
        rtn = SAR_FILEERR;
    EVP_CIPHER_CTX_free(ctx);
    fclose(in);
    if (fclose(out) != 0 && rtn == SAR_OK)
        rtn = SAR_FILEERR;
    return rtn;
}

int SOF_SymEncryptFileSoft(int ulKeyType, unsigned char *byKey, unsigned int ulKeyLen, unsigned char *iv,
        unsigned int ulIvLen, char *inFilePath, char *outFilePath) {
    return sym_file(1, ulKeyType, byKey, ulKeyLen, iv, ulIvLen, inFilePath, outFilePath);
}

int SOF_SymDecryptFileSoft(int ulKeyType, unsigned char *byKey, unsigned int ulKeyLen, unsigned char *iv,
        unsigned int ulIvLen, char *inFilePath, char *outFilePath) {
    return sym_file(0, ulKeyType, byKey, ulKeyLen, iv, ulIvLen, inFilePath, outFilePath);
}
