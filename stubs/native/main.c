/*
 * Stand-in for the app's native library "Main" (libMain.so), for running the app on a desktop
 * host: media probing and transcoding are delegated to the host's /usr/bin/ffprobe and ffmpeg.
 */
#define _POSIX_C_SOURCE 200809L

#include <ctype.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define FFMPEG "/usr/bin/ffmpeg"
#define FFPROBE "/usr/bin/ffprobe"
#define LINE_MAX_LEN 4096

static void *engine;                     /* handle kept by getVersion until close() */
static volatile sig_atomic_t running;    /* an ffmpegRun is in progress */
static volatile sig_atomic_t cancelled;  /* cancelFFmpegRun was called during it */
static volatile pid_t child;             /* the running ffmpeg, 0 if none */

/* Parses a non-negative decimal such as "12.345" into microseconds; -1 if s is not a number. */
static long long parse_us(const char *s)
{
    long long us = 0, scale = 1000000;

    if (!isdigit((unsigned char)*s))
        return -1;
    while (isdigit((unsigned char)*s))
        us = us * 10 + (*s++ - '0');
    us *= 1000000;
    if (*s == '.')
        for (s++; isdigit((unsigned char)*s); s++)
            if ((scale /= 10) > 0)
                us += (*s - '0') * scale;
    return us;
}

/*
 * Starts argv[0] with stdin from /dev/null and stdout on a pipe returned in *out; stderr goes to
 * a pipe returned in *err, or to /dev/null when err is NULL. Returns the pid, or -1.
 */
static pid_t spawn(char *const argv[], int *out, int *err)
{
    int po[2], pe[2] = {-1, -1};
    sigset_t none;
    pid_t pid;

    if (pipe(po) < 0)
        return -1;
    if (err && pipe(pe) < 0) {
        close(po[0]);
        close(po[1]);
        return -1;
    }
    fcntl(po[0], F_SETFD, FD_CLOEXEC);
    if (err)
        fcntl(pe[0], F_SETFD, FD_CLOEXEC);
    sigemptyset(&none);
    pid = fork();
    if (pid == 0) {
        int null = open("/dev/null", O_RDWR);
        dup2(null, 0);
        dup2(po[1], 1);
        dup2(err ? pe[1] : null, 2);
        sigprocmask(SIG_SETMASK, &none, NULL); /* the JVM thread may block signals such as SIGTERM */
        execv(argv[0], argv);
        _exit(127);
    }
    close(po[1]);
    if (err)
        close(pe[1]);
    if (pid < 0) {
        close(po[0]);
        if (err)
            close(pe[0]);
        return -1;
    }
    *out = po[0];
    if (err)
        *err = pe[0];
    return pid;
}

/* Waits for pid; returns its exit status, 128 + signal if killed, or 1 if it cannot be waited for. */
static int wait_code(pid_t pid)
{
    int status;

    while (waitpid(pid, &status, 0) < 0)
        if (errno != EINTR)
            return 1;
    return WIFSIGNALED(status) ? 128 + WTERMSIG(status) : WEXITSTATUS(status);
}

/* ---- BinaryInstaller ---- */

JNIEXPORT jint JNICALL
Java_com_ixmetor_extremevfx_ffmpegsupport_BinaryInstaller_getCpuFamily(JNIEnv *env, jclass cls)
{
    /* The system property standin.cpuFamily makes the device report another CPU family */
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "standin.cpuFamily");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        int family = atoi(text);
        (*env)->ReleaseStringUTFChars(env, value, text);
        return family;
    }
#if defined(__i386__) || defined(__x86_64__)
    return 3;
#elif defined(__aarch64__) || defined(__arm__)
    return 4;
#else
    return 0;
#endif
}

JNIEXPORT jstring JNICALL
Java_com_ixmetor_extremevfx_ffmpegsupport_BinaryInstaller_getVersion(JNIEnv *env, jclass cls,
                                                                      jstring file)
{
    const char *(*version)(void) = NULL;
    const char *path;

    if (engine) {
        dlclose(engine);
        engine = NULL;
    }
    if (file && (path = (*env)->GetStringUTFChars(env, file, NULL))) {
        engine = dlopen(path, RTLD_NOW | RTLD_LOCAL);
        (*env)->ReleaseStringUTFChars(env, file, path);
    }
    if (engine)
        *(void **)&version = dlsym(engine, "rendererVersion");
    return (*env)->NewStringUTF(env, version ? version() : "unknown");
}

JNIEXPORT void JNICALL
Java_com_ixmetor_extremevfx_ffmpegsupport_BinaryInstaller_close(JNIEnv *env, jclass cls)
{
    if (engine)
        dlclose(engine);
    engine = NULL;
}

/* ---- MediaProcess ---- */

struct stream {
    char type[16], codec[64], sar[48], dar[48];
    int width, height, fps100;
    long kbps;
};

/* Copies an ffprobe aspect ratio such as "4:3" as "4/3"; unknown ("N/A", "0:1") stays empty. */
static void copy_ratio(char *dst, size_t size, const char *src)
{
    long num, den;

    if (sscanf(src, "%ld:%ld", &num, &den) == 2 && num > 0 && den > 0)
        snprintf(dst, size, "%ld/%ld", num, den);
}

static void stream_field(struct stream *s, const char *key, const char *val)
{
    long num, den;

    if (!strcmp(key, "codec_type"))
        snprintf(s->type, sizeof s->type, "%s", val);
    else if (!strcmp(key, "codec_name"))
        snprintf(s->codec, sizeof s->codec, "%s", val);
    else if (!strcmp(key, "width"))
        s->width = atoi(val);
    else if (!strcmp(key, "height"))
        s->height = atoi(val);
    else if (!strcmp(key, "sample_aspect_ratio"))
        copy_ratio(s->sar, sizeof s->sar, val);
    else if (!strcmp(key, "display_aspect_ratio"))
        copy_ratio(s->dar, sizeof s->dar, val);
    else if (!strcmp(key, "avg_frame_rate") && sscanf(val, "%ld/%ld", &num, &den) == 2 && den > 0)
        s->fps100 = (int)((num * 100 + den / 2) / den);
    else if (!strcmp(key, "bit_rate"))
        s->kbps = atol(val) / 1000;
}

JNIEXPORT jstring JNICALL
Java_com_ixmetor_extremevfx_helper_MediaProcess_naInit(JNIEnv *env, jobject obj, jstring libPath,
                                                       jstring mediaPath)
{
    char *argv[] = {FFPROBE, "-v", "error", "-show_entries",
                    "format=duration,bit_rate:stream=codec_type,codec_name,width,height,"
                    "sample_aspect_ratio,display_aspect_ratio,avg_frame_rate,bit_rate",
                    "-of", "default", NULL, NULL};
    struct stream cur = {0}, video = {.codec = "none"}, audio = {.codec = "none"};
    char line[LINE_MAX_LEN], json[1024];
    const char *lib, *media;
    int fd, readable, streams = 0, in_format = 0;
    long long duration = 0;
    long kbps = 0;
    pid_t pid = -1;
    FILE *f;

    if (!libPath || !mediaPath || !(lib = (*env)->GetStringUTFChars(env, libPath, NULL)))
        return (*env)->NewStringUTF(env, "noResult");
    readable = access(lib, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, libPath, lib);
    if (readable && (media = (*env)->GetStringUTFChars(env, mediaPath, NULL))) {
        argv[7] = (char *)media;
        pid = spawn(argv, &fd, NULL);
        (*env)->ReleaseStringUTFChars(env, mediaPath, media);
    }
    if (pid < 0)
        return (*env)->NewStringUTF(env, "noResult");

    f = fdopen(fd, "r");
    while (f && fgets(line, sizeof line, f)) {
        char *val = strchr(line, '=');
        line[strcspn(line, "\r\n")] = '\0';
        if (!strcmp(line, "[STREAM]"))
            memset(&cur, 0, sizeof cur);
        else if (!strcmp(line, "[/STREAM]")) {
            streams++;
            if (!strcmp(cur.type, "video") && !video.type[0])
                video = cur;
            else if (!strcmp(cur.type, "audio") && !audio.type[0])
                audio = cur;
        } else if (!strcmp(line, "[FORMAT]") || !strcmp(line, "[/FORMAT]"))
            in_format = line[1] == 'F';
        else if (val) {
            *val++ = '\0';
            if (!in_format)
                stream_field(&cur, line, val);
            else if (!strcmp(line, "duration") && parse_us(val) > 0)
                duration = parse_us(val);
            else if (!strcmp(line, "bit_rate"))
                kbps = atol(val) / 1000;
        }
    }
    if (f)
        fclose(f);
    else
        close(fd);
    if (wait_code(pid) != 0 || streams == 0)
        return (*env)->NewStringUTF(env, "noResult");

    snprintf(json, sizeof json,
             "{\"duration\":%lld,\"framerate\":%d,\"bitrate\":%ld,\"videorate\":%ld,"
             "\"audiorate\":%ld,\"width\":%d,\"height\":%d,\"sar\":\"%s\",\"dar\":\"%s\","
             "\"containvideo\":%s,\"containaudio\":%s,\"videocodec\":\"%s\",\"audiocodec\":\"%s\"}",
             duration, video.fps100, kbps, video.kbps, audio.kbps, video.width, video.height,
             video.sar, video.dar, video.type[0] ? "true" : "false",
             audio.type[0] ? "true" : "false", video.codec, audio.codec);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL
Java_com_ixmetor_extremevfx_helper_MediaProcess_naClose(JNIEnv *env, jobject obj)
{
    /* naInit keeps nothing open. */
}

/* ---- FFmpegController ---- */

struct run {
    JNIEnv *env;
    jobject obj;
    jmethodID msg;
    int have_duration;
};

struct linebuf {
    char data[LINE_MAX_LEN];
    size_t len;
};

/* Replaces bytes that are not part of a 1-3 byte UTF-8 sequence, which NewStringUTF rejects. */
static void sanitize(char *s)
{
    unsigned char *p = (unsigned char *)s;

    while (*p) {
        int n = *p < 0x80 ? 1 : (*p & 0xE0) == 0xC0 ? 2 : (*p & 0xF0) == 0xE0 ? 3 : 0, i;
        for (i = 1; i < n && (p[i] & 0xC0) == 0x80; i++)
            ;
        if (n == 0 || i < n)
            *p++ = '?';
        else
            p += n;
    }
}

/* Calls gotMsgFromNative(text); skipped once a callback has thrown, so the exception surfaces. */
static void send(struct run *r, const char *text)
{
    jstring s;

    if ((*r->env)->ExceptionCheck(r->env) || !(s = (*r->env)->NewStringUTF(r->env, text)))
        return;
    (*r->env)->CallVoidMethod(r->env, r->obj, r->msg, s);
    (*r->env)->DeleteLocalRef(r->env, s);
}

static void progress_line(struct run *r, const char *line)
{
    char json[128], *end;
    long long us;

    if (strncmp(line, "out_time_us=", 12) != 0)
        return;
    us = strtoll(line + 12, &end, 10);
    if (end == line + 12 || *end || us < 0)
        return;
    snprintf(json, sizeof json,
             "{\"vendor\":\"exampleVendor\",\"type\":\"custom data\",\"time\":%lld.%06lld}",
             us / 1000000, us % 1000000);
    send(r, json);
}

static void log_line(struct run *r, char *line)
{
    const char *d = strstr(line, "Duration: ");
    char json[128];
    int h, m, n = 0;
    long long sec;

    sanitize(line);
    send(r, line);
    if (r->have_duration || !d || sscanf(d, "Duration: %d:%d:%n", &h, &m, &n) != 2 || !n ||
        (sec = parse_us(d + n)) < 0)
        return;
    r->have_duration = 1;
    snprintf(json, sizeof json,
             "{\"vendor\":\"exampleVendor\",\"type\":\"customInputDuration\",\"inputDuration\":%lld}",
             (h * 3600LL + m * 60LL) * 1000000 + sec);
    send(r, json);
}

/* Hands the buffered line of stdout (which == 0) or stderr (which == 1) on, if not empty. */
static void emit(struct run *r, struct linebuf *b, int which)
{
    if (b->len == 0)
        return;
    b->data[b->len] = '\0';
    b->len = 0;
    if (which == 0)
        progress_line(r, b->data);
    else
        log_line(r, b->data);
}

/* Splits bytes into lines; an overlong line is passed on in pieces. */
static void feed(struct run *r, struct linebuf *b, int which, const char *bytes, ssize_t len)
{
    ssize_t i;

    for (i = 0; i < len; i++) {
        if (bytes[i] == '\n' || bytes[i] == '\r') {
            emit(r, b, which);
            continue;
        }
        b->data[b->len++] = bytes[i];
        if (b->len == sizeof b->data - 1)
            emit(r, b, which);
    }
}

JNIEXPORT jint JNICALL
Java_com_ixmetor_extremevfx_ffmpegsupport_FFmpegController_ffmpegRun(JNIEnv *env, jobject obj,
                                                                     jstring ffmpegFile,
                                                                     jobjectArray args)
{
    static const char *const opts[] = {FFMPEG, "-y", "-nostdin", "-hide_banner", "-nostats",
                                       "-progress", "pipe:1"};
    const int nopts = sizeof opts / sizeof opts[0];
    struct run r = {env, obj, NULL, 0};
    struct linebuf bufs[2];
    struct pollfd pf[2];
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID exit_cb = (*env)->GetMethodID(env, cls, "gotExitRequest", "(I)V");
    jsize i, nargs = args ? (*env)->GetArrayLength(env, args) : 0;
    char **argv, chunk[4096], error[LINE_MAX_LEN] = "Error: no renderer library given";
    const char *path;
    int code = 1, open_fds = 2, found = 0;
    pid_t pid;

    r.msg = (*env)->GetMethodID(env, cls, "gotMsgFromNative", "(Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!r.msg || !exit_cb)
        return 1;
    if (ffmpegFile && (path = (*env)->GetStringUTFChars(env, ffmpegFile, NULL))) {
        found = access(path, F_OK) == 0;
        snprintf(error, sizeof error, "Error: renderer library %s not found", path);
        (*env)->ReleaseStringUTFChars(env, ffmpegFile, path);
    }
    if (!found) {
        sanitize(error);
        send(&r, error);
        goto done;
    }

    argv = calloc(nopts + nargs + 1, sizeof *argv);
    for (i = 0; argv && i < nopts; i++)
        argv[i] = strdup(opts[i]);
    for (i = 1; argv && i < nargs; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, args, i);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        argv[nopts + i - 1] = strdup(c ? c : "");
        if (c)
            (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }

    cancelled = 0;
    running = 1;
    pid = argv ? spawn(argv, &pf[0].fd, &pf[1].fd) : -1;
    for (i = 0; argv && argv[i]; i++)
        free(argv[i]);
    free(argv);
    if (pid < 0) {
        running = 0;
        send(&r, "Error: cannot start " FFMPEG);
        goto done;
    }
    child = pid;
    if (cancelled) /* a cancel that came before the pid was known */
        kill(pid, SIGTERM);

    memset(bufs, 0, sizeof bufs);
    pf[0].events = pf[1].events = POLLIN;
    while (open_fds > 0) {
        if (poll(pf, 2, -1) < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        for (i = 0; i < 2; i++) {
            ssize_t n;
            if (pf[i].fd < 0 || !pf[i].revents)
                continue;
            n = read(pf[i].fd, chunk, sizeof chunk);
            if (n < 0 && errno == EINTR)
                continue;
            if (n > 0) {
                feed(&r, &bufs[i], i, chunk, n);
            } else {
                emit(&r, &bufs[i], i);
                close(pf[i].fd);
                pf[i].fd = -1;
                open_fds--;
            }
        }
    }
    for (i = 0; i < 2; i++)
        if (pf[i].fd >= 0)
            close(pf[i].fd);

    child = 0; /* from here on a cancel only sets the flag */
    code = wait_code(pid);
    if (cancelled)
        code = 9;
    running = 0;
done:
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, obj, exit_cb, code);
    return code;
}

JNIEXPORT void JNICALL
Java_com_ixmetor_extremevfx_ffmpegsupport_FFmpegController_cancelFFmpegRun(JNIEnv *env, jobject obj)
{
    pid_t pid;

    if (!running)
        return;
    cancelled = 1; /* set before reading child: ffmpegRun checks the flag after storing the pid */
    pid = child;
    if (pid > 0)
        kill(pid, SIGTERM);
}
