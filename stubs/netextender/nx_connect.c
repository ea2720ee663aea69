/*
 * Stand-in for the NetExtender VPN engine (libNetExtender.so), connection half: the natives of
 * NetExtenderControl that connect to the VPN gateway stand-in (stubs/VpnGateway.java). The wire
 * protocol is text lines over TLS; VpnGateway.java describes it.
 */
#include <errno.h>
#include <limits.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <openssl/ssl.h>
#include "nx.h"

#define IPFILE "/etc/ppp/sslvpn.clientip"
#define NAMELEN 128     /* CertificateDetail reads the certificate as fields at these offsets */
#define LINELEN 1024

/* the NXSTATE_* and NX_EXIT_* values of NetExtenderControl */
enum { DISCONNECTED, CONNECTED, CONNECTING, DISCONNECTING };
enum { NX_EXIT_SUCCESS, NX_EXIT_FAILURE, NX_EXIT_NO_ROUTES = 5, NX_EXIT_SERVER_ERROR = 7 };

static char user[256], domain[256], dest[256], session[256], authmsg[512];
static char ip6[64], routes[4096], dns[2][64], suffix[32][128];
static unsigned char pass[256], okcert[32];
static int passlen = -1, trustcert, authfailed, pwdexp = INT_MAX, maychange = 1;
static int nosavepw, nosaveuser, noprofile, exitafter, uninstall;
static volatile int state;
static unsigned long long tx, rx;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t ended = PTHREAD_COND_INITIALIZER;

const unsigned char *nxc_password(int *len) { *len = passlen; return passlen > 0 ? pass : NULL; }
int nxc_is_live(void) { return state != DISCONNECTED; }

void nxc_end(void)
{
	struct timespec t;

	clock_gettime(CLOCK_REALTIME, &t);
	t.tv_sec += 10;
	pthread_mutex_lock(&mu);
	if (state != DISCONNECTED)
		state = DISCONNECTING;
	while (state != DISCONNECTED && pthread_cond_timedwait(&ended, &mu, &t) == 0)
		;
	pthread_mutex_unlock(&mu);
}

/* the bytes of b into buf, cut to n - 1 and ended by 0; returns the length */
static int getbytes(JNIEnv *env, jbyteArray b, void *buf, int n)
{
	int len = b ? (*env)->GetArrayLength(env, b) : 0;

	if (len > n - 1)
		len = n - 1;
	if (len > 0)
		(*env)->GetByteArrayRegion(env, b, 0, len, buf);
	((char *)buf)[len] = 0;
	return len;
}

/* describes and clears a pending Java exception; 1 when there was one */
static int java_failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

/* TCP and TLS to host[:port] (443 by default); NULL with the reason in err */
static SSL *tls_open(const char *to, char *err, size_t n)
{
	char host[256], *port;
	struct addrinfo hints = { 0 }, *ai;
	struct timeval tv = { 15, 0 };
	SSL_CTX *ctx;
	SSL *ssl;
	int fd, rc;

	snprintf(host, sizeof host, "%s", to);
	if ((port = strrchr(host, ':')) != NULL)
		*port++ = 0;
	else
		port = "443";
	hints.ai_socktype = SOCK_STREAM;
	if ((rc = getaddrinfo(host, port, &hints, &ai)) != 0) {
		snprintf(err, n, "Could not resolve %s: %s", host, gai_strerror(rc));
		return NULL;
	}
	fd = socket(ai->ai_family, SOCK_STREAM, 0);
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	rc = connect(fd, ai->ai_addr, ai->ai_addrlen);
	freeaddrinfo(ai);
	if (rc < 0) {
		snprintf(err, n, "Could not connect to %s: %s", to, strerror(errno == EINPROGRESS ? ETIMEDOUT : errno));
		close(fd);
		return NULL;
	}
	ctx = SSL_CTX_new(TLS_client_method());
	SSL_CTX_load_verify_locations(ctx, nxl_ca_bundle_path(), NULL);
	ssl = SSL_new(ctx);
	SSL_CTX_free(ctx);
	SSL_set_fd(ssl, fd);
	SSL_set_tlsext_host_name(ssl, host);
	if (SSL_connect(ssl) != 1) {
		snprintf(err, n, "TLS handshake with %s failed", to);
		SSL_free(ssl);
		close(fd);
		return NULL;
	}
	return ssl;
}

static void tls_close(SSL *ssl)
{
	int fd = SSL_get_fd(ssl);

	SSL_shutdown(ssl);
	SSL_free(ssl);
	close(fd);
}

static int sendline(SSL *ssl, const char *fmt, ...)
{
	char buf[1024];
	va_list ap;
	int n;

	va_start(ap, fmt);
	n = vsnprintf(buf, sizeof buf - 1, fmt, ap);
	va_end(ap);
	if (n > (int)sizeof buf - 2)
		n = sizeof buf - 2;
	buf[n++] = '\n';
	n = SSL_write(ssl, buf, n);
	memset(buf, 0, sizeof buf);
	if (n <= 0)
		return 0;
	tx += n;
	return 1;
}

/* one line without its newline; -1 at the end of the stream or on an error */
static int readline(SSL *ssl, char *buf, int size)
{
	int n = 0;
	char c;

	while (SSL_read(ssl, &c, 1) == 1) {
		rx++;
		if (c == '\n') {
			buf[n] = 0;
			return n;
		}
		if (n < size - 1)
			buf[n++] = c;
	}
	return -1;
}

/* the certificate in the fixed layout that CertificateDetail reads */
static jbyteArray cert_fields(JNIEnv *env, X509 *c)
{
	int size = NAMELEN * 22 + LINELEN * 2, i;
	unsigned char *b = calloc(1, size), md[32];
	unsigned int mdlen;
	X509_NAME *s = X509_get_subject_name(c), *is = X509_get_issuer_name(c);
	BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get_serialNumber(c), NULL);
	char *hex = BN_bn2hex(bn);
	BIO *bio = BIO_new(BIO_s_mem());
	jbyteArray a;

	X509_NAME_get_text_by_NID(s, NID_commonName, (char *)b, 256);
	X509_NAME_get_text_by_NID(s, NID_organizationName, (char *)b + NAMELEN * 6, 256);
	X509_NAME_get_text_by_NID(s, NID_organizationalUnitName, (char *)b + NAMELEN * 8, 256);
	X509_NAME_get_text_by_NID(is, NID_commonName, (char *)b + NAMELEN * 10, 256);
	X509_NAME_get_text_by_NID(is, NID_organizationName, (char *)b + NAMELEN * 16, 256);
	X509_NAME_get_text_by_NID(is, NID_organizationalUnitName, (char *)b + NAMELEN * 18, 256);
	snprintf((char *)b + NAMELEN * 20, LINELEN, "%s", hex);
	X509_digest(c, EVP_sha1(), md, &mdlen);
	for (i = 0; i < (int)mdlen; i++)
		sprintf((char *)b + NAMELEN * 20 + LINELEN + (i ? i * 3 - 1 : 0), i ? ":%02X" : "%02X", md[i]);
	ASN1_TIME_print(bio, X509_get0_notAfter(c));
	BIO_read(bio, b + NAMELEN * 20 + LINELEN * 2, NAMELEN - 1);
	(void)BIO_reset(bio);
	ASN1_TIME_print(bio, X509_get0_notBefore(c));
	BIO_read(bio, b + NAMELEN * 21 + LINELEN * 2, NAMELEN - 1);
	a = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, a, 0, size, (jbyte *)b);
	BIO_free(bio);
	OPENSSL_free(hex);
	BN_free(bn);
	free(b);
	return a;
}

/* 1 when the gateway's certificate may be used: verified by the bundle, trusted, or accepted */
static int cert_ok(JNIEnv *env, jobject obj, SSL *ssl, int ask)
{
	X509 *c = SSL_get_peer_certificate(ssl);
	long v = SSL_get_verify_result(ssl);
	unsigned char md[32];
	unsigned int mdlen;
	char why[512];
	jmethodID m;
	int r = 0;

	if (c == NULL)
		return 0;
	X509_digest(c, EVP_sha256(), md, &mdlen);
	if (v == X509_V_OK || trustcert || nxl_is_trusted(dest) || (!ask && !memcmp(md, okcert, 32))) {
		r = 1;
	} else if (ask) {
		snprintf(why, sizeof why, "The security certificate of %s is not trusted: %s.", dest,
			X509_verify_cert_error_string(v));
		nxl_log(4, "%s", why);
		m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "getCertVerifyConfirmFromGUI",
			"(Ljava/lang/String;[B)I");
		r = (*env)->CallIntMethod(env, obj, m, (*env)->NewStringUTF(env, why), cert_fields(env, c));
		if (java_failed(env))
			r = 0;
		if (r == 2 || (r && trustcert))
			nxl_set_trusted(dest);
	}
	if (r)
		memcpy(okcert, md, 32);
	X509_free(c);
	return r != 0;
}

/* a prompt of the gateway through the GUI: the answer into buf, -1 when cancelled */
static int ask(JNIEnv *env, jobject obj, const char *kind, const char *prompt, unsigned char *buf, int size)
{
	static const char *names[][2] = { { "PASS", "getPassFromGUI" }, { "NEWPIN", "getRsaNewPinFromGUI" },
		{ "TOKEN", "getRsaNextTokenFromGUI" }, { "SYSPIN", "getRsaSysPinFromGUI" } };
	jmethodID m = NULL;
	jbyteArray b;
	int i, n = -1;

	for (i = 0; i < 4; i++)
		if (!strcmp(kind, names[i][0]))
			m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), names[i][1],
				"(Ljava/lang/String;)[B");
	if (m == NULL)
		return -1;
	b = (*env)->CallObjectMethod(env, obj, m, (*env)->NewStringUTF(env, prompt));
	if (!java_failed(env) && b != NULL)
		n = getbytes(env, b, buf, size);
	return n;
}

static void message_box(JNIEnv *env, jobject obj, const char *text)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "showMessageBox",
		"(Ljava/lang/String;)V");

	(*env)->CallVoidMethod(env, obj, m, (*env)->NewStringUTF(env, text));
	java_failed(env);
}

/* the lines the gateway sends before OK: the client's settings and the policy */
static void setting(const char *key, const char *arg, char *ip4, int *nroutes, int *ndns, int *nsuf)
{
	size_t n = strlen(routes);

	if (!strcmp(key, "IP"))
		snprintf(ip4, 64, "%s", arg);
	else if (!strcmp(key, "IP6"))
		snprintf(ip6, sizeof ip6, "%s", arg);
	else if (!strcmp(key, "ROUTE"))
		snprintf(routes + n, sizeof routes - n, "%s%d/%s", n ? "\n" : "", ++*nroutes, arg);
	else if (!strcmp(key, "DNS") && *ndns < 2)
		snprintf(dns[(*ndns)++], sizeof dns[0], "%s", arg);
	else if (!strcmp(key, "SUFFIX") && *nsuf < 32)
		snprintf(suffix[(*nsuf)++], sizeof suffix[0], "%s", arg);
	else if (!strcmp(key, "EXPIRES"))
		pwdexp = atoi(arg);
	else if (!strcmp(key, "NOCHANGE"))
		maychange = 0;
	else if (!strcmp(key, "POLICY")) {
		nosavepw |= !strcmp(arg, "nosavepassword");
		nosaveuser |= !strcmp(arg, "nosaveuser");
		noprofile |= !strcmp(arg, "noprofile");
		exitafter |= !strcmp(arg, "exitafterdisconnect");
		uninstall |= !strcmp(arg, "uninstallafterexit");
	}
}

/* the whole connection, on the calling thread; ends with notifyOfNXExit */
JNF(jint, launchNX)(JNIEnv *env, jobject obj, jstring args)
{
	char line[1024], ip4[64] = "", *arg, *prompt;
	unsigned char reply[256];
	int code = NX_EXIT_FAILURE, reconnect = 0, nroutes = 0, ndns = 0, nsuf = 0, n, i;
	time_t ping = 0;
	struct pollfd p;
	SSL *ssl;
	FILE *f;

	pthread_mutex_lock(&mu);
	state = CONNECTING;
	pthread_mutex_unlock(&mu);
	authfailed = nosavepw = nosaveuser = noprofile = exitafter = uninstall = 0;
	authmsg[0] = ip6[0] = routes[0] = dns[0][0] = dns[1][0] = 0;
	for (i = 0; i < 32; i++)
		suffix[i][0] = 0;
	pwdexp = INT_MAX;
	maychange = 1;
	tx = rx = 0;
	nxl_log(2, "Connecting to %s as %s@%s", dest, user, domain);
	if ((ssl = tls_open(dest, authmsg, sizeof authmsg)) == NULL)
		goto end;
	if (!cert_ok(env, obj, ssl, 1)) {
		snprintf(authmsg, sizeof authmsg, "The server certificate was not accepted.");
		goto end;
	}
	if (session[0])
		sendline(ssl, "SESSION\t%s\t%s\t%s", user, domain, session);
	else
		sendline(ssl, "LOGIN\t%s\t%s\t%.*s", user, domain, passlen > 0 ? passlen : 0, pass);
	while ((n = readline(ssl, line, sizeof line)) >= 0 && strcmp(line, "OK")) {
		if ((arg = strchr(line, ' ')) != NULL)
			*arg++ = 0;
		else
			arg = "";
		if (!strcmp(line, "FAIL") || !strcmp(line, "DONE")) {
			authfailed = !strcmp(line, "FAIL");
			code = authfailed ? NX_EXIT_FAILURE : NX_EXIT_SUCCESS;
			snprintf(authmsg, sizeof authmsg, "%s", arg);
			goto end;
		} else if (!strcmp(line, "ASK")) {
			if ((prompt = strchr(arg, ' ')) != NULL)
				*prompt++ = 0;
			if ((n = ask(env, obj, arg, prompt ? prompt : "", reply, sizeof reply)) < 0 || state == DISCONNECTING) {
				snprintf(authmsg, sizeof authmsg, "Login cancelled.");
				code = NX_EXIT_SUCCESS;
				goto end;
			}
			if (!strcmp(arg, "PASS"))
				memcpy(pass, reply, (passlen = n) + 1);
			sendline(ssl, "%s", reply);
			memset(reply, 0, sizeof reply);
		} else if (!strcmp(line, "MSG")) {
			message_box(env, obj, arg);
		} else {
			setting(line, arg, ip4, &nroutes, &ndns, &nsuf);
		}
	}
	if (n < 0) {
		snprintf(authmsg, sizeof authmsg, "The server closed the connection during login.");
		code = NX_EXIT_SERVER_ERROR;
		goto end;
	}
	if (nroutes == 0) {
		code = NX_EXIT_NO_ROUTES;
		goto end;
	}
	mkdir("/etc/ppp", 0755);
	if ((f = fopen(IPFILE, "w")) != NULL) {
		fprintf(f, "%s\n", ip4);
		fclose(f);
	} else {
		nxl_log(4, "Could not write %s: %s", IPFILE, strerror(errno));
	}
	nxl_log(3, "Connected to %s, client address %s %s", dest, ip4, ip6);
	pthread_mutex_lock(&mu);
	if (state != DISCONNECTING)
		state = CONNECTED;
	pthread_mutex_unlock(&mu);
	p.fd = SSL_get_fd(ssl);
	p.events = POLLIN;
	while (state != DISCONNECTING) {
		if (time(NULL) != ping && !sendline(ssl, "PING %ld", (long)(ping = time(NULL))))
			break;
		if ((SSL_pending(ssl) || poll(&p, 1, 200) > 0) && readline(ssl, line, sizeof line) < 0)
			break;
	}
	code = NX_EXIT_SUCCESS;
	if (state == DISCONNECTING) {
		sendline(ssl, "BYE");
		session[0] = 0;
	} else {
		snprintf(authmsg, sizeof authmsg, "The connection to the server was lost.");
		reconnect = nxl_pref_auto_reconnect();
	}
	unlink(IPFILE);
end:
	if (ssl)
		tls_close(ssl);
	if (code != NX_EXIT_SUCCESS)
		session[0] = 0;
	nxl_log(code ? 5 : 3, "Disconnected from %s (%d) %s", dest, code, authmsg);
	trustcert = 0;
	pthread_mutex_lock(&mu);
	state = DISCONNECTED;
	pthread_cond_broadcast(&ended);
	pthread_mutex_unlock(&mu);
	(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj),
		"notifyOfNXExit", "(IZ)V"), code, (jboolean)reconnect);
	return code;
}

JNF(void, setUsername)(JNIEnv *env, jobject obj, jstring s) { nxl_getstr(env, s, user, sizeof user); }
JNF(void, setDomain)(JNIEnv *env, jobject obj, jstring s) { nxl_getstr(env, s, domain, sizeof domain); }
JNF(void, setDestination)(JNIEnv *env, jobject obj, jstring s) { nxl_getstr(env, s, dest, sizeof dest); }
JNF(void, setSessionId)(JNIEnv *env, jobject obj, jstring s) { nxl_getstr(env, s, session, sizeof session); }
JNF(void, setTrustCert)(JNIEnv *env, jobject obj, jint mode) { trustcert = mode; }

JNF(void, setPassword)(JNIEnv *env, jobject obj, jbyteArray b)
{
	passlen = getbytes(env, b, pass, sizeof pass);
}

JNF(void, setEncryptedPassword)(JNIEnv *env, jobject obj, jbyteArray b)
{
	unsigned char enc[512];
	int n = getbytes(env, b, enc, sizeof enc);

	passlen = nxl_decode_password(enc, n, pass, sizeof pass - 1);
	pass[passlen > 0 ? passlen : 0] = 0;
	memset(enc, 0, sizeof enc);
}

JNF(jint, disconnectNX)(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&mu);
	if (state != DISCONNECTED)
		state = DISCONNECTING;
	pthread_mutex_unlock(&mu);
	return 0;
}

static jstring str(JNIEnv *env, const char *s) { return s[0] ? (*env)->NewStringUTF(env, s) : NULL; }

static jstring count(JNIEnv *env, unsigned long long n)
{
	char buf[32];

	snprintf(buf, sizeof buf, "%llu", n);
	return (*env)->NewStringUTF(env, buf);
}

JNF(jboolean, isConnected)(JNIEnv *env, jobject obj) { return state == CONNECTED; }
JNF(jint, getNetExtenderState)(JNIEnv *env, jobject obj) { return state; }
JNF(jboolean, isAuthFailed)(JNIEnv *env, jobject obj) { return authfailed; }
JNF(jstring, getAuthMessage)(JNIEnv *env, jobject obj) { return str(env, authmsg); }
JNF(jstring, getClientIPv6Addr)(JNIEnv *env, jobject obj) { return str(env, ip6); }
JNF(jstring, getTxBytes)(JNIEnv *env, jobject obj) { return count(env, tx); }
JNF(jstring, getRxBytes)(JNIEnv *env, jobject obj) { return count(env, rx); }
JNF(jstring, getRoutes)(JNIEnv *env, jobject obj) { return (*env)->NewStringUTF(env, routes); }
JNF(jboolean, isUninstallAfterExit)(JNIEnv *env, jobject obj) { return uninstall; }
JNF(jboolean, isExitAfterDisconnect)(JNIEnv *env, jobject obj) { return exitafter; }
JNF(jboolean, isNoProfileCreate)(JNIEnv *env, jobject obj) { return noprofile; }
JNF(jboolean, isAllowSavePassword)(JNIEnv *env, jobject obj) { return !nosavepw; }
JNF(jboolean, isAllowSaveUser)(JNIEnv *env, jobject obj) { return !nosaveuser; }
JNF(jint, getPwdExpDays)(JNIEnv *env, jobject obj) { return pwdexp; }
JNF(jboolean, mayUserChangePassword)(JNIEnv *env, jobject obj) { return maychange; }

JNF(jobject, getDnsSettings)(JNIEnv *env, jobject obj)
{
	jclass c = (*env)->FindClass(env, "com/dalvivik/DNSSettings");
	jobject s = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	jobjectArray a = (*env)->GetObjectField(env, s, (*env)->GetFieldID(env, c, "suffixes", "[Ljava/lang/String;"));
	int i;

	(*env)->SetObjectField(env, s, (*env)->GetFieldID(env, c, "server1", "Ljava/lang/String;"), str(env, dns[0]));
	(*env)->SetObjectField(env, s, (*env)->GetFieldID(env, c, "server2", "Ljava/lang/String;"), str(env, dns[1]));
	for (i = 0; i < 32 && suffix[i][0]; i++)
		(*env)->SetObjectArrayElement(env, a, i, str(env, suffix[i]));
	return s;
}

/* changes the password on the gateway over a connection of its own */
JNF(jboolean, sendPassChange)(JNIEnv *env, jobject obj, jstring jdest, jstring juser, jstring jdomain,
	jbyteArray jold, jbyteArray jnew, jobjectArray err)
{
	char to[256], u[256], d[256], old[256], new[256], msg[512] = "", line[512];
	SSL *ssl;
	int ok = 0, n;

	nxl_getstr(env, jdest, to, sizeof to);
	nxl_getstr(env, juser, u, sizeof u);
	nxl_getstr(env, jdomain, d, sizeof d);
	getbytes(env, jold, old, sizeof old);
	n = getbytes(env, jnew, new, sizeof new);
	if ((ssl = tls_open(to, msg, sizeof msg)) != NULL) {
		if (!cert_ok(env, obj, ssl, 0))
			snprintf(msg, sizeof msg, "The server certificate is not trusted.");
		else if (sendline(ssl, "PASSWD\t%s\t%s\t%s\t%s", u, d, old, new) && readline(ssl, line, sizeof line) >= 0)
			if (!(ok = !strcmp(line, "OK")))
				snprintf(msg, sizeof msg, "%s", strncmp(line, "FAIL ", 5) ? line : line + 5);
		tls_close(ssl);
	}
	/* the connected user's new password is the one a profile saved now keeps */
	if (ok && state == CONNECTED && !strcmp(to, dest) && !strcmp(u, user) && !strcmp(d, domain))
		memcpy(pass, new, (passlen = n) + 1);
	memset(old, 0, sizeof old);
	memset(new, 0, sizeof new);
	nxl_log(ok ? 3 : 4, "Password change for %s@%s on %s: %s", u, d, to, ok ? "done" : msg);
	if (!ok && err != NULL && (*env)->GetArrayLength(env, err) > 0)
		(*env)->SetObjectArrayElement(env, err, 0, (*env)->NewStringUTF(env, msg));
	return ok;
}
