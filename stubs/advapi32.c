/*
 * Stand-in for the Windows API on Linux: libadvapi32.so, built by the Maven build and loaded by
 * JNR in place of advapi32.dll (through -Djnr.ffi.library.path). It is not part of the library.
 *
 * It exports the registry functions that Advapi32.java declares, and no others. The registry of
 * HKEY_CURRENT_USER is the folder named by the environment variable STUB_REGISTRY: the subkey
 * A\B\C is the subfolder A/B/C, and a DWORD value is a file named after the value that holds its
 * number as decimal text. A change watch follows the key's folder with inotify and signals its
 * event (through SetEvent of libkernel32.so) once, at the next value created, written or removed.
 */
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/inotify.h>
#include <sys/stat.h>
#include <unistd.h>

#define EXPORT __attribute__((visibility("default")))
#define HKEY_CURRENT_USER ((uintptr_t) 0x80000001u)
#define ERROR_SUCCESS 0
#define ERROR_FILE_NOT_FOUND 2
#define ERROR_INVALID_HANDLE 6
#define ERROR_INVALID_DATA 13
#define ERROR_INVALID_PARAMETER 87
#define ERROR_MORE_DATA 234
#define REG_DWORD 4

int SetEvent(void *handle); /* libkernel32.so */

struct key {
    char *path;
    pthread_mutex_t lock;
    void *armed_event;   /* signalled and cleared at the next change: a watch is one-shot */
    int watching;
    int inotify_fd;
    int wake_fd;         /* written by RegCloseKey to end the watch thread */
    pthread_t thread;
};

/* NUL-terminated UTF-16LE (as Wide.toBytes makes it) to a new NUL-terminated UTF-8 string. */
static char *utf8(const uint8_t *wide) {
    size_t units = 0;
    while (wide[2 * units] != 0 || wide[2 * units + 1] != 0) {
        units++;
    }
    char *out = malloc(3 * units + 1);
    char *o = out;
    for (size_t i = 0; i < units; i++) {
        uint32_t c = wide[2 * i] | (uint32_t) wide[2 * i + 1] << 8;
        uint32_t next = i + 1 < units ? (wide[2 * i + 2] | (uint32_t) wide[2 * i + 3] << 8) : 0;
        if (c >= 0xD800 && c < 0xDC00 && next >= 0xDC00 && next < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (next - 0xDC00);
            i++;
        }
        if (c < 0x80) {
            *o++ = (char) c;
        } else if (c < 0x800) {
            *o++ = (char) (0xC0 | c >> 6);
            *o++ = (char) (0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            *o++ = (char) (0xE0 | c >> 12);
            *o++ = (char) (0x80 | (c >> 6 & 0x3F));
            *o++ = (char) (0x80 | (c & 0x3F));
        } else {
            *o++ = (char) (0xF0 | c >> 18);
            *o++ = (char) (0x80 | (c >> 12 & 0x3F));
            *o++ = (char) (0x80 | (c >> 6 & 0x3F));
            *o++ = (char) (0x80 | (c & 0x3F));
        }
    }
    *o = '\0';
    return out;
}

EXPORT int RegOpenKeyExW(void *hkey, const uint8_t *sub_key, int options, int sam_desired,
                         void **result) {
    (void) options;
    (void) sam_desired;
    const char *root = getenv("STUB_REGISTRY");
    if ((uintptr_t) hkey != HKEY_CURRENT_USER) {
        return ERROR_INVALID_HANDLE;
    }
    if (root == NULL) {
        return ERROR_FILE_NOT_FOUND;
    }
    char *sub = utf8(sub_key);
    for (char *c = sub; *c; c++) {
        if (*c == '\\') {
            *c = '/';
        }
    }
    char *path = malloc(strlen(root) + strlen(sub) + 2);
    sprintf(path, "%s/%s", root, sub);
    free(sub);
    struct stat st;
    if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) {
        free(path);
        return ERROR_FILE_NOT_FOUND;
    }
    struct key *k = calloc(1, sizeof *k);
    k->path = path;
    pthread_mutex_init(&k->lock, NULL);
    *result = k;
    return ERROR_SUCCESS;
}

EXPORT int RegQueryValueExW(void *hkey, const uint8_t *value_name, void *reserved, int *type,
                            uint8_t *data, int *data_size) {
    (void) reserved;
    struct key *k = hkey;
    char *name = utf8(value_name);
    char *path = malloc(strlen(k->path) + strlen(name) + 2);
    sprintf(path, "%s/%s", k->path, name);
    free(name);
    FILE *f = fopen(path, "r");
    free(path);
    if (f == NULL) {
        return ERROR_FILE_NOT_FOUND;
    }
    unsigned long value;
    int parsed = fscanf(f, "%lu", &value);
    fclose(f);
    if (parsed != 1) {
        return ERROR_INVALID_DATA;
    }
    *type = REG_DWORD;
    int room = *data_size;
    *data_size = 4;
    if (room < 4) {
        return ERROR_MORE_DATA;
    }
    for (int i = 0; i < 4; i++) {
        data[i] = (uint8_t) (value >> (8 * i));
    }
    return ERROR_SUCCESS;
}

static void *watch(void *arg) {
    struct key *k = arg;
    char buf[4096] __attribute__((aligned(__alignof__(struct inotify_event))));
    struct pollfd fds[2] = {{k->inotify_fd, POLLIN, 0}, {k->wake_fd, POLLIN, 0}};
    for (;;) {
        if (poll(fds, 2, -1) < 0 || fds[1].revents) {
            return NULL;
        }
        ssize_t n = read(k->inotify_fd, buf, sizeof buf);
        for (char *p = buf; n > 0 && p < buf + n;) {
            struct inotify_event *ev = (struct inotify_event *) p;
            if (!(ev->mask & IN_ISDIR)) {
                pthread_mutex_lock(&k->lock);
                if (k->armed_event != NULL) {
                    SetEvent(k->armed_event);
                    k->armed_event = NULL;
                }
                pthread_mutex_unlock(&k->lock);
            }
            p += sizeof *ev + ev->len;
        }
    }
}

/* Only the asynchronous form is served: the event is signalled at the next value change. */
EXPORT int RegNotifyChangeKeyValue(void *hkey, int watch_subtree, int notify_filter, void *event,
                                   int asynchronous) {
    (void) watch_subtree;
    (void) notify_filter;
    struct key *k = hkey;
    if (!asynchronous) {
        return ERROR_INVALID_PARAMETER;
    }
    pthread_mutex_lock(&k->lock);
    if (!k->watching) {
        k->inotify_fd = inotify_init1(IN_CLOEXEC);
        k->wake_fd = eventfd(0, EFD_CLOEXEC);
        inotify_add_watch(k->inotify_fd, k->path, IN_CLOSE_WRITE | IN_DELETE | IN_MOVED_TO | IN_MOVED_FROM);
        pthread_create(&k->thread, NULL, watch, k);
        k->watching = 1;
    }
    k->armed_event = event;
    pthread_mutex_unlock(&k->lock);
    return ERROR_SUCCESS;
}

EXPORT int RegCloseKey(void *hkey) {
    struct key *k = hkey;
    if (k->watching) {
        uint64_t one = 1;
        if (write(k->wake_fd, &one, sizeof one) == sizeof one) {
            pthread_join(k->thread, NULL);
        }
        close(k->inotify_fd);
        close(k->wake_fd);
    }
    pthread_mutex_destroy(&k->lock);
    free(k->path);
    free(k);
    return ERROR_SUCCESS;
}
