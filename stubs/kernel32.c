/*
 * Stand-in for the Windows API on Linux: libkernel32.so, built by the Maven build and loaded by
 * JNR in place of kernel32.dll (through -Djnr.ffi.library.path). It is not part of the library.
 *
 * It exports the event functions that Kernel32.java declares, and no others. An event is a small
 * object on the heap whose address is its handle; libadvapi32.so links against this library and
 * signals events through SetEvent, so a handle made here works there too.
 */
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

#define EXPORT __attribute__((visibility("default")))
#define WAIT_TIMEOUT 0x102
#define WAIT_FAILED 0xFFFFFFFFu
#define INFINITE 0xFFFFFFFFu

struct event {
    int manual_reset;
    int signaled;
};

/* One lock and one condition for all events, so a wait on several events needs no more. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

EXPORT void *CreateEventW(void *security_attributes, int manual_reset, int initial_state,
                          const uint16_t *name) {
    (void) security_attributes;
    (void) name;
    struct event *e = calloc(1, sizeof *e);
    if (e != NULL) {
        e->manual_reset = manual_reset;
        e->signaled = initial_state;
    }
    return e;
}

EXPORT int SetEvent(void *handle) {
    pthread_mutex_lock(&lock);
    ((struct event *) handle)->signaled = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    return 1;
}

/* Returns WAIT_OBJECT_0 (0) + the index of the first signalled handle; only wait-any is served. */
EXPORT uint32_t WaitForMultipleObjects(uint32_t count, void *const *handles, int wait_all,
                                       uint32_t timeout_ms) {
    if (wait_all || count == 0) {
        return WAIT_FAILED;
    }
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += timeout_ms / 1000;
    deadline.tv_nsec += (timeout_ms % 1000) * 1000000L;
    if (deadline.tv_nsec >= 1000000000L) {
        deadline.tv_sec++;
        deadline.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&lock);
    for (;;) {
        for (uint32_t i = 0; i < count; i++) {
            struct event *e = handles[i];
            if (e->signaled) {
                if (!e->manual_reset) {
                    e->signaled = 0;
                }
                pthread_mutex_unlock(&lock);
                return i;
            }
        }
        int rc = timeout_ms == INFINITE ? pthread_cond_wait(&changed, &lock)
                                        : pthread_cond_timedwait(&changed, &lock, &deadline);
        if (rc == ETIMEDOUT) {
            pthread_mutex_unlock(&lock);
            return WAIT_TIMEOUT;
        }
    }
}

EXPORT int CloseHandle(void *handle) {
    free(handle);
    return 1;
}
