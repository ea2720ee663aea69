/*
 * Stand-in for x11vnc, as libVirtualAssist.so starts it for a support session (no screen
 * sharing). Serves /tmp/vasaclinux, reads the init parameters line "<host> <port> <ticket>",
 * opens TLS to the support appliance stand-in with "SESSION <ticket>", sends the client the
 * technician's name, then turns the technician's console lines into the messages the client's
 * SockRecvThread reads (yes/no questions through shared memory) and the client's messages
 * back into lines. Exits on the client's disconnect, the console's end or requeue, or SIGTERM.
 */
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/sem.h>
#include <sys/shm.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <openssl/ssl.h>

#define SOCK_PATH "/tmp/vasaclinux"
#define IPC_KEY 0x56415348	/* shared with va_session.c */

static volatile sig_atomic_t term;
static SSL *ssl;
static int cl = -1, asking;

static void onterm(int s) { term = 1; }

static void die(const char *m)
{
	fprintf(stderr, "x11vnc: %s\n", m);
	unlink(SOCK_PATH);
	exit(1);
}

static void say(const char *fmt, ...)
{
	char b[4200];
	va_list ap;

	va_start(ap, fmt);
	vsnprintf(b, sizeof b - 1, fmt, ap);
	va_end(ap);
	strcat(b, "\n");
	SSL_write(ssl, b, strlen(b));
}

static int readn(int fd, void *b, int n)
{
	int r, got = 0;

	while (got < n) {
		r = read(fd, (char *)b + got, n - got);
		if (r <= 0)
			return -1;
		got += r;
	}
	return 0;
}

static void put(const void *b, int n)
{
	if (send(cl, b, n, MSG_NOSIGNAL) != n)
		die("client write failed");
}

static void le(unsigned char *b, unsigned v, int n)
{
	while (n--) {
		*b++ = v;
		v >>= 8;
	}
}

static unsigned getle(const unsigned char *b, int n)
{
	unsigned v = 0;

	while (n--)
		v = v << 8 | b[n];
	return v;
}

/* type 7: subtype, op, data (shown to the customer), extra */
static void filemsg(int sub, int op, const char *data, const char *extra)
{
	unsigned char h[12] = { 7, sub };

	le(h + 2, op, 2);
	le(h + 4, strlen(data), 4);
	le(h + 8, strlen(extra), 4);
	put(h, 12);
	put(data, strlen(data));
	put(extra, strlen(extra));
}

static int copy(const char *from, const char *to)
{
	char b[65536];
	int in, out, n = 0;

	if ((in = open(from, O_RDONLY)) < 0)
		return -1;
	if ((out = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0644)) >= 0)
		while ((n = read(in, b, sizeof b)) > 0 && write(out, b, n) == n)
			;
	close(in);
	return out < 0 || close(out) != 0 || n != 0 ? -1 : 0;
}

static void ask(const char *q)
{
	int shmid = shmget(IPC_KEY, 0, 0), semid = semget(IPC_KEY, 2, 0), n = strlen(q);
	struct sembuf up = { 0, 1, 0 };
	unsigned char *m;

	if (asking || shmid < 0 || semid < 0 || (m = shmat(shmid, NULL, 0)) == (void *)-1) {
		say("ERR %s", asking ? "a question is open" : "the client has no yes/no channel");
		return;
	}
	if (n > 4000)
		n = 4000;
	m[0] = 1;
	le(m + 1, n, 2);
	memcpy(m + 3, q, n);
	shmdt(m);
	asking = semop(semid, &up, 1) == 0;
}

static void answer(void)
{
	int shmid = shmget(IPC_KEY, 0, 0), semid = semget(IPC_KEY, 2, 0);
	struct sembuf down = { 1, -1, IPC_NOWAIT };
	unsigned char *m;

	if (semid < 0 || shmid < 0) {
		asking = 0;
		say("ANSWER none");
	} else if (semop(semid, &down, 1) == 0) {
		asking = 0;
		if ((m = shmat(shmid, NULL, 0)) == (void *)-1)
			return;
		say("ANSWER %s", m[3] == 1 ? "yes" : "no");
		shmdt(m);
	}
}

/* A console line from the technician. */
static void command(char *l)
{
	static const struct { const char *name; unsigned char msg[8]; int n; } simple[] = {
		{ "chat", { 83, 1 }, 4 }, { "chatclose", { 83, 3 }, 4 }, { "fullcontrol", { 92 }, 1 },
		{ "pccontrol", { 97 }, 1 }, { "giveup", { 87, 2 }, 2 }, { "giveup busy", { 87, 1 }, 2 },
		{ "reboot", { 16 }, 1 }, { "end", { 13, 1 }, 8 }, { "requeue", { 13, 3 }, 8 },
	};
	unsigned char h[8] = { 11 };
	char *arg = strchr(l, ' '), *to;
	int i;

	for (i = 0; i < (int)(sizeof simple / sizeof *simple); i++)
		if (!strcmp(l, simple[i].name)) {
			put(simple[i].msg, simple[i].n);
			if (simple[i].msg[0] == 13)
				say("STATE %s", simple[i].msg[1] == 1 ? "removed" : "waiting");
			if (simple[i].msg[0] == 13 || simple[i].msg[0] == 16)	/* end, requeue, reboot */
				term = 1;
			return;
		}
	if (arg)
		*arg++ = 0;
	if (arg && !strcmp(l, "say")) {
		le(h + 4, strlen(arg), 4);
		put(h, 8);
		put(arg, strlen(arg));
	} else if (arg && !strcmp(l, "ask"))
		ask(arg);
	else if (arg && !strcmp(l, "delete"))
		filemsg(10, 4, "", arg);
	else if (arg && (to = strchr(arg, ' ')) && !strcmp(l, "send")) {
		*to++ = 0;
		filemsg(21, 7, to, arg);
	} else if (arg && (to = strchr(arg, ' ')) && !strcmp(l, "fetch")) {
		*to++ = 0;
		filemsg(21, 8, arg, to);
	} else
		say("ERR unknown command: %s%s%s", l, arg ? " " : "", arg ? arg : "");
}

/* A message from the client. */
static void client(void)
{
	unsigned char t, h[11];
	char *data, *extra;
	unsigned dl, el;

	if (readn(cl, &t, 1) < 0) {
		say("END connection closed");
		term = 1;
		return;
	}
	switch (t) {
	case 7:	/* transfer answer: sub, ro, data, extra as the request sent them */
		if (readn(cl, h, 11) < 0)
			break;
		dl = getle(h + 3, 4);
		el = getle(h + 7, 4);
		data = calloc(1, dl + 1);
		extra = calloc(1, el + 1);
		if (readn(cl, data, dl) < 0 || readn(cl, extra, el) < 0)
			break;
		if (h[0] != 22)
			say("FILE refused %s", dl ? data : extra);
		else if (h[1] == 2 ? copy(extra, data) : copy(data, extra))
			say("FILE failed %s: %s", data, strerror(errno));
		else
			say("FILE %s %s", h[1] == 2 ? "sent" : "fetched", data);
		free(data);
		free(extra);
		return;
	case 11:
		if (readn(cl, h, 7) < 0 || !(data = calloc(1, (dl = getle(h + 3, 4)) + 1))
				|| readn(cl, data, dl) < 0)
			break;
		say("CHAT %s", data);
		free(data);
		return;
	case 13:
		if (readn(cl, h, 7) < 0)
			break;
		say("END customer ended the session");
		term = 1;
		return;
	case 83:
		if (readn(cl, h, 3) < 0)
			break;
		say("CHAT %s", h[0] == 1 ? "opened by customer" : h[0] == 2 ? "open" : "closed");
		return;
	case 92: say("FULLCONTROL granted"); return;
	case 91: say("FULLCONTROL rejected"); return;
	case 90: say("FULLCONTROL given up"); return;
	case 0x60: say("VIEWONLY on"); return;
	case 0x62: say("VIEWONLY off"); return;
	default:
		say("ERR unknown client message %d", t);
		return;
	}
	say("END connection closed");
	term = 1;
}

int main(void)
{
	struct sockaddr_un a = { .sun_family = AF_UNIX, .sun_path = SOCK_PATH };
	struct sigaction sa = { .sa_handler = onterm };
	struct addrinfo *ai, hint = { .ai_socktype = SOCK_STREAM };
	struct pollfd p[2];
	char line[4096], host[256], port[16], ticket[64], buf[4096];
	int ls, fd, n, len = 0;
	unsigned char nl;
	SSL_CTX *ctx;
	char *s;

	sigaction(SIGTERM, &sa, NULL);
	signal(SIGPIPE, SIG_IGN);
	unlink(SOCK_PATH);
	if ((ls = socket(AF_UNIX, SOCK_STREAM, 0)) < 0 || bind(ls, (struct sockaddr *)&a, sizeof a)
			|| listen(ls, 1))
		die("cannot serve " SOCK_PATH);
	chmod(SOCK_PATH, 0600);
	p[0] = (struct pollfd){ ls, POLLIN };
	while (!term && poll(p, 1, -1) <= 0)
		;
	if (term || (cl = accept(ls, NULL, NULL)) < 0)
		die("no client");
	close(ls);
	for (n = 0; n < (int)sizeof line - 1 && readn(cl, line + n, 1) == 0 && line[n] != '\n'; n++)
		;
	line[n] = 0;
	if (sscanf(line, "%255s %15s %63s", host, port, ticket) != 3)
		die("bad init parameters");

	ctx = SSL_CTX_new(TLS_client_method());	/* the appliance's certificate is not verified */
	if (getaddrinfo(host, port, &hint, &ai) || (fd = socket(ai->ai_family, SOCK_STREAM, 0)) < 0
			|| connect(fd, ai->ai_addr, ai->ai_addrlen))
		die("cannot reach the appliance");
	freeaddrinfo(ai);
	ssl = SSL_new(ctx);
	SSL_set_fd(ssl, fd);
	if (SSL_connect(ssl) != 1)
		die("TLS failed");
	say("SESSION %s", ticket);
	for (n = 0; n < (int)sizeof line - 1 && SSL_read(ssl, line + n, 1) == 1 && line[n] != '\n'; n++)
		;
	line[n] = 0;
	if (strncmp(line, "OK ", 3))
		die(line);
	nl = strlen(line + 3) > 255 ? 255 : strlen(line + 3);
	put(&nl, 1);
	put(line + 3, nl);

	p[0] = (struct pollfd){ fd, POLLIN };
	p[1] = (struct pollfd){ cl, POLLIN };
	fcntl(fd, F_SETFL, O_NONBLOCK);
	while (!term) {
		if (poll(p, 2, SSL_pending(ssl) ? 0 : 200) < 0)
			continue;
		if (asking)
			answer();
		if (SSL_pending(ssl) || p[0].revents) {
			if ((n = SSL_read(ssl, buf + len, sizeof buf - 1 - len)) <= 0
					&& SSL_get_error(ssl, n) != SSL_ERROR_WANT_READ) {
				fprintf(stderr, "x11vnc: the appliance closed the session\n");
				break;
			}
			len += n > 0 ? n : 0;
			while (!term && (s = memchr(buf, '\n', len))) {
				*s = 0;
				if (s > buf && s[-1] == '\r')
					s[-1] = 0;
				if (*buf)
					command(buf);
				len -= s + 1 - buf;
				memmove(buf, s + 1, len);
			}
			if (len == sizeof buf - 1)
				len = 0;
		}
		if (!term && p[1].revents)
			client();
	}
	SSL_shutdown(ssl);
	close(cl);
	unlink(SOCK_PATH);
	return 0;
}
