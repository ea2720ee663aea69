/*
 * Stand-in for the NetExtender VPN engine (libNetExtender.so): the interface between its two
 * halves. nx_local.c keeps start-up and the local jobs (log, preferences, profiles, certificates,
 * diagnostic report, lock); nx_connect.c keeps the connection to the VPN gateway stand-in.
 */
#ifndef NX_H
#define NX_H

#include <jni.h>
#include <stddef.h>

#define JNF(ret, name) JNIEXPORT ret JNICALL Java_com_dalvivik_NetExtenderControl_##name

/* nx_local.c */
void nxl_getstr(JNIEnv *env, jstring s, char *buf, size_t n);  /* s into buf, "" when s is null */
void nxl_log(int prio, const char *fmt, ...);   /* appends to ~/.netExtender.log, filtered like nxlog */
int nxl_pref_auto_reconnect(void);
const char *nxl_ca_bundle_path(void);       /* ~/.netExtenderCerts/PUB_CERT/ca-bundle.crt */
int nxl_is_trusted(const char *destination);    /* the saved profile of destination trusts its certificate */
void nxl_set_trusted(const char *destination);  /* remember "Always Trust" with that profile */
/* the stored password form of a Profile to plain bytes; returns the length, -1 when it can't */
int nxl_decode_password(const unsigned char *enc, int n, unsigned char *out, int outsize);

/* nx_connect.c */
const unsigned char *nxc_password(int *len);    /* the current password, NULL when none */
int nxc_is_live(void);                      /* a connection is running in launchNX */
void nxc_end(void);                         /* ends a live connection and waits until launchNX has returned */

#endif
