/*
 * libnativeUtil: native side of elbelor.jni.NativeUtil on X11 ($DISPLAY).
 * gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux nativeUtil.c -lX11 -lpthread -o libnativeUtil.so
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>
#include <X11/Xlib.h>
#include <X11/Xutil.h>

#define RECT_SHOW_MS 1500

/* Display scale: the Xft.dpi resource / 96, or 1.0. The argument (screen or window id) is not
 * needed: X11 has one resource database per display. */
JNIEXPORT jfloat JNICALL Java_elbelor_jni_NativeUtil_getDpiScaling(JNIEnv *env, jclass cls, jint screen)
{
	float scale = 1.0f;
	Display *dpy = XOpenDisplay(NULL);
	if (!dpy)
		return scale;
	char *v = XGetDefault(dpy, "Xft", "dpi");
	if (v) {
		double dpi = atof(v);
		if (dpi > 0)
			scale = (float)(dpi / 96.0);
	}
	XCloseDisplay(dpy);
	return scale;
}

typedef struct {
	int x, y, w, h, r, g, b, lw;
} rect_t;

/* Four override-redirect bars around (outside) the rectangle, shown for RECT_SHOW_MS, then removed.
 * Drawn outside so a later capture of the area does not contain the outline. */
static void *show_rect(void *arg)
{
	rect_t *rc = arg;
	Display *dpy = XOpenDisplay(NULL);
	if (!dpy) {
		free(rc);
		return NULL;
	}
	int scr = DefaultScreen(dpy);
	XColor c = { .red = rc->r * 257, .green = rc->g * 257, .blue = rc->b * 257, .flags = DoRed | DoGreen | DoBlue };
	if (!XAllocColor(dpy, DefaultColormap(dpy, scr), &c))
		c.pixel = BlackPixel(dpy, scr);

	XSetWindowAttributes a = { .override_redirect = True, .background_pixel = c.pixel, .save_under = True };
	/* one pixel apart, as the caller rounds the area that the crop truncates */
	int lw = rc->lw + 1;
	int bars[4][4] = {
		{ rc->x - lw, rc->y - lw, rc->w + 2 * lw, lw - 1 },	/* top */
		{ rc->x - lw, rc->y + rc->h + 1, rc->w + 2 * lw, lw - 1 },	/* bottom */
		{ rc->x - lw, rc->y, lw - 1, rc->h },			/* left */
		{ rc->x + rc->w + 1, rc->y, lw - 1, rc->h },		/* right */
	};
	Window win[4];
	for (int i = 0; i < 4; i++) {
		win[i] = XCreateWindow(dpy, RootWindow(dpy, scr), bars[i][0], bars[i][1], bars[i][2], bars[i][3], 0,
				CopyFromParent, InputOutput, CopyFromParent,
				CWOverrideRedirect | CWBackPixel | CWSaveUnder, &a);
		XMapRaised(dpy, win[i]);
	}
	XFlush(dpy);
	usleep(RECT_SHOW_MS * 1000);
	for (int i = 0; i < 4; i++)
		XDestroyWindow(dpy, win[i]);
	XCloseDisplay(dpy);
	free(rc);
	return NULL;
}

/* Outline of (x, y, width, height) in screen pixels, line_width thick, in (r, g, b).
 * Returns at once; the outline goes away by itself. */
JNIEXPORT void JNICALL Java_elbelor_jni_NativeUtil_drawRectangle(JNIEnv *env, jclass cls, jint x, jint y,
		jint width, jint height, jint color_r, jint color_g, jint color_b, jint line_width)
{
	if (width < 1 || height < 1)
		return;
	rect_t *rc = malloc(sizeof *rc);
	if (!rc)
		return;
	*rc = (rect_t){ x, y, width, height, color_r & 255, color_g & 255, color_b & 255,
		line_width < 1 ? 1 : line_width };
	pthread_t t;
	if (pthread_create(&t, NULL, show_rect, rc) == 0)
		pthread_detach(t);
	else
		free(rc);
}
