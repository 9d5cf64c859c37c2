/*
 * nativeninepatch: builds the nine-patch chunk (Res_png_9patch, serialized) for
 * NativeNinePatch.getNinePatchChunkJNI from the pixels of a .9.png image, border included.
 * The markers are opaque black pixels in the 1-pixel border: three zero colour bytes and one
 * 0xFF alpha byte, whatever the byte order of the pixel buffer (RGBA, ARGB or BGRA).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define NO_COLOR 0x00000001

static int is_marker(const unsigned char *p)
{
	int zeros = 0, full = 0, i;
	for (i = 0; i < 4; i++) {
		if (p[i] == 0) zeros++;
		else if (p[i] == 0xFF) full++;
	}
	return zeros == 3 && full == 1;
}

/* Finds the marker runs along one edge; divs get start/end pairs in the inner image's coordinates. */
static int find_runs(const unsigned char *pixels, int first, int step, int count, int32_t *divs)
{
	int n = 0, i, inside = 0;
	for (i = 1; i < count - 1; i++) {
		int marked = is_marker(pixels + first + i * step);
		if (marked && !inside) divs[n++] = i - 1;
		if (!marked && inside) divs[n++] = i - 1;
		inside = marked;
	}
	if (inside) divs[n++] = count - 2;
	return n;
}

/* Number of patches along one axis: the regions between divs, empty ones left out. */
static int regions(const int32_t *divs, int n, int length)
{
	int count = n + 1;
	if (n > 0 && divs[0] == 0) count--;
	if (n > 0 && divs[n - 1] == length) count--;
	return count;
}

JNIEXPORT jbyteArray JNICALL
Java_com_lg_appadvisor_util_NativeNinePatch_getNinePatchChunkJNI(JNIEnv *env, jobject self,
		jbyteArray buffer, jint width, jint height)
{
	jsize length = (*env)->GetArrayLength(env, buffer);
	int stride, innerWidth = width - 2, innerHeight = height - 2;
	int32_t *xDivs, *yDivs, *runs, padX[2] = {0, 0}, padY[2] = {0, 0};
	int numXDivs, numYDivs, numRuns, numColors, size, i;
	int32_t header[8];
	unsigned char *pixels, *chunk;
	jbyteArray result = NULL;

	if (width < 3 || height < 3 || length < width * 4 * height) return NULL;
	stride = length / height;
	pixels = (unsigned char *) (*env)->GetByteArrayElements(env, buffer, NULL);
	xDivs = malloc(sizeof(int32_t) * (width + 1));
	yDivs = malloc(sizeof(int32_t) * (height + 1));
	runs = malloc(sizeof(int32_t) * (width + height + 2));

	numXDivs = find_runs(pixels, 0, 4, width, xDivs);
	numYDivs = find_runs(pixels, 0, stride, height, yDivs);
	if (numXDivs > 0 || numYDivs > 0) {
		/* Padding from the bottom and right edges; without markers there it follows the first div. */
		if ((numRuns = find_runs(pixels, (height - 1) * stride, 4, width, runs)) > 0) {
			padX[0] = runs[0];
			padX[1] = innerWidth - runs[numRuns - 1];
		} else if (numXDivs > 0) {
			padX[0] = xDivs[0];
			padX[1] = innerWidth - xDivs[1];
		}
		if ((numRuns = find_runs(pixels, (width - 1) * 4, stride, height, runs)) > 0) {
			padY[0] = runs[0];
			padY[1] = innerHeight - runs[numRuns - 1];
		} else if (numYDivs > 0) {
			padY[0] = yDivs[0];
			padY[1] = innerHeight - yDivs[1];
		}
		numColors = regions(xDivs, numXDivs, innerWidth) * regions(yDivs, numYDivs, innerHeight);
		size = sizeof(header) + 4 * (numXDivs + numYDivs + numColors);
		chunk = calloc(1, size);
		chunk[0] = 0; /* wasDeserialized */
		chunk[1] = (unsigned char) numXDivs;
		chunk[2] = (unsigned char) numYDivs;
		chunk[3] = (unsigned char) numColors;
		header[1] = sizeof(header);                       /* xDivsOffset */
		header[2] = sizeof(header) + 4 * numXDivs;        /* yDivsOffset */
		header[3] = padX[0];
		header[4] = padX[1];
		header[5] = padY[0];
		header[6] = padY[1];
		header[7] = header[2] + 4 * numYDivs;             /* colorsOffset */
		memcpy(chunk + 4, header + 1, sizeof(header) - 4);
		memcpy(chunk + header[1], xDivs, 4 * numXDivs);
		memcpy(chunk + header[2], yDivs, 4 * numYDivs);
		for (i = 0; i < numColors; i++) {
			int32_t color = NO_COLOR;
			memcpy(chunk + header[7] + 4 * i, &color, 4);
		}
		result = (*env)->NewByteArray(env, size);
		(*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) chunk);
		free(chunk);
	}
	free(xDivs);
	free(yDivs);
	free(runs);
	(*env)->ReleaseByteArrayElements(env, buffer, (jbyte *) pixels, JNI_ABORT);
	return result;
}
