/*
 * Stand-in for the NetExtender VPN engine (libNetExtender.so), local half: start-up, log,
 * preferences, profiles, certificates, diagnostic report and lock. See nx.h.
 * Files, in the user's home: .netExtender.log, .netExtender.conf (preferences and profiles,
 * tab-separated), .netExtender.pid, .netExtenderCerts/PUB_CERT/ca-bundle.crt.
 */
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/utsname.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/x509.h>
#include "nx.h"

#define NCAT 2
#define MAXPROF 32

extern char **environ;

struct profile {
	char server[256], user[256], domain[256], pass[1024];	/* pass: hex of the UTF-8 bytes */
	int trust;
};

static const char *cat_titles[NCAT] = { "General", "Connection" };	/* nxlog, nxl_log */
static const char *prio_names[] = { "trace", "debug", "info", "notice", "warn", "error", "fatal" };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char home[1024], ca_path[PATH_MAX], pending_trust[256];
static int mtu = 1280, ppp_sync, dns_mode, auto_reconnect, uninstall;
static int prio[NCAT] = { 2, 2 };
static struct profile prof[MAXPROF];
static int nprof;

static char *path(char *buf, const char *name)
{
	snprintf(buf, PATH_MAX, "%s/%s", home, name);
	return buf;
}

static void throw_io(JNIEnv *env, const char *what, const char *detail)
{
	char msg[PATH_MAX + 100];

	snprintf(msg, sizeof msg, "%s: %s", what, detail);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

static void log_line(int cat, int p, const char *msg)
{
	char file[PATH_MAX], ts[32];
	time_t t = time(NULL);
	struct tm tm;
	FILE *f;

	if (p < prio[cat] || p > 6)
		return;
	strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", localtime_r(&t, &tm));
	pthread_mutex_lock(&mu);
	if ((f = fopen(path(file, ".netExtender.log"), "a"))) {
		fprintf(f, "%s %-6s %s\n", ts, prio_names[p], msg);
		fclose(f);
	}
	pthread_mutex_unlock(&mu);
}

/* the settings file; passwords are left out when !with_pass */
static void write_settings(FILE *f, int with_pass)
{
	int i;

	fprintf(f, "mtu\t%d\npppsync\t%d\ndnsmode\t%d\nautoreconnect\t%d\nuninstall\t%d\nloglevel\t%d\t%d\n",
		mtu, ppp_sync, dns_mode, auto_reconnect, uninstall, prio[0], prio[1]);
	for (i = 0; i < nprof; i++)
		fprintf(f, "profile\t%d\t%s\t%s\t%s\t%s\n", prof[i].trust, prof[i].server,
			prof[i].user, prof[i].domain, with_pass ? prof[i].pass : "");
}

static int save_settings(void)
{
	char file[PATH_MAX], tmp[PATH_MAX + 4];
	FILE *f;
	int ok;

	pthread_mutex_lock(&mu);
	snprintf(tmp, sizeof tmp, "%s.new", path(file, ".netExtender.conf"));
	if ((f = fopen(tmp, "w"))) {
		fchmod(fileno(f), 0600);
		write_settings(f, 1);
		ok = fclose(f) == 0 && rename(tmp, file) == 0;
	} else
		ok = 0;
	pthread_mutex_unlock(&mu);
	return ok ? 0 : -1;
}

static void load_settings(void)
{
	char file[PATH_MAX], line[2048];
	FILE *f;

	if (!(f = fopen(path(file, ".netExtender.conf"), "r")))
		return;
	while (fgets(line, sizeof line, f)) {
		char *s = line, *k, *v[5] = { "", "", "", "", "" };
		int i;

		line[strcspn(line, "\n")] = 0;
		k = strsep(&s, "\t");
		for (i = 0; i < 5 && s; i++)
			v[i] = strsep(&s, "\t");
		if (!strcmp(k, "mtu"))
			mtu = atoi(v[0]);
		else if (!strcmp(k, "pppsync"))
			ppp_sync = atoi(v[0]);
		else if (!strcmp(k, "dnsmode"))
			dns_mode = atoi(v[0]);
		else if (!strcmp(k, "autoreconnect"))
			auto_reconnect = atoi(v[0]);
		else if (!strcmp(k, "uninstall"))
			uninstall = atoi(v[0]);
		else if (!strcmp(k, "loglevel"))
			for (i = 0; i < NCAT; i++)
				prio[i] = atoi(v[i]) >= 0 && atoi(v[i]) <= 6 ? atoi(v[i]) : 2;
		else if (!strcmp(k, "profile") && nprof < MAXPROF) {
			struct profile *q = &prof[nprof++];

			q->trust = atoi(v[0]);
			snprintf(q->server, sizeof q->server, "%s", v[1]);
			snprintf(q->user, sizeof q->user, "%s", v[2]);
			snprintf(q->domain, sizeof q->domain, "%s", v[3]);
			snprintf(q->pass, sizeof q->pass, "%s", v[4]);
		}
	}
	fclose(f);
}

static struct profile *find_profile(const char *server)
{
	int i;

	for (i = 0; i < nprof; i++)
		if (!strcmp(prof[i].server, server))
			return &prof[i];
	return NULL;
}

/* with mu held */
static int trusted(const char *server)
{
	struct profile *q = find_profile(server);

	return (q && q->trust) || !strcmp(pending_trust, server);
}

/* the pid in ~/.netExtender.pid, 0 when none; file gets the path */
static int read_pid(char *file)
{
	FILE *f;
	int pid = 0;

	if ((f = fopen(path(file, ".netExtender.pid"), "r"))) {
		if (fscanf(f, "%d", &pid) != 1)
			pid = 0;
		fclose(f);
	}
	return pid;
}

/* --- nx.h --- */

int nxl_pref_auto_reconnect(void) { return auto_reconnect; }
const char *nxl_ca_bundle_path(void) { return ca_path; }

void nxl_getstr(JNIEnv *env, jstring s, char *buf, size_t n)
{
	const char *c;

	buf[0] = 0;
	if (s == NULL)
		return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

void nxl_log(int p, const char *fmt, ...)
{
	char msg[2048];
	va_list ap;

	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	log_line(1, p, msg);
}

int nxl_is_trusted(const char *destination)
{
	int r;

	pthread_mutex_lock(&mu);
	r = trusted(destination);
	pthread_mutex_unlock(&mu);
	return r;
}

/* kept with the saved profile of destination, or with the one saveProfiles stores next */
void nxl_set_trusted(const char *destination)
{
	struct profile *q;

	pthread_mutex_lock(&mu);
	if ((q = find_profile(destination)))
		q->trust = 1;
	snprintf(pending_trust, sizeof pending_trust, "%s", destination);
	pthread_mutex_unlock(&mu);
	if (q)
		save_settings();
}

int nxl_decode_password(const unsigned char *enc, int n, unsigned char *out, int outsize)
{
	int i;
	unsigned int b;

	if (n % 2 || n / 2 > outsize)
		return -1;
	for (i = 0; i < n / 2; i++) {
		char h[3] = { enc[2 * i], enc[2 * i + 1], 0 };

		if (sscanf(h, "%2x", &b) != 1)
			return -1;
		out[i] = b;
	}
	return n / 2;
}

/* --- natives --- */

JNF(void, registerNXControlClass)(JNIEnv *env, jobject self, jobject obj, jboolean flag)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring h = (*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "user.home"));

	nxl_getstr(env, h, home, sizeof home);
	path(ca_path, ".netExtenderCerts/PUB_CERT/ca-bundle.crt");
	load_settings();
}

JNF(void, nxlog)(JNIEnv *env, jobject self, jint p, jstring s)
{
	const char *c;

	if (!s)
		return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	log_line(0, p, c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNF(void, onNxExit)(JNIEnv *env, jobject self)
{
	char file[PATH_MAX];

	nxc_end();
	if (read_pid(file) == getpid())
		unlink(file);
	nxl_log(2, "NetExtender exits");
}

JNF(jstring, jni_1getScriptPPPFile)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "/etc/ppp/sslvpn.status");
}

static jstring str(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s);
}

JNF(jobjectArray, loadSavedProfiles)(JNIEnv *env, jobject self)
{
	jclass pc = (*env)->FindClass(env, "com/dalvivik/Profile");
	jmethodID init = (*env)->GetMethodID(env, pc, "<init>", "()V");
	jfieldID fs = (*env)->GetFieldID(env, pc, "server", "Ljava/lang/String;");
	jfieldID fu = (*env)->GetFieldID(env, pc, "username", "Ljava/lang/String;");
	jfieldID fd = (*env)->GetFieldID(env, pc, "domain", "Ljava/lang/String;");
	jfieldID fp = (*env)->GetFieldID(env, pc, "encryptedPassword", "[B");
	jfieldID ft = (*env)->GetFieldID(env, pc, "trustcert", "I");
	jobjectArray a = NULL;
	int i;

	pthread_mutex_lock(&mu);
	if (nprof > 0)
		a = (*env)->NewObjectArray(env, nprof, pc, NULL);
	for (i = 0; a && i < nprof; i++) {
		jobject o = (*env)->NewObject(env, pc, init);
		int n = strlen(prof[i].pass);

		(*env)->SetObjectField(env, o, fs, str(env, prof[i].server));
		(*env)->SetObjectField(env, o, fu, str(env, prof[i].user));
		(*env)->SetObjectField(env, o, fd, str(env, prof[i].domain));
		(*env)->SetIntField(env, o, ft, prof[i].trust);
		if (n > 0) {
			jbyteArray b = (*env)->NewByteArray(env, n);

			(*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)prof[i].pass);
			(*env)->SetObjectField(env, o, fp, b);
		}
		(*env)->SetObjectArrayElement(env, a, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	pthread_mutex_unlock(&mu);
	return a;
}

static void get_field(JNIEnv *env, jobject o, const char *name, char *out, size_t n)
{
	jstring s = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;"));

	nxl_getstr(env, s, out, n);
}

/* p != null: p becomes the default profile (with the current password when savePassword);
 * always: the preferences and profiles are written */
JNF(void, saveProfiles)(JNIEnv *env, jobject self, jobject p, jboolean savePassword)
{
	char file[PATH_MAX];

	if (p) {
		struct profile q = { .trust = 0 }, *old;
		const unsigned char *pw;
		int i, len;

		get_field(env, p, "server", q.server, sizeof q.server);
		get_field(env, p, "username", q.user, sizeof q.user);
		get_field(env, p, "domain", q.domain, sizeof q.domain);
		if (savePassword && (pw = nxc_password(&len)))
			for (i = 0; i < len && i < (int)sizeof q.pass / 2 - 1; i++)
				sprintf(q.pass + 2 * i, "%02x", pw[i]);
		pthread_mutex_lock(&mu);
		q.trust = trusted(q.server);
		old = find_profile(q.server);
		if (old) {
			memmove(old, old + 1, (prof + nprof - old - 1) * sizeof *old);
			nprof--;
		}
		if (nprof == MAXPROF)
			nprof--;
		memmove(prof + 1, prof, nprof * sizeof *prof);
		prof[0] = q;
		nprof++;
		pthread_mutex_unlock(&mu);
	}
	if (save_settings() < 0)
		throw_io(env, path(file, ".netExtender.conf"), strerror(errno));
}

JNF(void, deleteAllSavedProfiles)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mu);
	nprof = 0;
	pending_trust[0] = 0;
	pthread_mutex_unlock(&mu);
	save_settings();
	nxl_log(2, "all saved profiles deleted");
}

static jobjectArray strings(JNIEnv *env, const char **s, int n)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;

	for (i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, str(env, s[i]));
	return a;
}

JNF(jobjectArray, getLogCategoryTitles)(JNIEnv *env, jobject self)
{
	return strings(env, cat_titles, NCAT);
}

JNF(jobjectArray, getLogPriorityNames)(JNIEnv *env, jobject self)
{
	return strings(env, prio_names, 7);
}

JNF(jint, getLogPriority)(JNIEnv *env, jobject self, jint c)
{
	return c >= 0 && c < NCAT ? prio[c] : 2;
}

JNF(void, setLogPriority)(JNIEnv *env, jobject self, jint c, jint p)
{
	if (c >= 0 && c < NCAT && p >= 0 && p <= 6)
		prio[c] = p;
}

/* the bytes of the file name onto out; -1 when it can't be read */
static int copy_file(FILE *out, const char *name)
{
	char buf[4096];
	size_t n;
	FILE *f = fopen(name, "r");

	if (!f)
		return -1;
	while ((n = fread(buf, 1, sizeof buf, f)) > 0)
		fwrite(buf, 1, n, out);
	fclose(f);
	return 0;
}

static void append_file(FILE *out, const char *name)
{
	fprintf(out, "\n== %s ==\n", name);
	if (copy_file(out, name) < 0)
		fprintf(out, "(%s)\n", strerror(errno));
}

/* a gzip'd tar at path: the log, the settings without passwords, system facts */
JNF(jint, generateTsr)(JNIEnv *env, jobject self, jstring jpath)
{
	static const char *names[] = { "netExtender.log", "settings.txt", "system.txt" };
	char dir[] = "/tmp/nxdiagXXXXXX", file[PATH_MAX], log[PATH_MAX];
	const char *dest = (*env)->GetStringUTFChars(env, jpath, NULL);
	struct utsname u;
	time_t t = time(NULL);
	FILE *f;
	pid_t pid;
	int i, st = -1;

	if (!mkdtemp(dir)) {
		throw_io(env, dir, strerror(errno));
		(*env)->ReleaseStringUTFChars(env, jpath, dest);
		return -1;
	}
	snprintf(file, sizeof file, "%s/%s", dir, names[0]);
	if ((f = fopen(file, "w"))) {
		copy_file(f, path(log, ".netExtender.log"));
		fclose(f);
	}
	snprintf(file, sizeof file, "%s/%s", dir, names[1]);
	if ((f = fopen(file, "w"))) {
		pthread_mutex_lock(&mu);
		write_settings(f, 0);
		pthread_mutex_unlock(&mu);
		fclose(f);
	}
	snprintf(file, sizeof file, "%s/%s", dir, names[2]);
	if ((f = fopen(file, "w"))) {
		uname(&u);
		fprintf(f, "date: %suname: %s %s %s %s %s\nuid: %d\nhome: %s\nconnected: %d\n", ctime(&t),
			u.sysname, u.nodename, u.release, u.version, u.machine, (int)getuid(), home, nxc_is_live());
		append_file(f, "/etc/os-release");
		append_file(f, "/etc/resolv.conf");
		append_file(f, "/proc/net/route");
		append_file(f, "/proc/net/if_inet6");
		fclose(f);
	}
	{
		char *argv[] = { "tar", "-czf", (char *)dest, "-C", dir, (char *)names[0], (char *)names[1], (char *)names[2], NULL };

		if (posix_spawnp(&pid, "tar", NULL, NULL, argv, environ) == 0)
			waitpid(pid, &st, 0);
	}
	for (i = 0; i < 3; i++) {
		snprintf(file, sizeof file, "%s/%s", dir, names[i]);
		unlink(file);
	}
	rmdir(dir);
	if (st != 0)
		throw_io(env, dest, "tar could not write the report");
	else
		nxl_log(2, "diagnostic report written to %s", dest);
	(*env)->ReleaseStringUTFChars(env, jpath, dest);
	return st == 0 ? 0 : -1;
}

/* nothing to repair: the stand-in uses no pppd */
JNF(jboolean, fixPppdPermission)(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNF(jboolean, isInstallNeeded)(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

/* the year this library was built */
JNF(jint, getCopyrightYear)(JNIEnv *env, jobject self)
{
	return atoi(__DATE__ + 7);
}

/* asked in Mac mode only; there is no Applications folder to be outside of here */
JNF(jboolean, isRunningInApplicationsDir)(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

/* false while the pid in ~/.netExtender.pid is a live process running the same program */
JNF(jboolean, createPidLockFile)(JNIEnv *env, jobject self)
{
	char file[PATH_MAX], proc[64], exe[PATH_MAX] = "", self_exe[PATH_MAX] = "";
	FILE *f;
	int pid = read_pid(file);

	snprintf(proc, sizeof proc, "/proc/%d/exe", pid);
	if (pid > 0 && pid != getpid() && readlink(proc, exe, sizeof exe - 1) > 0
	    && readlink("/proc/self/exe", self_exe, sizeof self_exe - 1) > 0 && !strcmp(exe, self_exe)) {
		nxl_log(4, "another instance is running (pid %d)", pid);
		return JNI_FALSE;
	}
	if ((f = fopen(file, "w"))) {
		fprintf(f, "%d\n", (int)getpid());
		fclose(f);
	}
	return JNI_TRUE;
}

/* copies the system CA bundle (certificates only, as PEM) to ca-bundle.crt when it is missing
 * or restore is set */
JNF(void, verifyRootCAFile)(JNIEnv *env, jobject self, jboolean restore)
{
	char dir[PATH_MAX], tmp[PATH_MAX + 4];
	const char *src = getenv(X509_get_default_cert_file_env());
	FILE *in, *out;
	X509 *x;
	int n = 0;

	if (!restore && access(ca_path, F_OK) == 0)
		return;
	mkdir(path(dir, ".netExtenderCerts"), 0700);
	mkdir(path(dir, ".netExtenderCerts/PUB_CERT"), 0700);
	if (!src)
		src = X509_get_default_cert_file();
	if (!(in = fopen(src, "r"))) {
		nxl_log(5, "no system CA bundle at %s: %s", src, strerror(errno));
		return;
	}
	snprintf(tmp, sizeof tmp, "%s.new", ca_path);
	if ((out = fopen(tmp, "w"))) {
		while ((x = PEM_read_X509(in, NULL, NULL, NULL))) {
			PEM_write_X509(out, x);
			X509_free(x);
			n++;
		}
		ERR_clear_error();	/* the end of the file leaves a "no start line" error */
		if (fclose(out) == 0 && rename(tmp, ca_path) == 0)
			nxl_log(2, "%s: %d certificates from %s", ca_path, n, src);
	}
	fclose(in);
}

JNF(jboolean, isUninstallAfterExitPref)(JNIEnv *env, jobject self) { return uninstall; }
JNF(void, setUninstallAfterExitPref)(JNIEnv *env, jobject self, jboolean v) { uninstall = v; }
JNF(jboolean, isAutoReconnectPref)(JNIEnv *env, jobject self) { return auto_reconnect; }
JNF(void, setAutoReconnectPref)(JNIEnv *env, jobject self, jboolean v) { auto_reconnect = v; }
JNF(jint, getMtuPref)(JNIEnv *env, jobject self) { return mtu; }
JNF(void, setMtuPref)(JNIEnv *env, jobject self, jint v) { mtu = v; }
JNF(jboolean, isPppSyncPref)(JNIEnv *env, jobject self) { return ppp_sync; }
JNF(void, setPppSyncPref)(JNIEnv *env, jobject self, jboolean v) { ppp_sync = v; }
JNF(jint, getDnsModePref)(JNIEnv *env, jobject self) { return dns_mode; }
JNF(void, setDnsModePref)(JNIEnv *env, jobject self, jint v) { dns_mode = v; }
