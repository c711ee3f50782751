/*
 * Stand-in for the native proxy engine ("libproxy"), written for this repository from the calls
 * that com.zalvitia.fgv.service.Proxy declares. It is not the real engine: it does no server search
 * and no circumvention. It runs a plain HTTP proxy on loopback (GET/POST and CONNECT) and sends
 * every request to one origin on this machine, named by the Java system property "fg.origin"
 * ("ip:port"; default 127.0.0.1:8080, or the origin kept in the CF cache when the property is
 * unset). The request keeps its Host header, so a local server can answer the app's *.example hosts.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

struct server {
	int fd;            /* listening socket, -1 when stopped */
	int wake[2];       /* written to stop the accept loop */
	int port;
	pthread_t thread;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static pthread_mutex_t g_run = PTHREAD_MUTEX_INITIALIZER;   /* one NativeStart at a time */
static struct server g_main = {-1}, g_public = {-1}, g_relay = {-1};
static const char *g_status = "searching";
static int g_stop;
static int g_public_port;          /* 0: no public port */
static char g_origin[64] = "127.0.0.1:8080";
static char *g_cf_cache;
static char *g_client_id, *g_version;
static jbyteArray g_key, g_info;
static jobject g_context;

static char *dup_jstring(JNIEnv *env, jstring s) {
	if (s == NULL) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* Reads fg.origin; without it the origin last kept in the CF cache is used. */
static void read_origin(JNIEnv *env) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "fg.origin"));
	char *s = dup_jstring(env, v);
	pthread_mutex_lock(&g_lock);
	if (s == NULL && g_cf_cache != NULL && *g_cf_cache) s = strdup(g_cf_cache);
	if (s != NULL) snprintf(g_origin, sizeof g_origin, "%s", s);
	pthread_mutex_unlock(&g_lock);
	free(s);
}

static int connect_origin(void) {
	char host[64];
	struct sockaddr_in sa = {0};
	pthread_mutex_lock(&g_lock);
	snprintf(host, sizeof host, "%s", g_origin);
	pthread_mutex_unlock(&g_lock);
	char *colon = strrchr(host, ':');
	if (colon == NULL) return -1;
	*colon = 0;
	sa.sin_family = AF_INET;
	sa.sin_port = htons(atoi(colon + 1));
	if (inet_pton(AF_INET, host, &sa.sin_addr) != 1) return -1;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) return -1;
	if (connect(fd, (struct sockaddr *)&sa, sizeof sa) < 0) {
		close(fd);
		return -1;
	}
	/* A reached origin is what the CF cache keeps. */
	pthread_mutex_lock(&g_lock);
	free(g_cf_cache);
	g_cf_cache = strdup(g_origin);
	pthread_mutex_unlock(&g_lock);
	return fd;
}

static int send_all(int fd, const char *p, size_t n) {
	while (n > 0) {
		ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
		if (w <= 0) return -1;
		p += w;
		n -= (size_t)w;
	}
	return 0;
}

/* Copies both ways until the origin closes; the client's end of input is passed on. */
static void pump(int client, int origin) {
	char buf[16384];
	struct pollfd p[2] = {{client, POLLIN, 0}, {origin, POLLIN, 0}};
	for (;;) {
		if (poll(p, 2, 60000) <= 0) return;
		for (int i = 0; i < 2; ++i) {
			if (!(p[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
			ssize_t n = recv(p[i].fd, buf, sizeof buf, 0);
			if (n <= 0) {
				if (i == 1) return;
				shutdown(origin, SHUT_WR);
				p[0].fd = -1;
				continue;
			}
			if (send_all(p[1 - i].fd, buf, (size_t)n) < 0) return;
		}
	}
}

static void *serve(void *arg) {
	int client = (int)(long)arg;
	char head[16384 + 1];
	size_t len = 0;
	char *end = NULL;
	while (len < sizeof head - 1 && end == NULL) {
		ssize_t n = recv(client, head + len, sizeof head - 1 - len, 0);
		if (n <= 0) break;
		len += (size_t)n;
		head[len] = 0;
		end = strstr(head, "\r\n\r\n");
	}
	if (end == NULL) {
		close(client);
		return NULL;
	}
	int origin = connect_origin();
	if (origin < 0) {
		const char *bad = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
		send_all(client, bad, strlen(bad));
		close(client);
		return NULL;
	}
	if (strncmp(head, "CONNECT ", 8) == 0) {
		const char *ok = "HTTP/1.1 200 Connection established\r\n\r\n";
		char *rest = end + 4;
		if (send_all(client, ok, strlen(ok)) == 0 &&
				send_all(origin, rest, len - (size_t)(rest - head)) == 0)
			pump(client, origin);
	} else {
		/* "GET http://host/path HTTP/1.1" becomes "GET /path HTTP/1.1"; the origin closes after
		 * its reply. */
		char *line_end = strstr(head, "\r\n");
		char *sp = memchr(head, ' ', (size_t)(line_end - head));
		char *target = sp ? sp + 1 : head;
		char *path = target;
		if (strncmp(target, "http://", 7) == 0) {
			char *slash = strchr(target + 7, '/');
			char *gap = strchr(target + 7, ' ');
			path = (slash != NULL && slash < gap) ? slash : gap;
		}
		char out[16384 + 64];
		int n = snprintf(out, sizeof out, "%.*s%s%.*s\r\nConnection: close\r\n", (int)(target - head), head,
				*path == '/' ? "" : "/", (int)(line_end - path), path);
		for (char *h = line_end + 2; h < end + 2;) {
			char *e = strstr(h, "\r\n");
			if (strncasecmp(h, "Connection:", 11) != 0 && strncasecmp(h, "Proxy-Connection:", 17) != 0 &&
					strncasecmp(h, "Keep-Alive:", 11) != 0)
				n += snprintf(out + n, sizeof out - (size_t)n, "%.*s\r\n", (int)(e - h), h);
			h = e + 2;
		}
		n += snprintf(out + n, sizeof out - (size_t)n, "\r\n");
		char *body = end + 4;
		if (send_all(origin, out, (size_t)n) == 0 && send_all(origin, body, len - (size_t)(body - head)) == 0)
			pump(client, origin);
	}
	close(origin);
	close(client);
	return NULL;
}

static void *accept_loop(void *arg) {
	struct server *s = arg;
	struct pollfd p[2] = {{s->fd, POLLIN, 0}, {s->wake[0], POLLIN, 0}};
	for (;;) {
		if (poll(p, 2, -1) < 0 && errno != EINTR) break;
		if (p[1].revents) break;
		if (!(p[0].revents & POLLIN)) continue;
		int c = accept(s->fd, NULL, NULL);
		if (c < 0) continue;
		pthread_t t;
		pthread_attr_t attr;
		pthread_attr_init(&attr);
		pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
		if (pthread_create(&t, &attr, serve, (void *)(long)c) != 0) close(c);
		pthread_attr_destroy(&attr);
	}
	return NULL;
}

/* Listens on addr:port (port 0: any free port) and accepts on a thread of its own. */
static int server_start(struct server *s, in_addr_t addr, int port) {
	struct sockaddr_in sa = {0};
	socklen_t sl = sizeof sa;
	int one = 1;
	s->fd = socket(AF_INET, SOCK_STREAM, 0);
	if (s->fd < 0) return -1;
	setsockopt(s->fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	sa.sin_family = AF_INET;
	sa.sin_addr.s_addr = addr;
	sa.sin_port = htons(port);
	if (bind(s->fd, (struct sockaddr *)&sa, sizeof sa) < 0 || listen(s->fd, 64) < 0 ||
			getsockname(s->fd, (struct sockaddr *)&sa, &sl) < 0 || pipe(s->wake) < 0) {
		close(s->fd);
		s->fd = -1;
		return -1;
	}
	s->port = ntohs(sa.sin_port);
	pthread_create(&s->thread, NULL, accept_loop, s);
	return 0;
}

static void server_stop(struct server *s) {
	if (s->fd < 0) return;
	if (write(s->wake[1], "x", 1) < 0) perror("proxy stop");
	pthread_join(s->thread, NULL);
	close(s->fd);
	close(s->wake[0]);
	close(s->wake[1]);
	s->fd = -1;
	s->port = 0;
}

static void set_status(const char *status) {
	pthread_mutex_lock(&g_lock);
	g_status = status;
	pthread_mutex_unlock(&g_lock);
}

/* Runs the proxy until NativeStop: status "searching", then "ready" once it listens. */
JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeStart(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&g_run);
	set_status("searching");
	read_origin(env);
	pthread_mutex_lock(&g_lock);
	g_stop = 0;
	int public_port = g_public_port;
	pthread_mutex_unlock(&g_lock);
	if (server_start(&g_main, htonl(INADDR_LOOPBACK), 0) < 0 ||
			(public_port > 0 && server_start(&g_public, htonl(INADDR_ANY), public_port) < 0)) {
		server_stop(&g_main);
		set_status("error");
		pthread_mutex_unlock(&g_run);
		return;
	}
	pthread_mutex_lock(&g_lock);
	g_status = "ready";
	while (!g_stop) pthread_cond_wait(&g_cond, &g_lock);
	pthread_mutex_unlock(&g_lock);
	server_stop(&g_public);
	server_stop(&g_main);
	set_status("searching");
	pthread_mutex_unlock(&g_run);
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeStop(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&g_lock);
	g_stop = 1;
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeGetProxyStatus(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&g_lock);
	const char *s = g_status;
	pthread_mutex_unlock(&g_lock);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeGetLocalPort(JNIEnv *env, jobject self) {
	char port[16];
	snprintf(port, sizeof port, "%d", g_main.fd < 0 ? 0 : g_main.port);
	return (*env)->NewStringUTF(env, port);
}

/* Takes effect at the next NativeStart. */
JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_PublicProxyOnPort(JNIEnv *env, jobject self, jint port) {
	pthread_mutex_lock(&g_lock);
	g_public_port = port;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_PublicProxyOff(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&g_lock);
	g_public_port = 0;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeMakeCrash(JNIEnv *env, jclass cls) {
	abort();
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeSetClientInfo(JNIEnv *env, jobject self,
		jstring clientId, jstring version) {
	pthread_mutex_lock(&g_lock);
	free(g_client_id);
	free(g_version);
	g_client_id = dup_jstring(env, clientId);
	g_version = dup_jstring(env, version);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeSetOptions(JNIEnv *env, jclass cls,
		jbyteArray key, jbyteArray info) {
	if (g_key) (*env)->DeleteGlobalRef(env, g_key);
	if (g_info) (*env)->DeleteGlobalRef(env, g_info);
	/* Copies, so the caller may clear its key afterwards. */
	g_key = key ? (*env)->NewGlobalRef(env, (*env)->CallObjectMethod(env, key,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, key), "clone", "()Ljava/lang/Object;"))) : NULL;
	g_info = info ? (*env)->NewGlobalRef(env, info) : NULL;
}

/* A second loopback proxy for the update download; returns its port, or 0. */
JNIEXPORT jint JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeStartUpdateRelay(JNIEnv *env, jclass cls) {
	read_origin(env);
	if (g_relay.fd < 0 && server_start(&g_relay, htonl(INADDR_LOOPBACK), 0) < 0) return 0;
	return g_relay.port;
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeStopUpdateRelay(JNIEnv *env, jclass cls) {
	server_stop(&g_relay);
}

/* The update server's reply ("version,size,md5,url"), fetched from the origin; "" on failure. */
JNIEXPORT jstring JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeGetUpdateReply(JNIEnv *env, jclass cls) {
	const char *req = "GET /loc/admin/up/fgvpn.php HTTP/1.1\r\nHost: update-host.example\r\nConnection: close\r\n\r\n";
	char buf[4096] = "";
	size_t len = 0;
	read_origin(env);
	int fd = connect_origin();
	if (fd >= 0) {
		struct timeval tv = {10, 0};
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		if (send_all(fd, req, strlen(req)) == 0) {
			ssize_t n;
			/* Reads until the origin closes, the head says no 200, or the Content-Length is complete. */
			while (len < sizeof buf - 1 && (n = recv(fd, buf + len, sizeof buf - 1 - len, 0)) > 0) {
				len += (size_t)n;
				buf[len] = 0;
				char *head_end = strstr(buf, "\r\n\r\n");
				char *cl = strcasestr(buf, "\r\nContent-Length:");
				if (head_end != NULL && (strncmp(buf + 9, "200", 3) != 0 || (cl != NULL && cl < head_end &&
						len >= (size_t)(head_end + 4 - buf) + strtoul(cl + 17, NULL, 10))))
					break;
			}
		}
		close(fd);
	}
	buf[len] = 0;
	char *body = strstr(buf, "\r\n\r\n");
	if (strncmp(buf, "HTTP/1.1 200", 12) != 0 && strncmp(buf, "HTTP/1.0 200", 12) != 0) body = NULL;
	if (body == NULL) return (*env)->NewStringUTF(env, "");
	body += 4;
	while (*body == ' ' || *body == '\r' || *body == '\n') ++body;
	for (char *e = body + strlen(body); e > body && (e[-1] == '\n' || e[-1] == '\r' || e[-1] == ' ');) *--e = 0;
	return (*env)->NewStringUTF(env, body);
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeSetCfIpCache(JNIEnv *env, jclass cls, jstring cache) {
	char *s = dup_jstring(env, cache);
	pthread_mutex_lock(&g_lock);
	free(g_cf_cache);
	g_cf_cache = s;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeGetCfIpCache(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&g_lock);
	jstring r = (*env)->NewStringUTF(env, g_cf_cache ? g_cf_cache : "");
	pthread_mutex_unlock(&g_lock);
	return r;
}

JNIEXPORT void JNICALL Java_com_zalvitia_fgv_service_Proxy_NativeSetContext(JNIEnv *env, jclass cls, jobject instance) {
	if (g_context) (*env)->DeleteGlobalRef(env, g_context);
	g_context = (*env)->NewGlobalRef(env, instance);
}
