/*
 * Stand-in for the frdp_plugin native library, an RDP engine that can't be had here. It has the
 * JNI functions that NativeSession declares and nothing more: it keeps the storage folder and a
 * log file, reads a connection's settings from its JSON, opens a plain TCP connection to
 * host:port where the RDP server would listen, and reports the desktop size asked for and a
 * "connected" state as the engine does. It speaks no RDP and draws nothing on the surface.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
  int valid, port, width, height, microphone, timeout;
  char host[256], message[128];
} summary;

typedef struct {
  char id[128], state[16], code[32], message[320];
  summary settings;
  jobject surface;
  int socket, input_releases;
} session;

#define SESSIONS 64

static char storage[1024], log_file[1100];
static session *open_sessions[SESSIONS];

/* The value behind "key": in compact JSON, or NULL. */
static const char *find(const char *json, const char *key) {
  char pattern[80];
  snprintf(pattern, sizeof pattern, "\"%s\":", key);
  const char *at = strstr(json, pattern);
  return at ? at + strlen(pattern) : NULL;
}

static int text(const char *json, const char *key, char *out, size_t size) {
  const char *at = find(json, key);
  size_t length = 0;
  if (!at || *at != '"') return 0;
  for (at++; *at && *at != '"' && length + 1 < size; at++) {
    if (*at == '\\' && at[1]) {
      at++;
      out[length++] = *at == 'n' ? '\n' : *at == 'r' ? '\r' : *at == 't' ? '\t' : *at;
    } else {
      out[length++] = *at;
    }
  }
  out[length] = 0;
  return 1;
}

static long number(const char *json, const char *key, long fallback) {
  const char *at = find(json, key);
  return at && (*at == '-' || (*at >= '0' && *at <= '9')) ? strtol(at, NULL, 10) : fallback;
}

static int flag(const char *json, const char *key) {
  const char *at = find(json, key);
  return at && strncmp(at, "true", 4) == 0;
}

/* s as JSON string content: quotes, backslashes and control characters escaped. */
static const char *escape(const char *s, char *out, size_t size) {
  size_t length = 0;
  for (; *s && length + 7 < size; s++) {
    unsigned char c = (unsigned char) *s;
    if (c == '"' || c == '\\') { out[length++] = '\\'; out[length++] = c; }
    else if (c < 0x20) length += snprintf(out + length, size - length, "\\u%04x", c);
    else out[length++] = c;
  }
  out[length] = 0;
  return out;
}

/* The rdp file's "full address:s:host[:port]" line. */
static void rdp_address(const char *content, summary *out) {
  const char *at = strstr(content, "full address:s:");
  if (!at) return;
  at += strlen("full address:s:");
  size_t length = strcspn(at, "\r\n");
  if (length >= sizeof out->host) length = sizeof out->host - 1;
  memcpy(out->host, at, length);
  out->host[length] = 0;
  char *colon = strrchr(out->host, ':');
  if (colon) { *colon = 0; out->port = atoi(colon + 1); }
}

static summary resolve(const char *json) {
  summary out = {0};
  char content[8192];
  out.port = 3389;
  text(json, "host", out.host, sizeof out.host);
  if (!out.host[0] && text(json, "rdpFileContent", content, sizeof content)) rdp_address(content, &out);
  out.port = (int) number(json, "port", out.port);
  out.width = (int) number(json, "desktopWidth", 1024);
  out.height = (int) number(json, "desktopHeight", 768);
  out.microphone = flag(json, "enableMicrophone");
  out.timeout = (int) number(json, "connectTimeoutMs", 10000);
  if (!out.host[0]) snprintf(out.message, sizeof out.message, "A host or an rdpFileContent with a full address is required");
  else if (out.port <= 0 || out.port > 65535) snprintf(out.message, sizeof out.message, "Port %d is out of range", out.port);
  else if (out.width <= 0 || out.height <= 0) snprintf(out.message, sizeof out.message, "The desktop size must be positive");
  else { out.valid = 1; snprintf(out.message, sizeof out.message, "Configuration is valid"); }
  return out;
}

static char *chars(JNIEnv *env, jstring value) {
  const char *utf = (*env)->GetStringUTFChars(env, value, NULL);
  char *copy = strdup(utf);
  (*env)->ReleaseStringUTFChars(env, value, utf);
  return copy;
}

JNIEXPORT void JNICALL Java_com_veltanex_frdp_NativeSession_configureStorage(JNIEnv *env, jobject self, jstring path) {
  char *value = chars(env, path);
  snprintf(storage, sizeof storage, "%s", value);
  free(value);
}

JNIEXPORT jstring JNICALL Java_com_veltanex_frdp_NativeSession_configureLogging(JNIEnv *env, jobject self, jstring path, jint level) {
  char *directory = chars(env, path), reply[2400], escaped[2200], why[1100];
  struct stat info;
  for (char *at = directory + 1; *at; at++) {
    if (*at != '/') continue;
    *at = 0;
    mkdir(directory, 0755);
    *at = '/';
  }
  if (mkdir(directory, 0755) != 0 && errno != EEXIST) {
    snprintf(why, sizeof why, "%s: %s", directory, strerror(errno));
    snprintf(reply, sizeof reply, "{\"error\":\"%s\"}", escape(why, escaped, sizeof escaped));
  } else if (stat(directory, &info) != 0 || !S_ISDIR(info.st_mode)) {
    snprintf(reply, sizeof reply, "{\"error\":\"Not a directory: %s\"}", escape(directory, escaped, sizeof escaped));
  } else {
    snprintf(log_file, sizeof log_file, "%s/frdp.log", directory);
    FILE *file = fopen(log_file, "a");
    if (file) fclose(file);
    snprintf(reply, sizeof reply, "{\"path\":\"%s\"}", escape(log_file, escaped, sizeof escaped));
  }
  free(directory);
  return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT void JNICALL Java_com_veltanex_frdp_NativeSession_writeLog(JNIEnv *env, jobject self, jint level, jstring module, jstring message) {
  FILE *file = log_file[0] ? fopen(log_file, "a") : NULL;
  if (!file) return;
  char *name = chars(env, module), *line = chars(env, message);
  fprintf(file, "%d %s %s\n", level, name, line);
  fclose(file);
  free(name);
  free(line);
}

/* What it holds: the storage folder, the log file, and each open session with its surface. */
JNIEXPORT jstring JNICALL Java_com_veltanex_frdp_NativeSession_diagnostics(JNIEnv *env, jobject self) {
  char reply[32768], folder[2100], file[2200], id[300];
  size_t length = snprintf(reply, sizeof reply, "{\"storage\":\"%s\",\"logFile\":%s%s%s,\"sessions\":[",
      escape(storage, folder, sizeof folder), log_file[0] ? "\"" : "",
      log_file[0] ? escape(log_file, file, sizeof file) : "null", log_file[0] ? "\"" : "");
  for (int index = 0, first = 1; index < SESSIONS; index++) {
    session *open = open_sessions[index];
    if (!open) continue;
    length += snprintf(reply + length, sizeof reply - length,
        "%s{\"sessionId\":\"%s\",\"state\":\"%s\",\"surface\":%s,\"inputReleases\":%d}", first ? "" : ",",
        escape(open->id, id, sizeof id), open->state, open->surface ? "true" : "false", open->input_releases);
    first = 0;
  }
  snprintf(reply + length, sizeof reply - length, "]}");
  return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT jstring JNICALL Java_com_veltanex_frdp_NativeSession_settingsCatalog(JNIEnv *env, jobject self) {
  return (*env)->NewStringUTF(env, "["
      "{\"key\":\"host\",\"type\":\"string\",\"default\":null},"
      "{\"key\":\"rdpFileContent\",\"type\":\"string\",\"default\":null},"
      "{\"key\":\"port\",\"type\":\"int\",\"default\":3389},"
      "{\"key\":\"desktopWidth\",\"type\":\"int\",\"default\":1024},"
      "{\"key\":\"desktopHeight\",\"type\":\"int\",\"default\":768},"
      "{\"key\":\"enableMicrophone\",\"type\":\"bool\",\"default\":false},"
      "{\"key\":\"connectTimeoutMs\",\"type\":\"int\",\"default\":10000}]");
}

JNIEXPORT jstring JNICALL Java_com_veltanex_frdp_NativeSession_configurationSummary(JNIEnv *env, jobject self, jstring json) {
  char *value = chars(env, json), reply[1024], host[600], message[300];
  summary out = resolve(value);
  free(value);
  snprintf(reply, sizeof reply,
      "{\"valid\":%s,\"message\":\"%s\",\"host\":\"%s\",\"port\":%d,\"desktopWidth\":%d,\"desktopHeight\":%d,\"enableMicrophone\":%s}",
      out.valid ? "true" : "false", escape(out.message, message, sizeof message), escape(out.host, host, sizeof host),
      out.port, out.width, out.height, out.microphone ? "true" : "false");
  return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT jlong JNICALL Java_com_veltanex_frdp_NativeSession_create(JNIEnv *env, jobject self, jstring id) {
  session *created = calloc(1, sizeof *created);
  char *value = chars(env, id);
  snprintf(created->id, sizeof created->id, "%s", value);
  free(value);
  strcpy(created->state, "disconnected");
  created->socket = -1;
  for (int index = 0; index < SESSIONS; index++) {
    if (!open_sessions[index]) { open_sessions[index] = created; break; }
  }
  return (jlong) (intptr_t) created;
}

JNIEXPORT void JNICALL Java_com_veltanex_frdp_NativeSession_setSurface(JNIEnv *env, jobject self, jlong handle, jobject surface) {
  session *target = (session *) (intptr_t) handle;
  if (target->surface) (*env)->DeleteGlobalRef(env, target->surface);
  target->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
}

static void report_size(JNIEnv *env, jobject self, int width, int height) {
  jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onNativeSize", "(II)V");
  (*env)->CallVoidMethod(env, self, method, width, height);
}

static jstring failure(JNIEnv *env, session *target, const char *code, const char *message) {
  strcpy(target->state, "error");
  snprintf(target->code, sizeof target->code, "%s", code);
  snprintf(target->message, sizeof target->message, "%s", message);
  return (*env)->NewStringUTF(env, target->message);
}

JNIEXPORT jstring JNICALL Java_com_veltanex_frdp_NativeSession_connect(JNIEnv *env, jobject self, jlong handle, jstring json) {
  session *target = (session *) (intptr_t) handle;
  char *value = chars(env, json), port[8], message[320];
  target->settings = resolve(value);
  free(value);
  summary *settings = &target->settings;
  if (!settings->valid) return failure(env, target, "invalidConfiguration", settings->message);
  strcpy(target->state, "connecting");
  struct addrinfo hints = {0}, *address = NULL;
  hints.ai_socktype = SOCK_STREAM;
  snprintf(port, sizeof port, "%d", settings->port);
  int status = getaddrinfo(settings->host, port, &hints, &address);
  if (status != 0) {
    snprintf(message, sizeof message, "%s: %s", settings->host, gai_strerror(status));
    return failure(env, target, "connectionFailed", message);
  }
  int fd = socket(address->ai_family, SOCK_STREAM, 0), error = 0;
  socklen_t length = sizeof error;
  fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
  if (connect(fd, address->ai_addr, address->ai_addrlen) != 0) {
    struct pollfd wait = {fd, POLLOUT, 0};
    if (errno != EINPROGRESS) error = errno;
    else if (poll(&wait, 1, settings->timeout) <= 0) error = ETIMEDOUT;
    else getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length);
  }
  freeaddrinfo(address);
  if (error != 0) {
    close(fd);
    snprintf(message, sizeof message, "%s:%d: %s", settings->host, settings->port, strerror(error));
    return failure(env, target, "connectionFailed", message);
  }
  target->socket = fd;
  strcpy(target->state, "connected");
  report_size(env, self, settings->width, settings->height);
  char event[300];
  snprintf(event, sizeof event, "{\"type\":\"state\",\"state\":\"connected\",\"sessionId\":\"%s\"}",
      escape(target->id, message, sizeof message));
  jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onNativeEvent", "(Ljava/lang/String;)V");
  (*env)->CallVoidMethod(env, self, method, (*env)->NewStringUTF(env, event));
  return NULL;
}

JNIEXPORT jstring JNICALL Java_com_veltanex_frdp_NativeSession_metadata(JNIEnv *env, jobject self, jlong handle, jlong texture) {
  session *target = (session *) (intptr_t) handle;
  char reply[1200], id[300], host[600];
  snprintf(reply, sizeof reply,
      "{\"sessionId\":\"%s\",\"state\":\"%s\",\"textureId\":%lld,\"width\":%d,\"height\":%d,\"host\":\"%s\",\"port\":%d}",
      escape(target->id, id, sizeof id), target->state, (long long) texture, target->settings.width,
      target->settings.height, escape(target->settings.host, host, sizeof host), target->settings.port);
  return (*env)->NewStringUTF(env, reply);
}

/* The session commands of FrdpChannel.Methods. */
static const char *commands[] = {"sendPointerEvent", "sendKeyEvent", "sendText", "releaseInput",
    "resize", "sendScrollEvent", "sendTouchEvent", "updateCursor", "synchronizeLocks",
    "sendClipboardText", "activateCursor", "deactivateCursor", NULL};

JNIEXPORT jstring JNICALL Java_com_veltanex_frdp_NativeSession_command(JNIEnv *env, jobject self, jlong handle, jstring method, jstring json) {
  session *target = (session *) (intptr_t) handle;
  char *name = chars(env, method), *arguments = chars(env, json), reply[200];
  const char *known = NULL;
  for (int index = 0; commands[index] && !known; index++) if (strcmp(commands[index], name) == 0) known = commands[index];
  reply[0] = 0;
  if (!known) snprintf(reply, sizeof reply, "Unknown session command: %.120s", name);
  else if (strcmp(target->state, "connected") != 0) snprintf(reply, sizeof reply, "Session is %s", target->state);
  else if (strcmp(known, "releaseInput") == 0) target->input_releases++;
  else if (strcmp(known, "resize") == 0) {
    int width = (int) number(arguments, "width", 0), height = (int) number(arguments, "height", 0);
    if (width <= 0 || height <= 0) snprintf(reply, sizeof reply, "resize needs a positive width and height");
    else {
      target->settings.width = width;
      target->settings.height = height;
      report_size(env, self, width, height);
    }
  }
  free(name);
  free(arguments);
  return reply[0] ? (*env)->NewStringUTF(env, reply) : NULL;
}

JNIEXPORT void JNICALL Java_com_veltanex_frdp_NativeSession_stop(JNIEnv *env, jobject self, jlong handle) {
  session *target = (session *) (intptr_t) handle;
  if (target->socket >= 0) close(target->socket);
  target->socket = -1;
  strcpy(target->state, "disconnected");
}

JNIEXPORT void JNICALL Java_com_veltanex_frdp_NativeSession_destroy(JNIEnv *env, jobject self, jlong handle) {
  session *target = (session *) (intptr_t) handle;
  if (target->socket >= 0) close(target->socket);
  if (target->surface) (*env)->DeleteGlobalRef(env, target->surface);
  for (int index = 0; index < SESSIONS; index++) {
    if (open_sessions[index] == target) open_sessions[index] = NULL;
  }
  free(target);
}

JNIEXPORT jstring JNICALL Java_com_veltanex_frdp_NativeSession_lastError(JNIEnv *env, jobject self, jlong handle) {
  session *target = (session *) (intptr_t) handle;
  char reply[800], message[700];
  snprintf(reply, sizeof reply, "{\"code\":%s%s%s,\"message\":%s%s%s}",
      target->code[0] ? "\"" : "", target->code[0] ? target->code : "null", target->code[0] ? "\"" : "",
      target->message[0] ? "\"" : "", target->message[0] ? escape(target->message, message, sizeof message) : "null",
      target->message[0] ? "\"" : "");
  return (*env)->NewStringUTF(env, reply);
}
