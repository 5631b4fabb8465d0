/* SAR_ and SGD_ codes of com.talbevel.mtoken.GM3000Lib that the stand-ins answer or take. */
#ifndef GM3000_SAR_H
#define GM3000_SAR_H

#define SAR_OK                      0x00000000
#define SAR_FAIL                    0x0A000001
#define SAR_NOTSUPPORTYETERR        0x0A000003
#define SAR_FILEERR                 0x0A000004
#define SAR_INVALIDHANDLEERR        0x0A000005
#define SAR_INVALIDPARAMERR         0x0A000006
#define SAR_NOTINITIALIZEERR        0x0A00000C
#define SAR_MEMORYERR               0x0A00000E
#define SAR_RSAENCERR               0x0A000018
#define SAR_RSADECERR               0x0A000019
#define SAR_KEYNOTFOUNTERR          0x0A00001B
#define SAR_CERTNOTFOUNTERR         0x0A00001C
#define SAR_DECRYPTPADERR           0x0A00001E
#define SAR_BUFFER_TOO_SMALL        0x0A000020
#define SAR_DEVICE_REMOVED          0x0A000023
#define SAR_PIN_INCORRECT           0x0A000024
#define SAR_PIN_LOCKED              0x0A000025
#define SAR_USER_PIN_NOT_INITIALIZED 0x0A000029
#define SAR_USER_TYPE_INVALID       0x0A00002A
#define SAR_USER_NOT_LOGGED_IN      0x0A00002D
#define SAR_APPLICATION_NOT_EXISTS  0x0A00002E
#define SAR_CONTAINER_NOT_FOUND     0x0B000035

#define SGD_SM4_ECB 0x00000401
#define SGD_SM4_CBC 0x00000402
#define SGD_RSA     0x00010000

#define USER_TYPE 1

#endif
