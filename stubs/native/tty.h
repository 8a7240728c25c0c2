/*
 * Stand-in support shared by the serial native stand-ins (TopKeepSerialLib.c, AclasArmPos.c):
 * opens a tty and puts it in raw mode at the asked speed, data bits, stop bits and parity.
 */
#ifndef STUB_TTY_H
#define STUB_TTY_H

#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t tty_speed(int baudrate) {
    switch (baudrate) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return B0;
    }
}

/*
 * Returns the open descriptor, or -1 when the device cannot be opened or configured. O_NONBLOCK
 * is kept as reads that return at once with nothing (VMIN 0, VTIME 0), which a Java stream reports
 * as -1, as the board's runtime does, instead of failing with EAGAIN.
 */
static int tty_open(const char *path, int baudrate, int databits, int stopbits, char parity, int flags) {
    speed_t speed = tty_speed(baudrate);
    if (speed == B0) return -1;
    int fd = open(path, O_RDWR | O_NOCTTY | (flags & ~O_NONBLOCK));
    if (fd < 0) return -1;
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&cfg);
    if (flags & O_NONBLOCK) {
        cfg.c_cc[VMIN] = 0;
        cfg.c_cc[VTIME] = 0;
    }
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    cfg.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD);
    cfg.c_cflag |= CLOCAL | CREAD;
    cfg.c_cflag |= databits == 5 ? CS5 : databits == 6 ? CS6 : databits == 7 ? CS7 : CS8;
    if (stopbits == 2) cfg.c_cflag |= CSTOPB;
    if (parity == 'O' || parity == 'o') cfg.c_cflag |= PARENB | PARODD;
    if (parity == 'E' || parity == 'e') cfg.c_cflag |= PARENB;
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return -1;
    }
    tcflush(fd, TCIOFLUSH);
    return fd;
}

#endif
