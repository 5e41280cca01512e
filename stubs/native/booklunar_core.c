/*
 * Stand-in for BookLunar's native book engine `booklunar_core` (the real one is a multi-format
 * document engine that is not in this repository). It implements the seven JNI functions of
 * data/engine/NativeBookBridge.kt and answers with the JSON that the bridge parses, computed
 * from the file it is given. It reads TXT, MD, FB2, EPUB, DOCX and CBZ (zip entries through
 * zlib); a PDF gets only its format and fingerprint (pages come from PdfRenderer); MOBI, AZW,
 * AZW3, PRC and RTF get null, which the bridge turns into its fallback.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <zlib.h>

/* ---------- growable buffer ---------- */
typedef struct { char *p; size_t n, cap; } buf;

static void bput(buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}
static void bputs(buf *b, const char *s) { bput(b, s, strlen(s)); }
static void bputc(buf *b, char c) { bput(b, &c, 1); }

static void jstr(buf *b, const char *s) {
    bputc(b, '"');
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { bputc(b, '\\'); bputc(b, c); }
        else if (c == '\n') bputs(b, "\\n");
        else if (c < 0x20) { char t[8]; snprintf(t, sizeof t, "\\u%04x", c); bputs(b, t); }
        else bputc(b, c);
    }
    bputc(b, '"');
}

static char *read_all(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *d = malloc(n + 1);
    if (n > 0 && fread(d, 1, n, f) != (size_t)n) { free(d); fclose(f); return NULL; }
    fclose(f);
    d[n] = 0;
    *len = n;
    return d;
}

static const char *ext_of(const char *path) {
    const char *dot = strrchr(path, '.'), *slash = strrchr(path, '/');
    return (dot && (!slash || dot > slash)) ? dot + 1 : "";
}

/* ---------- zip ---------- */
typedef struct { char *name; uint32_t method, csize, usize, off; } zent;
typedef struct { unsigned char *d; size_t n; zent *e; int cnt; } zipf;

static uint32_t rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t rd32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

static int zip_open(zipf *z, const char *path) {
    memset(z, 0, sizeof *z);
    z->d = (unsigned char *)read_all(path, &z->n);
    if (!z->d || z->n < 22) return 0;
    long i = (long)z->n - 22;
    while (i >= 0 && rd32(z->d + i) != 0x06054b50) i--;
    if (i < 0) return 0;
    uint32_t cnt = rd16(z->d + i + 10), off = rd32(z->d + i + 16);
    z->e = calloc(cnt + 1, sizeof(zent));
    for (uint32_t k = 0; k < cnt && off + 46 <= z->n && rd32(z->d + off) == 0x02014b50; k++) {
        unsigned char *h = z->d + off;
        uint32_t nl = rd16(h + 28), xl = rd16(h + 30), cl = rd16(h + 32);
        if (off + 46 + nl > z->n) break;
        zent *e = &z->e[z->cnt++];
        e->method = rd16(h + 10);
        e->csize = rd32(h + 20);
        e->usize = rd32(h + 24);
        e->off = rd32(h + 42);
        e->name = strndup((char *)h + 46, nl);
        off += 46 + nl + xl + cl;
    }
    return 1;
}

static void zip_close(zipf *z) {
    for (int i = 0; i < z->cnt; i++) free(z->e[i].name);
    free(z->e);
    free(z->d);
}

static zent *zip_find(zipf *z, const char *name) {
    for (int i = 0; i < z->cnt; i++) if (strcmp(z->e[i].name, name) == 0) return &z->e[i];
    return NULL;
}

/* Returns the entry's bytes, NUL-terminated, or NULL. */
static char *zip_read(zipf *z, zent *e, size_t *len) {
    if (!e || e->off + 30 > z->n) return NULL;
    unsigned char *h = z->d + e->off;
    size_t start = e->off + 30 + rd16(h + 26) + rd16(h + 28);
    if (start + e->csize > z->n) return NULL;
    char *out = malloc(e->usize + 1);
    if (e->method == 0) {
        memcpy(out, z->d + start, e->csize);
        *len = e->csize;
    } else if (e->method == 8) {
        z_stream s;
        memset(&s, 0, sizeof s);
        inflateInit2(&s, -15);
        s.next_in = z->d + start;
        s.avail_in = e->csize;
        s.next_out = (unsigned char *)out;
        s.avail_out = e->usize;
        int r = inflate(&s, Z_FINISH);
        *len = s.total_out;
        inflateEnd(&s);
        if (r != Z_STREAM_END) { free(out); return NULL; }
    } else { free(out); return NULL; }
    out[*len] = 0;
    return out;
}

static char *zip_text(zipf *z, const char *name) {
    size_t n;
    return zip_read(z, zip_find(z, name), &n);
}

/* ---------- book model ---------- */
typedef struct { char kind[4]; char *text; } blk;
typedef struct { char *title; blk *b; int nb; } chap;
typedef struct { chap *c; int nc; char *title, *author, *series, *lang; } book;

static chap *add_chap(book *bk, const char *title) {
    bk->c = realloc(bk->c, (bk->nc + 1) * sizeof(chap));
    chap *c = &bk->c[bk->nc++];
    c->title = strdup(title ? title : "");
    c->b = NULL;
    c->nb = 0;
    return c;
}

/* Adds a block unless its text is blank; takes ownership of text. */
static void add_blk(chap *c, const char *kind, char *text) {
    if (!text) return;
    if (!text[strspn(text, " \t\r\n")]) { free(text); return; }
    c->b = realloc(c->b, (c->nb + 1) * sizeof(blk));
    snprintf(c->b[c->nb].kind, 4, "%s", kind);
    c->b[c->nb++].text = text;
}

static void free_book(book *bk) {
    for (int i = 0; i < bk->nc; i++) {
        for (int j = 0; j < bk->c[i].nb; j++) free(bk->c[i].b[j].text);
        free(bk->c[i].b);
        free(bk->c[i].title);
    }
    free(bk->c);
    free(bk->title); free(bk->author); free(bk->series); free(bk->lang);
}

/* ---------- XML text helpers ---------- */
static void put_utf8(buf *b, unsigned long cp) {
    char t[4];
    if (cp < 0x80) { t[0] = cp; bput(b, t, 1); }
    else if (cp < 0x800) { t[0] = 0xC0 | cp >> 6; t[1] = 0x80 | (cp & 63); bput(b, t, 2); }
    else if (cp < 0x10000) { t[0] = 0xE0 | cp >> 12; t[1] = 0x80 | (cp >> 6 & 63); t[2] = 0x80 | (cp & 63); bput(b, t, 3); }
    else { t[0] = 0xF0 | cp >> 18; t[1] = 0x80 | (cp >> 12 & 63); t[2] = 0x80 | (cp >> 6 & 63); t[3] = 0x80 | (cp & 63); bput(b, t, 4); }
}

/* Strips tags, decodes entities and folds white space of s[0..n). */
static char *xml_text(const char *s, size_t n) {
    buf b = {0};
    bputs(&b, "");
    int space = 0;
    for (size_t i = 0; i < n; i++) {
        char c = s[i];
        if (c == '<') {
            const char *e = memchr(s + i, '>', n - i);
            if (!e) break;
            i = e - s;
            continue;
        }
        if (c == ' ' || c == '\t' || c == '\r' || c == '\n') { space = 1; continue; }
        if (space && b.n) bputc(&b, ' ');
        space = 0;
        if (c == '&') {
            const char *e = memchr(s + i, ';', n - i);
            if (e && e - (s + i) < 12) {
                const char *ent = s + i + 1;
                size_t el = e - ent;
                if (el == 3 && !strncmp(ent, "amp", 3)) bputc(&b, '&');
                else if (el == 2 && !strncmp(ent, "lt", 2)) bputc(&b, '<');
                else if (el == 2 && !strncmp(ent, "gt", 2)) bputc(&b, '>');
                else if (el == 4 && !strncmp(ent, "quot", 4)) bputc(&b, '"');
                else if (el == 4 && !strncmp(ent, "apos", 4)) bputc(&b, '\'');
                else if (el == 4 && !strncmp(ent, "nbsp", 4)) bputc(&b, ' ');
                else if (el > 1 && ent[0] == '#') {
                    unsigned long cp = (ent[1] == 'x' || ent[1] == 'X') ? strtoul(ent + 2, NULL, 16) : strtoul(ent + 1, NULL, 10);
                    put_utf8(&b, cp);
                } else { bput(&b, s + i, el + 2); }
                i = e - s;
                continue;
            }
        }
        bputc(&b, c);
    }
    while (b.n && b.p[b.n - 1] == ' ') b.p[--b.n] = 0;
    return b.p;
}

/* Finds the next element named tag (exactly, e.g. "p" or "w:p") at or after s. */
static const char *find_tag(const char *s, const char *tag) {
    size_t tl = strlen(tag);
    for (const char *p = strchr(s, '<'); p; p = strchr(p + 1, '<')) {
        if (!strncmp(p + 1, tag, tl) && strchr(" \t\r\n/>", p[1 + tl])) return p;
    }
    return NULL;
}

/* The inner text of the first <tag>…</tag> at or after s, or NULL. *end gets the close. */
static char *tag_text(const char *s, const char *tag, const char **end) {
    const char *p = find_tag(s, tag);
    if (!p) return NULL;
    const char *open_end = strchr(p, '>');
    if (!open_end) return NULL;
    if (open_end[-1] == '/') { if (end) *end = open_end + 1; return strdup(""); }
    char close[64];
    snprintf(close, sizeof close, "</%s>", tag);
    const char *q = strstr(open_end, close);
    if (!q) return NULL;
    if (end) *end = q + strlen(close);
    return xml_text(open_end + 1, q - open_end - 1);
}

/* The value of attribute name inside the tag starting at p. */
static char *attr(const char *p, const char *name) {
    const char *e = strchr(p, '>');
    size_t nl = strlen(name);
    for (const char *a = p + 1; *a && (!e || a < e); a++) {
        if (!strncmp(a, name, nl) && a[nl] == '=' && (a[nl + 1] == '"' || a[nl + 1] == '\'') && strchr(" \t\r\n", a[-1])) {
            const char *v = a + nl + 2, *q = strchr(v, a[nl + 1]);
            return q ? strndup(v, q - v) : NULL;
        }
    }
    return NULL;
}

/* ---------- formats ---------- */
static char *trimmed(const char *s, size_t n) {
    while (n && strchr(" \t\r\n", *s)) { s++; n--; }
    while (n && strchr(" \t\r\n", s[n - 1])) n--;
    return strndup(s, n);
}

/* Appends one line to a paragraph, joined with a space. */
static void para_add(buf *para, const char *line, size_t n) {
    char *t = trimmed(line, n);
    if (para->n) bputc(para, ' ');
    bputs(para, t);
    free(t);
}

static void para_flush(chap *c, buf *para) {
    if (para->n) add_blk(c, "p", strdup(para->p));
    para->n = 0;
}

static void parse_text(book *bk, const char *d, int markdown) {
    chap *c = NULL;
    buf para = {0};
    for (const char *line = d; line && *line;) {
        const char *nl = strchr(line, '\n');
        size_t n = nl ? (size_t)(nl - line) : strlen(line);
        char *t = trimmed(line, n);
        int level = 0;
        if (markdown) while (t[level] == '#') level++;
        if (level && (t[level] == ' ' || !t[level])) {
            if (c) para_flush(c, &para);
            char *h = trimmed(t + level, strlen(t + level));
            if (level == 1 || !c) c = add_chap(bk, h);
            if (level == 1 && !bk->title && *h) bk->title = strdup(h);
            char kind[4];
            snprintf(kind, sizeof kind, "h%d", level > 6 ? 6 : level);
            add_blk(c, kind, h);
        } else if (!*t) {
            if (c) para_flush(c, &para);
        } else {
            if (!c) c = add_chap(bk, NULL);
            para_add(&para, t, strlen(t));
        }
        free(t);
        line = nl ? nl + 1 : NULL;
    }
    if (c) para_flush(c, &para);
    free(para.p);
}

static void parse_fb2(book *bk, const char *d) {
    const char *ti = find_tag(d, "title-info");
    if (ti) {
        bk->title = tag_text(ti, "book-title", NULL);
        const char *au = find_tag(ti, "author");
        if (au) {
            char *first = tag_text(au, "first-name", NULL), *last = tag_text(au, "last-name", NULL);
            buf name = {0};
            bputs(&name, "");
            if (first && *first) bputs(&name, first);
            if (last && *last) { if (name.n) bputc(&name, ' '); bputs(&name, last); }
            bk->author = name.p;
            free(first); free(last);
        }
        bk->lang = tag_text(ti, "lang", NULL);
        const char *sq = find_tag(ti, "sequence");
        if (sq) bk->series = attr(sq, "name");
    }
    const char *body = find_tag(d, "body");
    for (const char *s = body ? find_tag(body, "section") : NULL; s; s = find_tag(s + 1, "section")) {
        const char *next = find_tag(s + 1, "section"), *end = NULL;
        const char *title_tag = find_tag(s, "title");
        char *title = NULL;
        const char *from = strchr(s, '>');
        if (title_tag && (!next || title_tag < next)) title = tag_text(title_tag, "title", &from);
        chap *c = add_chap(bk, title);
        if (title) add_blk(c, "h", title);
        for (const char *p = find_tag(from, "p"); p && (!next || p < next); p = find_tag(end, "p")) {
            char *t = tag_text(p, "p", &end);
            if (!t) break;
            add_blk(c, "p", t);
        }
    }
}

/* Resolves href against the folder of base (both zip paths). */
static char *zip_join(const char *base, const char *href) {
    const char *slash = strrchr(base, '/');
    size_t dl = slash ? (size_t)(slash - base + 1) : 0;
    char *out = malloc(dl + strlen(href) + 1);
    memcpy(out, base, dl);
    strcpy(out + dl, href);
    char *hash = strchr(out, '#');
    if (hash) *hash = 0;
    return out;
}

static char *epub_opf_path(zipf *z) {
    char *container = zip_text(z, "META-INF/container.xml");
    if (!container) return NULL;
    const char *rf = find_tag(container, "rootfile");
    char *path = rf ? attr(rf, "full-path") : NULL;
    free(container);
    return path;
}

/* The zip path of the EPUB's cover image, or NULL. */
static char *epub_cover_path(zipf *z, const char *opf_path, const char *opf) {
    char *cover_id = NULL;
    for (const char *m = find_tag(opf, "meta"); m && !cover_id; m = find_tag(m + 1, "meta")) {
        char *name = attr(m, "name");
        if (name && !strcmp(name, "cover")) cover_id = attr(m, "content");
        free(name);
    }
    char *found = NULL, *by_name = NULL;
    for (const char *it = find_tag(opf, "item"); it && !found; it = find_tag(it + 1, "item")) {
        char *id = attr(it, "id"), *href = attr(it, "href"), *type = attr(it, "media-type"), *props = attr(it, "properties");
        int image = type && !strncmp(type, "image/", 6);
        if (href && image && ((cover_id && id && !strcmp(id, cover_id)) || (props && strstr(props, "cover-image"))))
            found = zip_join(opf_path, href);
        else if (href && image && !by_name && (strcasestr(href, "cover") || (id && strcasestr(id, "cover"))))
            by_name = zip_join(opf_path, href);
        free(id); free(href); free(type); free(props);
    }
    free(cover_id);
    if (found) { free(by_name); by_name = found; }
    if (by_name && !zip_find(z, by_name)) { free(by_name); by_name = NULL; }
    return by_name;
}

static int is_heading(const char *p) { return p[1] == 'h' && p[2] >= '1' && p[2] <= '6' && strchr(" \t\r\n>", p[3]); }

static void parse_xhtml(book *bk, const char *doc) {
    chap *c = add_chap(bk, NULL);
    const char *body = find_tag(doc, "body");
    for (const char *p = strchr(body ? body : doc, '<'); p; p = strchr(p + 1, '<')) {
        int h = is_heading(p);
        if (!h && !(p[1] == 'p' && strchr(" \t\r\n>", p[2]))) continue;
        char tag[3] = { p[1], h ? p[2] : 0, 0 };
        const char *end = NULL;
        char *t = tag_text(p, tag, &end);
        if (!t) continue;
        if (h && !*c->title && *t) { free(c->title); c->title = strdup(t); }
        add_blk(c, tag, t);
        p = end - 1;
    }
}

static void parse_epub(book *bk, zipf *z) {
    char *opf_path = epub_opf_path(z);
    char *opf = opf_path ? zip_text(z, opf_path) : NULL;
    if (!opf) { free(opf_path); return; }
    bk->title = tag_text(opf, "dc:title", NULL);
    bk->author = tag_text(opf, "dc:creator", NULL);
    bk->lang = tag_text(opf, "dc:language", NULL);
    for (const char *ir = find_tag(opf, "itemref"); ir; ir = find_tag(ir + 1, "itemref")) {
        char *idref = attr(ir, "idref");
        for (const char *it = find_tag(opf, "item"); idref && it; it = find_tag(it + 1, "item")) {
            char *id = attr(it, "id");
            int match = id && !strcmp(id, idref);
            free(id);
            if (!match) continue;
            char *href = attr(it, "href");
            char *path = href ? zip_join(opf_path, href) : NULL;
            char *doc = path ? zip_text(z, path) : NULL;
            if (doc) parse_xhtml(bk, doc);
            free(doc); free(path); free(href);
            break;
        }
        free(idref);
    }
    free(opf); free(opf_path);
}

static void parse_docx(book *bk, zipf *z) {
    char *core = zip_text(z, "docProps/core.xml");
    if (core) {
        bk->title = tag_text(core, "dc:title", NULL);
        bk->author = tag_text(core, "dc:creator", NULL);
        free(core);
    }
    char *doc = zip_text(z, "word/document.xml");
    if (!doc) return;
    chap *c = add_chap(bk, NULL);
    for (const char *p = find_tag(doc, "w:p"); p; p = find_tag(p + 1, "w:p")) {
        const char *pend = strstr(p, "</w:p>");
        if (!pend) break;
        buf text = {0};
        bputs(&text, "");
        const char *end;
        for (const char *t = find_tag(p, "w:t"); t && t < pend; t = end) {
            char *s = tag_text(t, "w:t", &end);
            if (!s) break;
            bputs(&text, s);
            free(s);
        }
        add_blk(c, "p", text.p);
    }
    free(doc);
}

/* ---------- CBZ pages ---------- */
static int is_image(const char *name) {
    const char *e = ext_of(name);
    return !strcasecmp(e, "jpg") || !strcasecmp(e, "jpeg") || !strcasecmp(e, "png") || !strcasecmp(e, "gif") || !strcasecmp(e, "webp");
}

static int cmp_names(const void *a, const void *b) { return strcmp((*(zent **)a)->name, (*(zent **)b)->name); }

/* The image entries sorted by name; the caller frees the array. */
static zent **cbz_pages(zipf *z, int *count) {
    zent **pages = malloc((z->cnt + 1) * sizeof(zent *));
    *count = 0;
    for (int i = 0; i < z->cnt; i++) if (is_image(z->e[i].name)) pages[(*count)++] = &z->e[i];
    qsort(pages, *count, sizeof(zent *), cmp_names);
    return pages;
}

/* ---------- loading ---------- */
enum { F_NONE, F_TXT, F_MD, F_FB2, F_EPUB, F_DOCX, F_CBZ, F_PDF };

static int format_of(const char *path) {
    const char *e = ext_of(path);
    if (!strcasecmp(e, "txt")) return F_TXT;
    if (!strcasecmp(e, "md")) return F_MD;
    if (!strcasecmp(e, "fb2")) return F_FB2;
    if (!strcasecmp(e, "epub")) return F_EPUB;
    if (!strcasecmp(e, "docx")) return F_DOCX;
    if (!strcasecmp(e, "cbz")) return F_CBZ;
    if (!strcasecmp(e, "pdf")) return F_PDF;
    return F_NONE;
}

/* Drops chapters without blocks, as the bridge does, so chapter indexes agree with it. */
static int compact(book *bk) {
    int k = 0;
    for (int i = 0; i < bk->nc; i++) {
        if (bk->c[i].nb) bk->c[k++] = bk->c[i];
        else free(bk->c[i].title);
    }
    bk->nc = k;
    return 1;
}

/* Fills bk from the file; 0 when the format is not read or the file can't be opened. */
static int load_book(const char *path, book *bk) {
    memset(bk, 0, sizeof *bk);
    int f = format_of(path);
    if (f == F_TXT || f == F_MD || f == F_FB2) {
        size_t n;
        char *d = read_all(path, &n);
        if (!d) return 0;
        if (f == F_FB2) parse_fb2(bk, d); else parse_text(bk, d, f == F_MD);
        free(d);
        return compact(bk);
    }
    if (f == F_EPUB || f == F_DOCX) {
        zipf z;
        int ok = zip_open(&z, path);
        if (ok) { if (f == F_EPUB) parse_epub(bk, &z); else parse_docx(bk, &z); }
        zip_close(&z);
        return ok && compact(bk);
    }
    return f == F_CBZ || f == F_PDF;
}

/* ---------- JNI ---------- */
static char *jpath(JNIEnv *env, jbyteArray a) {
    jsize n = (*env)->GetArrayLength(env, a);
    char *s = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}

static jbyteArray jbytes(JNIEnv *env, const char *d, size_t n) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize)n, (const jbyte *)d);
    return out;
}

static jbyteArray jbuf(JNIEnv *env, buf *b) {
    jbyteArray out = jbytes(env, b->p, b->n);
    free(b->p);
    return out;
}

#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_top_drarivan_booklunar_data_engine_NativeBookBridge_##name

JNIFN(jbyteArray, nativeEngineInfo)(JNIEnv *env, jclass cls) {
    const char *info = "BookLunar native stand-in (C + zlib): TXT, MD, FB2, EPUB, DOCX, CBZ";
    return jbytes(env, info, strlen(info));
}

/* The cover image bytes of an EPUB or the first page of a CBZ, or NULL. */
static char *cover_bytes(const char *path, size_t *len) {
    int f = format_of(path);
    if (f != F_EPUB && f != F_CBZ) return NULL;
    zipf z;
    char *out = NULL;
    if (zip_open(&z, path)) {
        if (f == F_CBZ) {
            int count;
            zent **pages = cbz_pages(&z, &count);
            if (count) out = zip_read(&z, pages[0], len);
            free(pages);
        } else {
            char *opf_path = epub_opf_path(&z);
            char *opf = opf_path ? zip_text(&z, opf_path) : NULL;
            char *cover = opf ? epub_cover_path(&z, opf_path, opf) : NULL;
            if (cover) out = zip_read(&z, zip_find(&z, cover), len);
            free(cover); free(opf); free(opf_path);
        }
    }
    zip_close(&z);
    return out;
}

static int cbz_count(const char *path) {
    zipf z;
    int count = 0;
    if (zip_open(&z, path)) free(cbz_pages(&z, &count));
    zip_close(&z);
    return count;
}

JNIFN(jbyteArray, nativeInspectMeta)(JNIEnv *env, jclass cls, jbyteArray pathUtf8) {
    char *path = jpath(env, pathUtf8);
    book bk;
    size_t n = 0;
    char *data = load_book(path, &bk) ? read_all(path, &n) : NULL;
    if (!data) { free(path); return NULL; }
    uint64_t h = 1469598103934665603ULL;
    for (size_t i = 0; i < n; i++) h = (h ^ (unsigned char)data[i]) * 1099511628211ULL;
    free(data);
    size_t chars = 0;
    for (int i = 0; i < bk.nc; i++) for (int j = 0; j < bk.c[i].nb; j++) chars += strlen(bk.c[i].b[j].text);
    int f = format_of(path), pages = f == F_CBZ ? cbz_count(path) : (int)(chars / 1500) + 1;
    size_t clen;
    char *cover = cover_bytes(path, &clen);
    char ext[8] = {0}, tmp[160];
    for (int i = 0; i < 7 && ext_of(path)[i]; i++) ext[i] = toupper((unsigned char)ext_of(path)[i]);
    buf b = {0};
    bputs(&b, "{");
    const char *keys[] = { "title", "author", "series", "language" };
    char *vals[] = { bk.title, bk.author, bk.series, bk.lang };
    for (int i = 0; i < 4; i++) if (vals[i] && *vals[i]) { jstr(&b, keys[i]); bputc(&b, ':'); jstr(&b, vals[i]); bputc(&b, ','); }
    bputs(&b, "\"format\":"); jstr(&b, ext);
    snprintf(tmp, sizeof tmp, ",\"pageEst\":%d,\"chapterCount\":%d,\"hasCover\":%s,\"fingerprint\":\"%016llx\"}",
             pages, bk.nc, cover ? "true" : "false", (unsigned long long)h);
    bputs(&b, tmp);
    free(cover); free_book(&bk); free(path);
    return jbuf(env, &b);
}

JNIFN(jbyteArray, nativeLoadChapters)(JNIEnv *env, jclass cls, jbyteArray pathUtf8) {
    char *path = jpath(env, pathUtf8);
    book bk;
    int ok = load_book(path, &bk);
    free(path);
    if (!ok) return NULL;
    buf b = {0};
    bputs(&b, "{\"chapters\":[");
    for (int i = 0; i < bk.nc; i++) {
        if (i) bputc(&b, ',');
        bputc(&b, '{');
        if (*bk.c[i].title) { bputs(&b, "\"title\":"); jstr(&b, bk.c[i].title); bputc(&b, ','); }
        bputs(&b, "\"blocks\":[");
        for (int j = 0; j < bk.c[i].nb; j++) {
            if (j) bputc(&b, ',');
            bputs(&b, "{\"k\":"); jstr(&b, bk.c[i].b[j].kind);
            bputs(&b, ",\"t\":"); jstr(&b, bk.c[i].b[j].text); bputc(&b, '}');
        }
        bputs(&b, "]}");
    }
    bputs(&b, "]}");
    free_book(&bk);
    return jbuf(env, &b);
}

/* Lower-cases ASCII and the Latin-1 letters of UTF-8 (C3 80..9E), in place. */
static void fold(char *s) {
    for (unsigned char *p = (unsigned char *)s; *p; p++) {
        if (*p >= 'A' && *p <= 'Z') *p += 32;
        else if (*p == 0xC3 && p[1] >= 0x80 && p[1] <= 0x9E && p[1] != 0x97) { p[1] += 0x20; p++; }
    }
}

JNIFN(jbyteArray, nativeSearchText)(JNIEnv *env, jclass cls, jbyteArray pathUtf8, jbyteArray queryUtf8) {
    char *path = jpath(env, pathUtf8), *query = jpath(env, queryUtf8);
    book bk;
    int ok = load_book(path, &bk);
    free(path);
    if (!ok || !*query) { free(query); if (ok) free_book(&bk); return NULL; }
    fold(query);
    buf b = {0};
    bputs(&b, "{\"hits\":[");
    int hits = 0;
    for (int i = 0; i < bk.nc; i++) {
        for (int j = 0; j < bk.c[i].nb; j++) {
            const char *t = bk.c[i].b[j].text;
            char *low = strdup(t);
            fold(low);
            char *m = strstr(low, query);
            if (m) {
                size_t at = m - low, len = strlen(t), from = at > 40 ? at - 40 : 0, to = at + strlen(query) + 80;
                if (to > len) to = len;
                while (from > 0 && ((unsigned char)t[from] & 0xC0) == 0x80) from--;
                while (to < len && ((unsigned char)t[to] & 0xC0) == 0x80) to++;
                char *snip = strndup(t + from, to - from), tmp[48];
                snprintf(tmp, sizeof tmp, "%s{\"c\":%d,\"b\":%d,\"ch\":", hits++ ? "," : "", i, j);
                bputs(&b, tmp); jstr(&b, bk.c[i].title);
                bputs(&b, ",\"s\":"); jstr(&b, snip); bputc(&b, '}');
                free(snip);
            }
            free(low);
        }
    }
    bputs(&b, "]}");
    free(query);
    free_book(&bk);
    return jbuf(env, &b);
}

JNIFN(jbyteArray, nativeExtractCover)(JNIEnv *env, jclass cls, jbyteArray pathUtf8) {
    char *path = jpath(env, pathUtf8);
    size_t n;
    char *d = cover_bytes(path, &n);
    free(path);
    if (!d) return NULL;
    jbyteArray out = jbytes(env, d, n);
    free(d);
    return out;
}

JNIFN(jint, nativeCbzPageCount)(JNIEnv *env, jclass cls, jbyteArray pathUtf8) {
    char *path = jpath(env, pathUtf8);
    int count = format_of(path) == F_CBZ ? cbz_count(path) : 0;
    free(path);
    return count;
}

JNIFN(jbyteArray, nativeExtractCbzPage)(JNIEnv *env, jclass cls, jbyteArray pathUtf8, jint pageIdx) {
    char *path = jpath(env, pathUtf8);
    zipf z = {0};
    char *d = NULL;
    size_t n = 0;
    if (format_of(path) == F_CBZ && zip_open(&z, path)) {
        int count;
        zent **pages = cbz_pages(&z, &count);
        if (pageIdx >= 0 && pageIdx < count) d = zip_read(&z, pages[pageIdx], &n);
        free(pages);
    }
    zip_close(&z);
    free(path);
    if (!d) return NULL;
    jbyteArray out = jbytes(env, d, n);
    free(d);
    return out;
}
