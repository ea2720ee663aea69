/*
 * Stand-in for the VirtualAssist engine (libVirtualAssist.so), core half: the natives of
 * VirtualAssistControl that keep the session with the support appliance stand-in
 * (stubs/SupportAppliance.java): portals, login, queue, proxy, certificates, profiles.
 * Each request is one TLS connection carrying one tab-separated line each way:
 * the answer is "OK<TAB>fields..." or "ERR<TAB>code<TAB>text".
 * Files: ~/.virtualassist (profiles: server<TAB>portal), ~/.virtualassisttrust (trusted
 * certificates: host:port<TAB>sha256), /tmp/virtualassist.pem (the last untrusted certificate).
 */
#include <netdb.h>
#include <pwd.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/ssl.h>
#include <openssl/x509v3.h>
#include "va.h"

#define FN(type, name) JNIEXPORT type JNICALL Java_com_dalvivik_VirtualAssistControl_##name
#define PEMFILE "/tmp/virtualassist.pem"

enum { ERR_SOCKET = 21, ERR_DNS = 23, ERR_NO_RESPONSE = 24, ERR_PROXY_AUTH = 19, ERR_SEC_ALERT = 46 };

static jobject control;
static char server[256], port[16], ticket[64], username[128], portal[128], code[128], expert[128];
static char description[512], comments[4096], waittime[16] = "00:00", portals[2048];
static char lasterr[512], certfail[512], lastfp[65], proxyuser[128], proxypass[128];
static int sslvpntype = 1, ignorealert;

const char *vac_server(void) { return server; }
const char *vac_port(void) { return port; }
const char *vac_ticket(void) { return ticket; }

/* copies a Java string into d, tabs and line breaks made spaces (they frame the wire protocol) */
static void cp(JNIEnv *e, jstring s, char *d, size_t n)
{
	const char *c;
	char *p;

	*d = 0;
	if (!s)
		return;
	c = (*e)->GetStringUTFChars(e, s, NULL);
	snprintf(d, n, "%s", c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	for (p = d; *p; p++)
		if (*p == '\t' || *p == '\n' || *p == '\r')
			*p = ' ';
}

static jstring str(JNIEnv *e, const char *s)
{
	return (*e)->NewStringUTF(e, s);
}

static void home(char *d, size_t n, const char *name)
{
	const char *h = getenv("HOME");

	snprintf(d, n, "%s/%s", h ? h : "/tmp", name);
}

static int dial(const char *host, const char *p)
{
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai, *a;
	struct timeval tv = { 20, 0 };
	char h[256];
	int fd = -1;

	snprintf(h, sizeof h, "%s", host + (*host == '['));
	h[strcspn(h, "]")] = 0;
	if (getaddrinfo(h, p, &hints, &ai)) {
		snprintf(lasterr, sizeof lasterr, "Can not resolve %s", h);
		return -ERR_DNS;
	}
	for (a = ai; a && fd < 0; a = a->ai_next) {
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen)) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(ai);
	if (fd < 0) {
		snprintf(lasterr, sizeof lasterr, "Can not connect to %s:%s", h, p);
		return -ERR_SOCKET;
	}
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	return fd;
}

static int jflag(JNIEnv *e, jclass c, const char *name)
{
	return (*e)->GetStaticBooleanField(e, c, (*e)->GetStaticFieldID(e, c, name, "Z"));
}

static void jtext(JNIEnv *e, jclass c, const char *name, char *d, size_t n)
{
	jobject s = (*e)->GetStaticObjectField(e, c,
			(*e)->GetStaticFieldID(e, c, name, "Ljava/lang/String;"));

	cp(e, s, d, n);
	(*e)->DeleteLocalRef(e, s);
}

/* HTTP CONNECT through the proxy at fd; the proxy's status code */
static int tunnel(int fd)
{
	char b[2048], cred[300], auth[420] = "";
	int n = 0;

	if (*proxyuser) {
		snprintf(cred, sizeof cred, "%s:%s", proxyuser, proxypass);
		EVP_EncodeBlock((unsigned char *)auth + snprintf(auth, sizeof auth,
				"Proxy-Authorization: Basic "), (unsigned char *)cred, strlen(cred));
		strcat(auth, "\r\n");
	}
	n = snprintf(b, sizeof b, "CONNECT %s:%s HTTP/1.1\r\nHost: %s:%s\r\n%s\r\n",
			server, port, server, port, auth);
	if (write(fd, b, n) != n)
		return -1;
	for (n = 0; n < (int)sizeof b - 1 && read(fd, b + n, 1) == 1; n++)
		if (n >= 3 && !memcmp(b + n - 3, "\r\n\r\n", 4))
			break;
	b[n] = 0;
	return sscanf(b, "HTTP/%*s %d", &n) == 1 ? n : -1;
}

static int bypassed(const char *list)
{
	char l[512], *w, *s = l;
	size_t n;

	snprintf(l, sizeof l, "%s", list);
	while ((w = strsep(&s, ",; "))) {
		n = strlen(w);
		if (*w && (!strcmp(w, server) || (*w == '*' && strlen(server) >= n - 1
				&& !strcmp(server + strlen(server) - n + 1, w + 1))))
			return 1;
	}
	return 0;
}

/* a connection to the appliance, through the proxy of VirtualAssist's proxy_* fields when set */
static int reach(JNIEnv *e)
{
	jclass c = (*e)->FindClass(e, "com/dalvivik/VirtualAssist");
	jclass sc = (*e)->FindClass(e, "java/lang/String");
	char host[256], p[16], by[512];
	jmethodID ask;
	jobjectArray r;
	jstring u, w;
	int fd, st;

	jtext(e, c, "proxy_server", host, sizeof host);
	jtext(e, c, "proxy_port", p, sizeof p);
	jtext(e, c, "proxy_bypassProxy", by, sizeof by);
	if (!jflag(e, c, "proxy_enabled") || !*host || bypassed(by))
		return dial(server, port);
	if (!*proxyuser) {
		jtext(e, c, "proxy_userName", proxyuser, sizeof proxyuser);
		jtext(e, c, "proxy_password", proxypass, sizeof proxypass);
	}
	for (;;) {
		if ((fd = dial(host, p)) < 0)
			return fd;
		if ((st = tunnel(fd)) == 200)
			return fd;
		close(fd);
		if (st != 407 && st != 401) {
			snprintf(lasterr, sizeof lasterr, "The proxy %s:%s refused the connection (%d)",
					host, p, st);
			return -ERR_SOCKET;
		}
		ask = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, control), "getProxyCredential",
				"(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;)I");
		r = (*e)->NewObjectArray(e, 2, sc, NULL);
		if (!(*e)->CallIntMethod(e, control, ask, str(e, host), str(e, p), r)) {
			snprintf(lasterr, sizeof lasterr, "The proxy %s:%s wants credentials", host, p);
			return -ERR_PROXY_AUTH;
		}
		u = (*e)->GetObjectArrayElement(e, r, 0);
		w = (*e)->GetObjectArrayElement(e, r, 1);
		cp(e, u, proxyuser, sizeof proxyuser);
		cp(e, w, proxypass, sizeof proxypass);
	}
}

static int trusted(void)
{
	char f[512], l[400], want[400];
	FILE *t;
	int ok = 0;

	home(f, sizeof f, ".virtualassisttrust");
	snprintf(want, sizeof want, "%s:%s\t%s\n", server, port, lastfp);
	if ((t = fopen(f, "r"))) {
		while (!ok && fgets(l, sizeof l, t))
			ok = !strcmp(l, want);
		fclose(t);
	}
	return ok;
}

/* verifies the appliance's certificate against the system CA bundle: 0, or ERR_SEC_ALERT */
static int verify(SSL *s)
{
	X509 *x = SSL_get1_peer_certificate(s);
	unsigned char md[32];
	unsigned int n, i;
	long v = SSL_get_verify_result(s);
	FILE *f;
	int r = 0;

	if (!x)
		return ERR_SEC_ALERT;
	X509_digest(x, EVP_sha256(), md, &n);
	for (i = 0; i < n; i++)
		sprintf(lastfp + 2 * i, "%02x", md[i]);
	if (v != X509_V_OK && !trusted()) {
		snprintf(certfail, sizeof certfail, "The security certificate of %s is not trusted: %s.",
				server, X509_verify_cert_error_string(v));
		if ((f = fopen(PEMFILE, "w"))) {
			PEM_write_X509(f, x);
			fclose(f);
		}
		r = ERR_SEC_ALERT;
	}
	X509_free(x);
	return r;
}

/* sends one request line made from fmt and reads the answer: 0 and its fields in a, or an error */
static int req(JNIEnv *e, int check, char *a, size_t n, const char *fmt, ...)
{
	static SSL_CTX *ctx;
	char line[8192], *p;
	va_list ap;
	SSL *s;
	int fd, r = ERR_NO_RESPONSE, k, got = 0;

	if (!ctx) {
		ctx = SSL_CTX_new(TLS_client_method());
		SSL_CTX_set_default_verify_paths(ctx);
	}
	if ((fd = reach(e)) < 0)
		return -fd;
	s = SSL_new(ctx);
	SSL_set_fd(s, fd);
	SSL_set_tlsext_host_name(s, server);
	if (!X509_VERIFY_PARAM_set1_ip_asc(SSL_get0_param(s), server))
		SSL_set1_host(s, server);
	if (SSL_connect(s) != 1) {
		snprintf(lasterr, sizeof lasterr, "TLS to %s:%s failed", server, port);
		goto out;
	}
	if (check && !ignorealert && (r = verify(s)))
		goto out;
	va_start(ap, fmt);
	k = vsnprintf(line, sizeof line - 1, fmt, ap);
	va_end(ap);
	strcpy(line + k, "\n");
	r = ERR_NO_RESPONSE;
	if (SSL_write(s, line, k + 1) != k + 1)
		goto out;
	while (got < (int)sizeof line - 1 && !memchr(line, '\n', got)
			&& (k = SSL_read(s, line + got, sizeof line - 1 - got)) > 0)
		got += k;
	line[got] = 0;
	line[strcspn(line, "\n")] = 0;
	if (!strncmp(line, "OK", 2)) {
		snprintf(a, n, "%s", line + 2 + (line[2] == '\t'));
		r = 0;
	} else if (!strncmp(line, "ERR\t", 4)) {
		r = strtol(line + 4, &p, 10);
		snprintf(lasterr, sizeof lasterr, "%s", *p ? p + 1 : "");
	} else {
		snprintf(lasterr, sizeof lasterr, "No answer from %s:%s", server, port);
	}
out:
	SSL_free(s);
	close(fd);
	return r;
}

/* the n-th tab-separated field of a (counting from 0), copied into d */
static char *field(const char *a, int i, char *d, size_t n)
{
	while (i-- && (a = strchr(a, '\t')))
		a++;
	snprintf(d, n, "%.*s", a ? (int)strcspn(a, "\t") : 0, a ? a : "");
	return d;
}

FN(void, registerVAControlClass)(JNIEnv *e, jobject o, jobject va)
{
	control = (*e)->NewGlobalRef(e, va);
}

FN(void, init)(JNIEnv *e, jobject o)
{
	*ticket = *portal = *code = *expert = *description = *comments = *lasterr = 0;
	strcpy(waittime, "00:00");
	sslvpntype = 1;
}

FN(jstring, getWaitTime)(JNIEnv *e, jobject o) { return str(e, waittime); }
FN(jstring, getPortalList)(JNIEnv *e, jobject o) { return str(e, portals); }
FN(jstring, getTicket)(JNIEnv *e, jobject o) { return str(e, ticket); }
FN(jstring, getUserName)(JNIEnv *e, jobject o) { return str(e, username); }
FN(jstring, getSupportCode)(JNIEnv *e, jobject o) { return str(e, code); }
FN(jstring, getLastErrorMsg)(JNIEnv *e, jobject o) { return str(e, lasterr); }
FN(jstring, getCertificateFailMsg)(JNIEnv *e, jobject o) { return str(e, certfail); }
FN(jint, getSslvpnType)(JNIEnv *e, jobject o) { return sslvpntype; }
FN(void, setServer)(JNIEnv *e, jobject o, jstring s) { cp(e, s, server, sizeof server); }
FN(void, setPort)(JNIEnv *e, jobject o, jstring s) { cp(e, s, port, sizeof port); }
FN(void, setTicket)(JNIEnv *e, jobject o, jstring s) { cp(e, s, ticket, sizeof ticket); }
FN(void, setUsername)(JNIEnv *e, jobject o, jstring s) { cp(e, s, username, sizeof username); }
FN(void, setPortal)(JNIEnv *e, jobject o, jstring s) { cp(e, s, portal, sizeof portal); }
FN(void, setSupportCode)(JNIEnv *e, jobject o, jstring s) { cp(e, s, code, sizeof code); }
FN(void, setExpert)(JNIEnv *e, jobject o, jstring s) { cp(e, s, expert, sizeof expert); }
FN(void, setDescription)(JNIEnv *e, jobject o, jstring s) { cp(e, s, description, sizeof description); }
FN(void, setTechComments)(JNIEnv *e, jobject o, jstring s) { cp(e, s, comments, sizeof comments); }
FN(void, setLastErrorMsg)(JNIEnv *e, jobject o, jstring s) { cp(e, s, lasterr, sizeof lasterr); }
FN(void, setIgnoreSecAlert)(JNIEnv *e, jobject o, jint i) { ignorealert = i; }

/* never called: the engine reads VirtualAssist's proxy_* fields itself */
FN(void, setProxyInfo)(JNIEnv *e, jobject o, jint t, jint a, jstring h, jstring p, jint pi,
		jstring u, jstring pw, jstring d) { }

/* trusts the certificate the last request met, for this host and port, from now on */
FN(void, setHostTrusted)(JNIEnv *e, jobject o)
{
	char f[512];
	FILE *t;

	home(f, sizeof f, ".virtualassisttrust");
	if (*lastfp && !trusted() && (t = fopen(f, "a"))) {
		fprintf(t, "%s:%s\t%s\n", server, port, lastfp);
		fclose(t);
	}
}

FN(jint, requestPortalList)(JNIEnv *e, jobject o, jstring v)
{
	char ver[64];

	cp(e, v, ver, sizeof ver);
	*portals = 0;
	return req(e, 1, portals, sizeof portals, "PORTALS\t%s", ver);
}

FN(jint, supportLogin)(JNIEnv *e, jobject o, jstring v)
{
	char ver[64], a[16];
	int r;

	cp(e, v, ver, sizeof ver);
	r = req(e, 0, a, sizeof a, "LOGIN\t%s\t%s\t%s\t%s", ver, portal, username, code);
	return r ? r : 1;
}

FN(jint, loginToSslvpn)(JNIEnv *e, jobject o)
{
	struct passwd *pw = getpwuid(getuid());
	char a[512], t[16];
	int r;

	if (!*username && !*ticket && pw)
		snprintf(username, sizeof username, "%s", pw->pw_name);
	r = req(e, 0, a, sizeof a, "QUEUE\t%s\t%s\t%s\t%s\t%s", portal, username, code, ticket, expert);
	if (r)
		return r;
	field(a, 0, ticket, sizeof ticket);
	field(a, 1, username, sizeof username);
	sslvpntype = atoi(field(a, 2, t, sizeof t));
	return 1;
}

FN(jint, supportNoviceinvoke)(JNIEnv *e, jobject o, jint accept)
{
	char a[16];

	return req(e, 0, a, sizeof a, "ENTER\t%s\t%d", ticket, accept) ? -1 : atoi(a);
}

FN(jint, queryCustomerStatus)(JNIEnv *e, jobject o)
{
	char a[64], t[16];
	int s;

	if (req(e, 0, a, sizeof a, "STATUS\t%s", ticket))
		return -1;
	s = atoi(field(a, 1, t, sizeof t));
	snprintf(waittime, sizeof waittime, "%02d:%02d", s / 60, s % 60);
	return atoi(a);
}

FN(jstring, getDisclaimer)(JNIEnv *e, jobject o)
{
	char a[4096];

	return str(e, req(e, 0, a, sizeof a, "DISCLAIMER\t%s", ticket) ? "" : a);
}

/* the ticket's issue description and the technician's comments, as the appliance has them */
static void info(JNIEnv *e)
{
	char a[sizeof description + sizeof comments];

	if (!req(e, 0, a, sizeof a, "INFO\t%s", ticket)) {
		field(a, 0, description, sizeof description);
		field(a, 1, comments, sizeof comments);
	}
}

FN(jstring, getSupportInfo)(JNIEnv *e, jobject o) { info(e); return str(e, description); }
FN(jstring, getTechComments)(JNIEnv *e, jobject o) { info(e); return str(e, comments); }

FN(jint, setCustomerName)(JNIEnv *e, jobject o, jstring s)
{
	char n[128], a[16];

	cp(e, s, n, sizeof n);
	return !req(e, 0, a, sizeof a, "NAME\t%s\t%s", ticket, n);
}

FN(jint, sendSupportInfo)(JNIEnv *e, jobject o, jstring s)
{
	char a[16];

	cp(e, s, description, sizeof description);
	return !req(e, 0, a, sizeof a, "DESC\t%s\t%s", ticket, description);
}

FN(jint, logoutSslvpn)(JNIEnv *e, jobject o)
{
	char a[16];

	return !req(e, 0, a, sizeof a, "LOGOUT\t%s", ticket);
}

/* "@$#*" + ticket names the session (and makes it this one's); "" the current one. 0 = valid */
FN(jint, verifySessionValidity)(JNIEnv *e, jobject o, jstring s)
{
	char t[sizeof ticket], a[16];

	cp(e, s, t, sizeof t);
	if (!strncmp(t, "@$#*", 4) && t[4])
		snprintf(ticket, sizeof ticket, "%s", t + 4);
	return req(e, 0, a, sizeof a, "VALID\t%s", ticket) ? 1 : 0;
}

static jstring jget(JNIEnv *e, jobject p, const char *m)
{
	return (*e)->CallObjectMethod(e, p, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, p), m,
			"()Ljava/lang/String;"));
}

static void jset(JNIEnv *e, jobject p, const char *m, const char *v)
{
	(*e)->CallVoidMethod(e, p, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, p), m,
			"(Ljava/lang/String;)V"), str(e, v));
}

FN(jobjectArray, loadSavedProfiles)(JNIEnv *e, jobject o)
{
	jclass c = (*e)->FindClass(e, "com/dalvivik/Profile");
	char f[512], l[600], s[300], p[300];
	jobject lst[64], pr;
	jobjectArray r = NULL;
	int n = 0, i;
	FILE *t;

	home(f, sizeof f, ".virtualassist");
	if (!(t = fopen(f, "r")))
		return NULL;
	while (n < 64 && fgets(l, sizeof l, t)) {
		l[strcspn(l, "\n")] = 0;
		if (!*field(l, 0, s, sizeof s))
			continue;
		pr = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
		jset(e, pr, "setServer", s);
		jset(e, pr, "setUsername", "");
		jset(e, pr, "setPassword", "");
		jset(e, pr, "setPortal", field(l, 1, p, sizeof p));
		lst[n++] = pr;
	}
	fclose(t);
	if (n)
		r = (*e)->NewObjectArray(e, n, c, NULL);
	for (i = 0; i < n; i++)
		(*e)->SetObjectArrayElement(e, r, i, lst[i]);
	return r;
}

/* stores the profile as the default (first line), keeping the others */
FN(void, saveProfiles)(JNIEnv *e, jobject o, jobject p)
{
	char f[512], s[300], pt[300], old[64][600], k[300];
	int n = 0, i;
	FILE *t;

	cp(e, jget(e, p, "getServer"), s, sizeof s);
	cp(e, jget(e, p, "getPortal"), pt, sizeof pt);
	home(f, sizeof f, ".virtualassist");
	if ((t = fopen(f, "r"))) {
		while (n < 63 && fgets(old[n], sizeof old[n], t))
			if (strcmp(field(old[n], 0, k, sizeof k), s))
				n++;
		fclose(t);
	}
	if (!(t = fopen(f, "w"))) {
		(*e)->ThrowNew(e, (*e)->FindClass(e, "java/io/IOException"), "can not write ~/.virtualassist");
		return;
	}
	fprintf(t, "%s\t%s\n", s, pt);
	for (i = 0; i < n; i++)
		fputs(old[i], t);
	fclose(t);
}
