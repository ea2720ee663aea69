/*
 * Stand-in for the VirtualAssist engine (libVirtualAssist.so), session half: the natives of
 * VirtualAssistControl that keep the support session through the x11vnc stand-in (the Unix
 * socket, System V shared memory and semaphores for yes/no questions, the Ctrl-Alt-U grab).
 */
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/ipc.h>
#include <sys/sem.h>
#include <sys/shm.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <sys/wait.h>
#include <X11/Xlib.h>
#include <X11/keysym.h>
#include "va.h"

#define FN(t, n) JNIEXPORT t JNICALL Java_com_dalvivik_VirtualAssistControl_##n
#define IPC_KEY 0x56415348	/* shared with x11vnc.c */
#define SHM_SIZE 4096

static int sock = -1, child;
static volatile int connected;
static pthread_mutex_t wlock = PTHREAD_MUTEX_INITIALIZER;
static int semid = -1, shmid = -1;
static char *shm;

FN(jint, launchX11vnc)(JNIEnv *e, jobject o, jstring dir)
{
	char path[4096];
	const char *d = dir ? (*e)->GetStringUTFChars(e, dir, NULL) : NULL;
	pid_t pid;
	int fd;

	snprintf(path, sizeof path, "%sx11vnc", d ? d : "");
	if (d)
		(*e)->ReleaseStringUTFChars(e, dir, d);
	if (access(path, X_OK) != 0)
		strcpy(path, "x11vnc");
	if (child > 0)
		waitpid(child, NULL, WNOHANG);	/* the last session's, when it ended by itself */
	pid = child = fork();
	if (pid == 0) {
		for (fd = 3; fd < 1024; fd++)
			close(fd);
		execvp(path, (char *[]){ path, NULL });
		_exit(127);
	}
	return pid;
}

FN(jint, cleanupX11vnc)(JNIEnv *e, jobject o, jint pid)
{
	int i;

	if (pid <= 0)
		return -1;
	for (i = 0; i < 20 && waitpid(pid, NULL, WNOHANG) == 0; i++)	/* let it tell the technician */
		usleep(50000);
	if (i == 20) {
		kill(pid, SIGTERM);
		waitpid(pid, NULL, 0);
	}
	return 0;
}

FN(jint, sockUnixConnect)(JNIEnv *e, jobject o, jstring path)
{
	struct sockaddr_un a = { .sun_family = AF_UNIX };
	const char *p = (*e)->GetStringUTFChars(e, path, NULL);

	strncpy(a.sun_path, p, sizeof a.sun_path - 1);
	(*e)->ReleaseStringUTFChars(e, path, p);
	if (sock >= 0)
		close(sock);
	sock = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (sock >= 0 && connect(sock, (struct sockaddr *)&a, sizeof a) != 0) {
		close(sock);
		sock = -1;
	}
	return sock;
}

static int readn(void *b, int n)
{
	int r, got = 0;

	while (got < n) {
		r = read(sock, (char *)b + got, n - got);
		if (r <= 0)
			return -1;
		got += r;
	}
	return n;
}

FN(jbyteArray, sockReadExact)(JNIEnv *e, jobject o, jint n)
{
	char *b = n >= 0 ? malloc(n + 1) : NULL;
	jbyteArray a = NULL;

	if (b && readn(b, n) == n) {
		a = (*e)->NewByteArray(e, n);
		(*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)b);
	}
	free(b);
	return a;
}

static jint readle(int n)
{
	unsigned char b[4];
	jint v = 0;

	if (readn(b, n) < 0)
		return -1;
	while (n--)
		v = v << 8 | b[n];
	return v;
}

FN(jint, sockReadU8)(JNIEnv *e, jobject o) { return readle(1); }
FN(jint, sockReadU16)(JNIEnv *e, jobject o) { return readle(2); }
FN(jint, sockReadU32)(JNIEnv *e, jobject o) { return readle(4); }

static int writen(const void *b, int n)
{
	int r, put = 0;

	pthread_mutex_lock(&wlock);
	while (put < n && (r = send(sock, (const char *)b + put, n - put, MSG_NOSIGNAL)) > 0)
		put += r;
	pthread_mutex_unlock(&wlock);
	return put < n ? -1 : n;
}

FN(jint, sockWriteExact)(JNIEnv *e, jobject o, jbyteArray bytes, jint n)
{
	jbyte *b = (*e)->GetByteArrayElements(e, bytes, NULL);
	jint r;

	if (n > (*e)->GetArrayLength(e, bytes))
		n = (*e)->GetArrayLength(e, bytes);
	r = writen(b, n);
	(*e)->ReleaseByteArrayElements(e, bytes, b, JNI_ABORT);
	return r;
}

/* x11vnc reads one line: the appliance's host, its port and the ticket. */
FN(jint, sendInitParameters)(JNIEnv *e, jobject o)
{
	char b[512];

	snprintf(b, sizeof b, "%s %s %s\n", vac_server(), vac_port(), vac_ticket());
	return writen(b, strlen(b));
}

FN(void, setConnected)(JNIEnv *e, jobject o, jint f) { connected = f; }

/* Grabs Ctrl-Alt-U (also with Caps Lock or Num Lock on) until the session ends. */
static int ignore(Display *d, XErrorEvent *ev) { return 0; }

FN(void, keyPressListen)(JNIEnv *e, jobject o)
{
	static const unsigned int mods[] = { 0, LockMask, Mod2Mask, LockMask | Mod2Mask };
	Display *d = XOpenDisplay(NULL);
	jclass c = (*e)->GetObjectClass(e, o);
	jmethodID get = (*e)->GetMethodID(e, c, "getFullControl", "()Z");
	jmethodID set = (*e)->GetMethodID(e, c, "setFullControl", "(Z)V");
	struct pollfd p;
	XErrorHandler old;
	XEvent ev;
	int i, key;
	jboolean f;

	if (!d)
		return;
	key = XKeysymToKeycode(d, XK_u);
	old = XSetErrorHandler(ignore);
	for (i = 0; i < 4; i++)
		XGrabKey(d, key, ControlMask | Mod1Mask | mods[i], DefaultRootWindow(d), True,
			GrabModeAsync, GrabModeAsync);
	XSync(d, False);
	XSetErrorHandler(old);
	p.fd = ConnectionNumber(d);
	p.events = POLLIN;
	while (connected) {
		while (XPending(d)) {
			XNextEvent(d, &ev);
			if (ev.type != KeyPress)
				continue;
			f = !(*e)->CallBooleanMethod(e, o, get);
			(*e)->CallVoidMethod(e, o, set, f);
			writen(f ? "\x5c" : "\x5a", 1);	/* as the full control dialog and give up send */
		}
		poll(&p, 1, 200);
	}
	XCloseDisplay(d);
}

/*
 * Yes/no questions from x11vnc: shared memory and a set of two semaphores, 0 posted by x11vnc
 * when a question is in the shared memory (sem_wait), 1 posted here when the answer is (sem_post).
 */
FN(jint, sem_1allocation)(JNIEnv *e, jobject o)
{
	semid = semget(IPC_KEY, 2, IPC_CREAT | 0600);
	if (!shm && (shmid = shmget(IPC_KEY, SHM_SIZE, IPC_CREAT | 0600)) >= 0
			&& (shm = shmat(shmid, NULL, 0)) == (void *)-1)
		shm = NULL;
	return semid < 0 || !shm ? -1 : semid;
}

FN(jint, sem_1initialize)(JNIEnv *e, jobject o)
{
	unsigned short v[2] = { 0, 0 };

	return semctl(semid, 0, SETALL, v) == 0;
}

static int semstep(int n, int d)
{
	struct sembuf b = { n, d, 0 };

	while (semop(semid, &b, 1) != 0)
		if (errno != EINTR)
			return 0;
	return 1;
}

FN(jint, sem_1wait)(JNIEnv *e, jobject o) { return semstep(0, -1); }
FN(jint, sem_1post)(JNIEnv *e, jobject o) { return semstep(1, 1); }

FN(jint, sem_1deallocate)(JNIEnv *e, jobject o)
{
	int id = semid >= 0 ? semid : semget(IPC_KEY, 2, 0);

	semid = -1;
	return id >= 0 ? semctl(id, 0, IPC_RMID) : -1;
}

FN(jint, shm_1remove)(JNIEnv *e, jobject o)
{
	if (shm)
		shmdt(shm);
	shm = NULL;
	return shmid >= 0 ? shmctl(shmid, IPC_RMID, NULL) : -1;
}

FN(jbyteArray, shm_1read)(JNIEnv *e, jobject o, jint len, jint offset)
{
	jbyteArray a;

	if (!shm || len < 0 || offset < 0 || offset + len > SHM_SIZE)
		return NULL;
	a = (*e)->NewByteArray(e, len);
	(*e)->SetByteArrayRegion(e, a, 0, len, (jbyte *)shm + offset);
	return a;
}

FN(jint, shm_1write)(JNIEnv *e, jobject o, jbyteArray bytes, jint len, jint offset)
{
	if (!shm || len < 0 || offset < 0 || offset + len > SHM_SIZE
			|| len > (*e)->GetArrayLength(e, bytes))
		return -1;
	(*e)->GetByteArrayRegion(e, bytes, 0, len, (jbyte *)shm + offset);
	return len;
}
