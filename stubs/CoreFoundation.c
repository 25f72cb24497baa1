/*
 * Stand-in for Apple's CoreFoundation on Linux: libCoreFoundation.so, built by the Maven build and
 * loaded by JNR under the name "CoreFoundation" (through -Djnr.ffi.library.path). It is not part
 * of the library.
 *
 * It exports the functions that CoreFoundation.java declares, and no others. Its state is the
 * folder named by the environment variable STUB_COREFOUNDATION:
 *   prefs/<applicationID>/<key>  the text of a preference; no file, no value.
 *   notifications/<name>         creating or writing it posts <name> to the distributed center,
 *                                whose observers are then called on a thread of this library.
 */
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/inotify.h>
#include <sys/stat.h>
#include <unistd.h>

#define EXPORT __attribute__((visibility("default")))

typedef void (*callback_t)(void *center, void *observer, void *name, const void *object,
                           void *user_info);

/* The only objects that Create and Copy return: strings. */
struct string {
    char *text;
};

struct observer {
    void *center;
    void *observer;
    callback_t callback;
    char *name;
    const void *object;
    struct observer *next;
};

static struct {
    pthread_mutex_t lock;
    struct observer *observers;
    int watching;
} center = {PTHREAD_MUTEX_INITIALIZER, NULL, 0};

static struct string *new_string(const char *text) {
    struct string *s = malloc(sizeof *s);
    s->text = strdup(text);
    return s;
}

EXPORT void *CFStringCreateWithCString(void *allocator, const char *c_string, int encoding) {
    (void) allocator;
    (void) encoding;
    return new_string(c_string);
}

EXPORT void CFRelease(void *ref) {
    struct string *s = ref;
    free(s->text);
    free(s);
}

EXPORT void *CFPreferencesCopyAppValue(void *key, void *application_id) {
    const char *root = getenv("STUB_COREFOUNDATION");
    char path[PATH_MAX];
    char text[4096];
    if (root == NULL) {
        return NULL;
    }
    snprintf(path, sizeof path, "%s/prefs/%s/%s", root, ((struct string *) application_id)->text,
             ((struct string *) key)->text);
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        return NULL;
    }
    size_t n = fread(text, 1, sizeof text - 1, f);
    fclose(f);
    text[n] = '\0';
    return new_string(text);
}

EXPORT void *CFNotificationCenterGetDistributedCenter(void) {
    return &center;
}

/* Calls each observer of the posted name, outside the lock, with a name string of its own. */
static void post(const char *name) {
    struct observer *due = NULL;
    pthread_mutex_lock(&center.lock);
    for (struct observer *o = center.observers; o != NULL; o = o->next) {
        if (strcmp(o->name, name) == 0) {
            struct observer *copy = malloc(sizeof *copy);
            *copy = *o;
            copy->next = due;
            due = copy;
        }
    }
    pthread_mutex_unlock(&center.lock);
    struct string *name_ref = new_string(name);
    while (due != NULL) {
        struct observer *o = due;
        due = o->next;
        o->callback(o->center, o->observer, name_ref, NULL, NULL);
        free(o);
    }
    CFRelease(name_ref);
}

static void *watch(void *arg) {
    int fd = (int) (long) arg;
    char buf[4096] __attribute__((aligned(__alignof__(struct inotify_event))));
    for (;;) {
        ssize_t n = read(fd, buf, sizeof buf);
        if (n <= 0) {
            return NULL;
        }
        for (char *p = buf; p < buf + n;) {
            struct inotify_event *ev = (struct inotify_event *) p;
            if (ev->len > 0 && !(ev->mask & IN_ISDIR)) {
                post(ev->name);
            }
            p += sizeof *ev + ev->len;
        }
    }
}

/* Starts following notifications/ once, before the first observer is in, so no post is missed. */
static void start_watching(void) {
    const char *root = getenv("STUB_COREFOUNDATION");
    char path[PATH_MAX];
    pthread_t thread;
    if (center.watching || root == NULL) {
        return;
    }
    snprintf(path, sizeof path, "%s/notifications", root);
    mkdir(root, 0777);
    mkdir(path, 0777);
    int fd = inotify_init1(IN_CLOEXEC);
    if (fd < 0 || inotify_add_watch(fd, path, IN_CLOSE_WRITE | IN_MOVED_TO) < 0) {
        return;
    }
    pthread_create(&thread, NULL, watch, (void *) (long) fd);
    pthread_detach(thread);
    center.watching = 1;
}

EXPORT void CFNotificationCenterAddObserver(void *c, void *observer, callback_t callback,
                                            void *name, const void *object,
                                            int suspension_behavior) {
    (void) suspension_behavior;
    struct observer *o = malloc(sizeof *o);
    o->center = c;
    o->observer = observer;
    o->callback = callback;
    o->name = strdup(((struct string *) name)->text);
    o->object = object;
    pthread_mutex_lock(&center.lock);
    start_watching();
    o->next = center.observers;
    center.observers = o;
    pthread_mutex_unlock(&center.lock);
}

EXPORT void CFNotificationCenterRemoveObserver(void *c, void *observer, void *name,
                                               const void *object) {
    const char *text = name == NULL ? NULL : ((struct string *) name)->text;
    pthread_mutex_lock(&center.lock);
    for (struct observer **link = &center.observers; *link != NULL;) {
        struct observer *o = *link;
        if (o->center == c && o->observer == observer && o->object == object
                && (text == NULL || strcmp(o->name, text) == 0)) {
            *link = o->next;
            free(o->name);
            free(o);
        } else {
            link = &o->next;
        }
    }
    pthread_mutex_unlock(&center.lock);
}
