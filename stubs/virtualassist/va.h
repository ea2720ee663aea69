/*
 * Stand-in for the VirtualAssist engine (libVirtualAssist.so): the interface between its two
 * halves. va_core.c keeps the session with the support appliance stand-in (login, queue, proxy,
 * certificates, profiles); va_session.c keeps the support session through the x11vnc stand-in
 * (Unix socket, shared memory and semaphores, Ctrl-Alt-U).
 */
#ifndef VA_H
#define VA_H

#include <jni.h>

/* va_core.c */
const char *vac_server(void);               /* the appliance's host, never NULL */
const char *vac_port(void);                 /* its port, never NULL */
const char *vac_ticket(void);               /* the current ticket, "" when none */

#endif
