/*
 * Stand-in for the modem lines of a serial port, for tests only: a pseudo-terminal has none,
 * so ioctl(TIOCMGET) and ioctl(TIOCMSET) fail on it with ENOTTY and jssc refuses to set the
 * line up. Loaded with LD_PRELOAD, this ioctl answers those two calls with success (all lines
 * clear) where the real call fails with ENOTTY, and passes every other call on unchanged.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real_ioctl)(int, unsigned long, ...);
    va_list args;
    void *arg;
    int result;

    va_start(args, request);
    arg = va_arg(args, void *);
    va_end(args);
    if (!real_ioctl)
        real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    result = real_ioctl(fd, request, arg);
    if (result == -1 && errno == ENOTTY && (request == TIOCMGET || request == TIOCMSET)) {
        if (request == TIOCMGET)
            *(int *) arg = 0;
        return 0;
    }
    return result;
}
