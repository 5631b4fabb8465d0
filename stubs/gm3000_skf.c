/*
 * Stand-in for the GM3000 token's SKF library (libgm3000.1.0.x64.so). It is not that library:
 * it plays a token kept in a folder, so that GM3000Jna and Console can run without the device.
 *
 * The folder is named by GM3000_TOKEN_DIR (unset or empty: no device). Each folder in it is a
 * device, each folder in a device an application holding its user PIN in user.pin, and each
 * folder in an application a container holding enc.cer/enc.key (bSignFlag 0) and
 * sign.cer/sign.key (bSignFlag 1): DER certificates and PEM private keys. Tries left on the
 * user PIN are kept in user.retry beside user.pin.
 *
 * Only the calls of Console's path are here, with the C forms that GM3000Jna's CLibrary maps.
 */
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>

#include "gm3000_sar.h"

#define MAX_HANDLES 64
#define PIN_MAX_RETRY 10

enum { FREE, DEV, APP, CON };

static struct handle {
    int kind;
    int parent;
    int loggedIn;
    char path[PATH_MAX];
} handles[MAX_HANDLES];

static struct handle *get_handle(int h, int kind) {
    return h > 0 && h <= MAX_HANDLES && handles[h - 1].kind == kind ? &handles[h - 1] : NULL;
}

static int close_handle(int h, int kind) {
    struct handle *p = get_handle(h, kind);
    if (!p)
        return SAR_INVALIDHANDLEERR;
    p->kind = FREE;
    return SAR_OK;
}

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int visible(const struct dirent *e) {
    return e->d_name[0] != '.';
}

/* The names of the folders in dir, each ending in NUL, then one more NUL. */
static int list_dirs(const char *dir, char *buf, unsigned int *size) {
    struct dirent **names = NULL;
    int n = dir ? scandir(dir, &names, visible, alphasort) : 0;
    unsigned int used = 0;
    char path[PATH_MAX];

    for (int i = 0; i < n; i++) {
        snprintf(path, sizeof path, "%s/%s", dir, names[i]->d_name);
        if (is_dir(path)) {
            size_t len = strlen(names[i]->d_name) + 1;
            if (buf && used + len <= *size)
                memcpy(buf + used, names[i]->d_name, len);
            used += len;
        }
        free(names[i]);
    }
    free(names);
    used++;
    int rtn = buf && used > *size ? SAR_BUFFER_TOO_SMALL : SAR_OK;
    if (buf && rtn == SAR_OK)
        buf[used - 1] = 0;
    *size = used;
    return rtn;
}

/* Opens the folder name in dir as a new handle of the given kind. */
static int open_child(int kind, int parent, const char *dir, const char *name, int missing, unsigned int *ph) {
    char path[PATH_MAX];
    if (!name || !*name || name[0] == '.' || strchr(name, '/'))
        return missing;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    if (!is_dir(path))
        return missing;
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (handles[i].kind == FREE) {
            handles[i].kind = kind;
            handles[i].parent = parent;
            handles[i].loggedIn = 0;
            strcpy(handles[i].path, path);
            *ph = i + 1;
            return SAR_OK;
        }
    }
    return SAR_MEMORYERR;
}

/* The whole file, NUL-terminated, or NULL. */
static unsigned char *read_file(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    unsigned char *data = NULL;
    if (!f)
        return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc(*len + 1);
        if (data && fread(data, 1, *len, f) != (size_t)*len) {
            free(data);
            data = NULL;
        }
        if (data)
            data[*len] = 0;
    }
    fclose(f);
    return data;
}

int SKF_EnumDev(int bPresent, char *szNameList, unsigned int *pulSize) {
    const char *dir = getenv("GM3000_TOKEN_DIR");
    return list_dirs(dir && *dir ? dir : NULL, szNameList, pulSize);
}

int SKF_ConnectDev(char *szName, unsigned int *phDev) {
    const char *dir = getenv("GM3000_TOKEN_DIR");
    if (!dir || !*dir)
        return SAR_DEVICE_REMOVED;
    return open_child(DEV, 0, dir, szName, SAR_DEVICE_REMOVED, phDev);
}

int SKF_DisConnectDev(int hDev) {
    return close_handle(hDev, DEV);
}

int SKF_EnumApplication(int hDev, char *szAppName, unsigned int *pulSize) {
    struct handle *dev = get_handle(hDev, DEV);
    return dev ? list_dirs(dev->path, szAppName, pulSize) : SAR_INVALIDHANDLEERR;
}

int SKF_OpenApplication(int hDev, char *szAppName, unsigned int *phApplication) {
    struct handle *dev = get_handle(hDev, DEV);
    if (!dev)
        return SAR_INVALIDHANDLEERR;
    return open_child(APP, hDev, dev->path, szAppName, SAR_APPLICATION_NOT_EXISTS, phApplication);
}

int SKF_CloseApplication(int hApplication) {
    return close_handle(hApplication, APP);
}

int SKF_VerifyPIN(int hApplication, int ulPINType, char *szPIN, unsigned int *pulRetryCount) {
    struct handle *app = get_handle(hApplication, APP);
    char pinPath[PATH_MAX], retryPath[PATH_MAX];
    long len;
    int left = PIN_MAX_RETRY;
    if (!app)
        return SAR_INVALIDHANDLEERR;
    if (ulPINType != USER_TYPE)
        return SAR_USER_TYPE_INVALID;

    snprintf(pinPath, sizeof pinPath, "%s/user.pin", app->path);
    snprintf(retryPath, sizeof retryPath, "%s/user.retry", app->path);
    char *pin = (char *)read_file(pinPath, &len);
    if (!pin)
        return SAR_USER_PIN_NOT_INITIALIZED;
    pin[strcspn(pin, "\r\n")] = 0;

    FILE *f = fopen(retryPath, "r");
    if (f) {
        if (fscanf(f, "%d", &left) != 1)
            left = 0;
        fclose(f);
    }
    int rtn;
    app->loggedIn = 0;
    if (left <= 0) {
        left = 0;
        rtn = SAR_PIN_LOCKED;
    } else if (strcmp(pin, szPIN) == 0) {
        remove(retryPath);
        left = PIN_MAX_RETRY;
        app->loggedIn = 1;
        rtn = SAR_OK;
    } else {
        left--;
        f = fopen(retryPath, "w");
        if (f) {
            fprintf(f, "%d\n", left);
            fclose(f);
        }
        rtn = left > 0 ? SAR_PIN_INCORRECT : SAR_PIN_LOCKED;
    }
    free(pin);
    *pulRetryCount = left;
    return rtn;
}

int SKF_EnumContainer(int hApplication, char *szContainerName, unsigned int *pulSize) {
    struct handle *app = get_handle(hApplication, APP);
    return app ? list_dirs(app->path, szContainerName, pulSize) : SAR_INVALIDHANDLEERR;
}

int SKF_OpenContainer(int hApplication, char *szContainerName, unsigned int *phContainer) {
    struct handle *app = get_handle(hApplication, APP);
    if (!app)
        return SAR_INVALIDHANDLEERR;
    return open_child(CON, hApplication, app->path, szContainerName, SAR_CONTAINER_NOT_FOUND, phContainer);
}

int SKF_CloseContainer(int hContainer) {
    return close_handle(hContainer, CON);
}

int SKF_ExportCertificate(int hContainer, int bSignFlag, unsigned char *pbCert, unsigned int *pulCertLen) {
    struct handle *con = get_handle(hContainer, CON);
    char path[PATH_MAX];
    long len;
    if (!con)
        return SAR_INVALIDHANDLEERR;
    snprintf(path, sizeof path, "%s/%s", con->path, bSignFlag ? "sign.cer" : "enc.cer");
    unsigned char *cert = read_file(path, &len);
    if (!cert)
        return SAR_CERTNOTFOUNTERR;
    int rtn = pbCert && len > *pulCertLen ? SAR_BUFFER_TOO_SMALL : SAR_OK;
    if (pbCert && rtn == SAR_OK)
        memcpy(pbCert, cert, len);
    *pulCertLen = len;
    free(cert);
    return rtn;
}

/* RSA PKCS#1 v1.5 decryption with the container's private key, once its application is logged in. */
int SKF_RSADecrypt(int hContainer, int bSignFlag, unsigned char *pbInput, unsigned int ulInputLen,
        unsigned char *pbOutput, unsigned int *pulOutputLen) {
    struct handle *con = get_handle(hContainer, CON);
    char path[PATH_MAX];
    if (!con)
        return SAR_INVALIDHANDLEERR;
    struct handle *app = get_handle(con->parent, APP);
    if (!app || !app->loggedIn)
        return SAR_USER_NOT_LOGGED_IN;

    snprintf(path, sizeof path, "%s/%s", con->path, bSignFlag ? "sign.key" : "enc.key");
    FILE *f = fopen(path, "r");
    if (!f)
        return SAR_KEYNOTFOUNTERR;
    EVP_PKEY *key = PEM_read_PrivateKey(f, NULL, NULL, NULL);
    fclose(f);
    if (!key)
        return SAR_KEYNOTFOUNTERR;

    int rtn = SAR_RSADECERR;
    size_t len = 0;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    if (ctx && EVP_PKEY_decrypt_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
            && EVP_PKEY_decrypt(ctx, NULL, &len, pbInput, ulInputLen) > 0) {
        unsigned char *out = malloc(len);
        if (out && EVP_PKEY_decrypt(ctx, out, &len, pbInput, ulInputLen) > 0) {
            rtn = len > *pulOutputLen ? SAR_BUFFER_TOO_SMALL : SAR_OK;
            if (rtn == SAR_OK)
                memcpy(pbOutput, out, len);
            *pulOutputLen = len;
        }
        free(out);
    }
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    return rtn;
}
