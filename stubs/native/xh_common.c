/*
 * Stand-in for the maker's native library xh_common (not available here): its one JNI entry,
 * com.xh.nativeUtils.JNIZipFiles(dir, fileName).
 *
 * Nothing in the app calls it, so it takes the plain reading of its names: fileName is the path
 * of the zip file to write (created or replaced), and every regular file directly inside dir
 * (not its sub-folders) goes into it as an entry named by the file's name. Each entry is
 * deflated with zlib, or stored when deflating would not make it smaller. The list of files is
 * read before the zip is opened, so a zip written into dir does not contain itself.
 * Failures throw java.io.IOException.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <zlib.h>

typedef struct { char *name; unsigned long crc, csize, usize, offset; int method, dtime, ddate; } Entry;

static void put16(FILE *f, unsigned v) { fputc(v & 0xff, f); fputc((v >> 8) & 0xff, f); }
static void put32(FILE *f, unsigned long v) { put16(f, v & 0xffff); put16(f, (v >> 16) & 0xffff); }

static void header(FILE *f, const Entry *e, int central) {
    put32(f, central ? 0x02014b50 : 0x04034b50);
    if (central) put16(f, 20);                                   /* version made by */
    put16(f, 20); put16(f, 0x0800); put16(f, e->method);         /* needed, flags (UTF-8), method */
    put16(f, e->dtime); put16(f, e->ddate);
    put32(f, e->crc); put32(f, e->csize); put32(f, e->usize);
    put16(f, strlen(e->name)); put16(f, 0);                      /* name length, extra length */
    if (central) { put16(f, 0); put16(f, 0); put16(f, 0); put32(f, 0); put32(f, e->offset); }
    fwrite(e->name, 1, strlen(e->name), f);
}

/* Reads path whole; returns NULL on failure. */
static unsigned char *slurp(const char *path, unsigned long *size) {
    FILE *in = fopen(path, "rb");
    if (!in) return NULL;
    fseek(in, 0, SEEK_END);
    long n = ftell(in);
    rewind(in);
    unsigned char *buf = malloc(n > 0 ? n : 1);
    if (buf && n >= 0 && fread(buf, 1, n, in) == (size_t) n) *size = n;
    else { free(buf); buf = NULL; }
    fclose(in);
    return buf;
}

static const char *zip_dir(const char *dir, const char *out_path) {
    DIR *d = opendir(dir);
    if (!d) return "cannot open the folder";
    Entry *entries = NULL;
    size_t count = 0, cap = 0;
    char path[4096];
    struct dirent *de;
    struct stat st;
    while ((de = readdir(d)) != NULL) {
        snprintf(path, sizeof path, "%s/%s", dir, de->d_name);
        if (stat(path, &st) != 0 || !S_ISREG(st.st_mode)) continue;
        if (count == cap) entries = realloc(entries, (cap = cap ? cap * 2 : 16) * sizeof(Entry));
        memset(&entries[count], 0, sizeof(Entry));
        struct tm tm;
        localtime_r(&st.st_mtime, &tm);
        entries[count].dtime = (tm.tm_hour << 11) | (tm.tm_min << 5) | (tm.tm_sec / 2);
        entries[count].ddate = ((tm.tm_year > 80 ? tm.tm_year - 80 : 0) << 9) | ((tm.tm_mon + 1) << 5) | tm.tm_mday;
        entries[count++].name = strdup(de->d_name);
    }
    closedir(d);

    const char *err = NULL;
    FILE *out = fopen(out_path, "wb");
    if (!out) err = "cannot create the zip file";
    for (size_t i = 0; !err && i < count; i++) {
        Entry *e = &entries[i];
        unsigned long size = 0;
        snprintf(path, sizeof path, "%s/%s", dir, e->name);
        unsigned char *data = slurp(path, &size), *packed = NULL;
        if (!data) { err = "cannot read a file in the folder"; break; }
        e->usize = size;
        e->crc = crc32(crc32(0L, Z_NULL, 0), data, size);
        z_stream z;
        memset(&z, 0, sizeof z);
        if (deflateInit2(&z, Z_DEFAULT_COMPRESSION, Z_DEFLATED, -MAX_WBITS, 8, Z_DEFAULT_STRATEGY) == Z_OK) {
            unsigned long bound = deflateBound(&z, size);
            packed = malloc(bound);
            z.next_in = data; z.avail_in = size; z.next_out = packed; z.avail_out = bound;
            if (packed && deflate(&z, Z_FINISH) == Z_STREAM_END && z.total_out < size) {
                e->method = 8; e->csize = z.total_out;
            }
            deflateEnd(&z);
        }
        if (e->method != 8) e->csize = size;
        e->offset = ftell(out);
        header(out, e, 0);
        fwrite(e->method == 8 ? packed : data, 1, e->csize, out);
        free(data);
        free(packed);
    }
    if (!err) {
        unsigned long start = ftell(out);
        for (size_t i = 0; i < count; i++) header(out, &entries[i], 1);
        unsigned long end = ftell(out);
        put32(out, 0x06054b50); put16(out, 0); put16(out, 0);
        put16(out, count); put16(out, count); put32(out, end - start); put32(out, start); put16(out, 0);
    }
    if (out && (fclose(out) != 0) && !err) err = "cannot write the zip file";
    for (size_t i = 0; i < count; i++) free(entries[i].name);
    free(entries);
    return err;
}

JNIEXPORT void JNICALL Java_com_xh_nativeUtils_JNIZipFiles(JNIEnv *env, jclass cls, jstring dir, jstring fileName) {
    if (dir == NULL || fileName == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "dir and fileName are required");
        return;
    }
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    const char *f = (*env)->GetStringUTFChars(env, fileName, NULL);
    const char *err = zip_dir(d, f);
    if (err) {
        char msg[4400];
        snprintf(msg, sizeof msg, "JNIZipFiles(%s, %s): %s", d, f, err);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
    }
    (*env)->ReleaseStringUTFChars(env, dir, d);
    (*env)->ReleaseStringUTFChars(env, fileName, f);
}
