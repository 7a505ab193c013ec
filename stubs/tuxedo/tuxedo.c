/* Stand-in for the Tuxedo ATMI and FML32 C libraries, not Tuxedo: typed buffers, FML32 in a flat
 * layout of its own, field tables, and an in-process domain with the services ECHO and FAIL. */
#include <stdlib.h>
#include <string.h>
#include "atmi.h"
#include "fml32.h"

int tperrno, Ferror32;
long tpurcode;
static int te(int e) { tperrno = e; return -1; }
static int fe(int e) { Ferror32 = e; return -1; }

/* Typed buffers: a header before the data, with the FML32 index interval. */
typedef struct { char t[16], s[16]; long n, x; } H;
#define HD(p) ((H *)(p) - 1)
static char *types[] = {"FML32", "FML", "STRING", "CARRAY", "X_OCTET", "TPINIT"};

char *tpalloc(char *t, char *s, long n) {
	int i = 0;
	while (i < 6 && strcmp(t, types[i])) i++;
	if (i == 6) return te(TPENOENT), NULL;
	if (i < 2 && n < 8) n = 8;
	H *h = calloc(1, sizeof(H) + n);
	strncpy(h->t, t, 8);
	strncpy(h->s, s ? s : "", 16);
	h->n = n;
	return (char *)(h + 1);
}

char *tprealloc(char *p, long n) {
	H *h = realloc(HD(p), sizeof(H) + n);
	h->n = n;
	return (char *)(h + 1);
}

void tpfree(char *p) { if (p) free(HD(p)); }

long tptypes(char *p, char *t, char *s) {
	if (t) memcpy(t, HD(p)->t, 8);
	if (s) memcpy(s, HD(p)->s, 16);
	return HD(p)->n;
}

char *tpstrerror(int e) {
	static char *m[] = {[TPEBADDESC] = "bad call descriptor", [TPEINVAL] = "invalid argument",
		[TPENOENT] = "no such entry", [TPEPROTO] = "protocol error", [TPESVCFAIL] = "service failed"};
	return e > 0 && e <= TPESVCFAIL && m[e] ? m[e] : "unknown error";
}

int tuxputenv(char *s) { return putenv(s); }
char *tuxgetenv(char *n) { return getenv(n); }

/* The domain. */
static long ctx = TPNULLCONTEXT, nctx;
static int single, tran, np, ncd;

int tpinit(TPINIT *i) {
	if (i && i->flags & TPMULTICONTEXTS) ctx = ++nctx;
	else ctx = 0, single = 1;
	return 0;
}
int tpterm(void) { ctx = TPNULLCONTEXT; return 0; }
int tpgetctxt(TPCONTEXT_T *c, long f) { *c = ctx; return 0; }
int tpsetctxt(TPCONTEXT_T c, long f) {
	if (c != TPNULLCONTEXT && (c < !single || c > nctx)) return te(TPEINVAL);
	ctx = c;
	return 0;
}
int tpbegin(unsigned long t, long f) { return tran ? te(TPEPROTO) : (tran = 1, 0); }
int tpcommit(long f) { return tran ? (tran = 0) : te(TPEPROTO); }
int tpabort(long f) { return tpcommit(f); }
int tpgetlev(void) { return tran; }

typedef struct { int cd, rv; long rc; char *d; } Rep;
static Rep R, *P;

void tpreturn(int rv, long rc, char *d, long n, long f) { R.rv = rv; R.rc = rc; R.d = d; }
static void ECHO(TPSVCINFO *r) { tpreturn(TPSUCCESS, 0, r->data, r->len, 0); }
static void FAIL(TPSVCINFO *r) { tpreturn(TPFAIL, 1, r->data, r->len, 0); }

/* Runs svc on a copy of the request, leaving the reply in R. */
static int run(char *svc, char *d, long n, long f) {
	void (*s)(TPSVCINFO *) = !strcmp(svc, "ECHO") ? ECHO : !strcmp(svc, "FAIL") ? FAIL : NULL;
	TPSVCINFO i = {"", f, NULL, n};
	if (!s) return te(TPENOENT);
	strncpy(i.name, svc, 31);
	i.data = memcpy(tpalloc(HD(d)->t, HD(d)->s, HD(d)->n), d, HD(d)->n);
	s(&i);
	return 0;
}

static int give(Rep *r, char **od, long *ol) {
	long n = HD(r->d)->n;
	tpurcode = r->rc;
	if (*od && !strcmp(HD(*od)->t, HD(r->d)->t) && HD(*od)->n >= n) memcpy(*od, r->d, n), tpfree(r->d);
	else tpfree(*od), *od = r->d;
	*ol = n;
	return r->rv == TPSUCCESS ? 0 : te(TPESVCFAIL);
}

int tpcall(char *svc, char *i, long n, char **od, long *ol, long f) {
	return run(svc, i, n, f) ? -1 : give(&R, od, ol);
}

int tpacall(char *svc, char *i, long n, long f) {
	if (run(svc, i, n, f)) return -1;
	if (f & TPNOREPLY) return tpfree(R.d), 0;
	R.cd = ++ncd;
	P = realloc(P, (np + 1) * sizeof *P);
	P[np++] = R;
	return ncd;
}

int tpgetreply(int *cd, char **od, long *ol, long f) {
	int k = 0;
	while (k < np && !(f & TPGETANY) && P[k].cd != *cd) k++;
	if (k == np) return te(TPEBADDESC);
	Rep r = P[k];
	P[k] = P[--np];
	*cd = r.cd;
	return give(&r, od, ol);
}

/* Field tables. */
static struct T { char nm[32]; FLDID32 id; } *tab;
static int nt;

static void load(void) {
	static char *ty[] = {"short", "long", "char", "float", "double", "string", "carray"};
	char *d = getenv("FLDTBLDIR32"), *f = getenv("FIELDTBLS32"), *fs = strdup(f ? f : "fld.tbl"), *fp, *dp;
	char p[1024], l[256], nm[32], t[16];
	for (char *fn = strtok_r(fs, ",", &fp); fn; fn = strtok_r(NULL, ",", &fp)) {
		char *ds = strdup(d ? d : ".");
		FILE *in = NULL;
		for (char *dn = strtok_r(ds, ":", &dp); dn && !in; dn = strtok_r(NULL, ":", &dp))
			snprintf(p, sizeof p, "%s/%s", dn, fn), in = fopen(p, "r");
		free(ds);
		long base = 0, no;
		int k;
		while (in && fgets(l, sizeof l, in))
			if (sscanf(l, "*base %ld", &base) != 1 && sscanf(l, "%31s %ld %15s", nm, &no, t) == 3 && *nm != '#' && *nm != '$') {
				for (k = 0; k < 7 && strcmp(t, ty[k]); k++);
				if (k == 7) continue;
				tab = realloc(tab, ++nt * sizeof *tab);
				strcpy(tab[nt - 1].nm, nm);
				tab[nt - 1].id = (FLDID32)k << 25 | (base + no);
			}
		if (in) fclose(in);
	}
	free(fs);
}

static struct T *look(char *n, FLDID32 id) {
	if (!nt) load();
	for (int i = 0; i < nt; i++) if (n ? !strcmp(tab[i].nm, n) : tab[i].id == id) return tab + i;
	fe(n ? FBADNAME : FBADFLD);
	return NULL;
}
FLDID32 Fldid32(char *n) { struct T *t = look(n, 0); return t ? t->id : BADFLDID; }
char *Fname32(FLDID32 id) { struct T *t = look(NULL, id); return t ? t->nm : NULL; }
int Fldtype32(FLDID32 id) { return id >> 25; }
long Fldno32(FLDID32 id) { return id & 0x1ffffff; }

char *Fstrerror32(int e) {
	static char *m[] = {[FNOSPACE] = "no space in buffer", [FNOTPRES] = "field not present",
		[FBADFLD] = "bad field id", [FTYPERR] = "bad field type", [FBADNAME] = "unknown field name"};
	return e > 0 && e <= FBADNAME && m[e] ? m[e] : "unknown error";
}

/* FML32: a long of bytes used, then entries {id, len, value padded to 8} in field id order. */
typedef struct { FLDID32 id; FLDLEN32 n; } E;
#define U(b) (*(long *)(b))
#define BEG(b) ((E *)((char *)(b) + 8))
#define END(b) ((E *)((char *)(b) + 8 + U(b)))
#define SZ(x) (sizeof(E) + (((x)->n + 7) & ~7u))
#define NX(x) ((E *)((char *)(x) + SZ(x)))
#define VAL(x) ((char *)((x) + 1))
#define EACH(b, x) for (E *x = BEG(b); x < END(b); x = NX(x))

long Fsizeof32(FBFR32 *b) { return HD(b)->n; }

static FLDLEN32 vlen(int t, char *v, FLDLEN32 n) {
	static const FLDLEN32 z[] = {sizeof(short), sizeof(long), 1, sizeof(float), sizeof(double)};
	return t < 5 ? z[t] : t == FLD_STRING ? strlen(v) + 1 : n;
}

/* Replaces old bytes at x with an entry for v, or none. */
static int put(FBFR32 *b, E *x, long old, FLDID32 id, char *v, FLDLEN32 n) {
	long k = v ? sizeof(E) + ((n + 7) & ~7u) : 0;
	if (8 + U(b) - old + k > Fsizeof32(b)) return fe(FNOSPACE);
	memmove((char *)x + k, (char *)x + old, (char *)END(b) - (char *)x - old);
	if (v) x->id = id, x->n = n, memcpy(x + 1, v, n);
	U(b) += k - old;
	return 0;
}

static E *fnd(FBFR32 *b, FLDID32 id, FLDOCC32 oc) {
	EACH(b, x) if (x->id == id && !oc--) return x;
	fe(FNOTPRES);
	return NULL;
}

int Fadd32(FBFR32 *b, FLDID32 id, char *v, FLDLEN32 n) {
	E *x = BEG(b);
	if (id == BADFLDID) return fe(FBADFLD);
	while (x < END(b) && x->id <= id) x = NX(x);
	return put(b, x, 0, id, v, vlen(Fldtype32(id), v, n));
}
int Fappend32(FBFR32 *b, FLDID32 id, char *v, FLDLEN32 n) { return Fadd32(b, id, v, n); }

int Fchg32(FBFR32 *b, FLDID32 id, FLDOCC32 oc, char *v, FLDLEN32 n) {
	static char nul[8];
	E *x;
	while (Foccur32(b, id) < oc) if (Fadd32(b, id, nul, 0)) return -1;
	if (oc < 0 || !(x = fnd(b, id, oc))) return Fadd32(b, id, v, n);
	return put(b, x, SZ(x), id, v, vlen(Fldtype32(id), v, n));
}

char *Ffind32(FBFR32 *b, FLDID32 id, FLDOCC32 oc, FLDLEN32 *n) {
	E *x = fnd(b, id, oc);
	if (x && n) *n = x->n;
	return x ? VAL(x) : NULL;
}
int Fpres32(FBFR32 *b, FLDID32 id, FLDOCC32 oc) { return fnd(b, id, oc) != NULL; }
FLDOCC32 Foccur32(FBFR32 *b, FLDID32 id) { int k = 0; EACH(b, x) k += x->id == id; return k; }

int Fdel32(FBFR32 *b, FLDID32 id, FLDOCC32 oc) { E *x = fnd(b, id, oc); return x ? put(b, x, SZ(x), 0, NULL, 0) : -1; }
int Fdelall32(FBFR32 *b, FLDID32 id) {
	if (Fdel32(b, id, 0)) return -1;
	while (!Fdel32(b, id, 0));
	return 0;
}
int Fdelete32(FBFR32 *b, FLDID32 *ids) {
	for (; *ids != BADFLDID; ids++) while (!Fdel32(b, *ids, 0));
	return 0;
}

int Fnext32(FBFR32 *b, FLDID32 *id, FLDOCC32 *oc, char *v, FLDLEN32 *n) {
	FLDID32 p = BADFLDID;
	FLDOCC32 k = 0;
	int go = *id == FIRSTFLDID;
	EACH(b, x) {
		k = x->id == p ? k + 1 : 0;
		p = x->id;
		if (go) {
			*id = p, *oc = k;
			if (v) memcpy(v, x + 1, x->n);
			if (n) *n = x->n;
			return 1;
		}
		go = p == *id && k == *oc;
	}
	return 0;
}

/* Conversions, through a number and a string. */
static long double num(int t, char *p) {
	return t == FLD_SHORT ? *(short *)p : t == FLD_LONG ? *(long *)p : t == FLD_CHAR ? (unsigned char)*p
		: t == FLD_FLOAT ? *(float *)p : *(double *)p;
}

static char *conv(int f, char *v, FLDLEN32 n, int t, FLDLEN32 *on) {
	static char *cb;
	FLDLEN32 m;
	long double d;
	if ((unsigned)f > 6 || (unsigned)t > 6) return fe(FTYPERR), NULL;
	m = vlen(f, v, n);
	char *s = (cb = realloc(cb, m + 72)) + 8;
	if (f == t) return *on = m, memcpy(cb, v, m);
	if (f > 4) memcpy(s, v, m), s[m] = 0, d = strtold(s, NULL);
	else if (f == FLD_CHAR) s[0] = *v, s[1] = 0, d = num(f, v);
	else sprintf(s, "%.*Lg", f < 2 ? 20 : f == FLD_FLOAT ? 7 : 15, d = num(f, v));
	switch (t) {
	case FLD_SHORT: *(short *)cb = d; break;
	case FLD_LONG: *(long *)cb = d; break;
	case FLD_CHAR: *cb = f > 4 ? *s : d; break;
	case FLD_FLOAT: *(float *)cb = d; break;
	case FLD_DOUBLE: *(double *)cb = d; break;
	default: return *on = strlen(s) + (t == FLD_STRING), s;
	}
	return *on = vlen(t, cb, 0), cb;
}

static int vcmp(int t, char *p, FLDLEN32 n, char *q, FLDLEN32 m) {
	long double d = t < 5 ? num(t, p) - num(t, q) : memcmp(p, q, n < m ? n : m);
	if (t > 4 && !d) d = (long double)n - m;
	return (d > 0) - (d < 0);
}

int CFadd32(FBFR32 *b, FLDID32 id, char *v, FLDLEN32 n, int t) {
	char *p = conv(t, v, n, Fldtype32(id), &n);
	return p ? Fadd32(b, id, p, n) : -1;
}
int CFchg32(FBFR32 *b, FLDID32 id, FLDOCC32 oc, char *v, FLDLEN32 n, int t) {
	char *p = conv(t, v, n, Fldtype32(id), &n);
	return p ? Fchg32(b, id, oc, p, n) : -1;
}
int Fadds32(FBFR32 *b, FLDID32 id, char *v) { return CFadd32(b, id, v, 0, FLD_STRING); }
int Fchgs32(FBFR32 *b, FLDID32 id, int oc, char *v) { return CFchg32(b, id, oc, v, 0, FLD_STRING); }

char *CFfind32(FBFR32 *b, FLDID32 id, FLDOCC32 oc, FLDLEN32 *n, int t) {
	FLDLEN32 m;
	char *p = Ffind32(b, id, oc, &m);
	return p ? conv(Fldtype32(id), p, m, t, n) : NULL;
}

int CFfindocc32(FBFR32 *b, FLDID32 id, char *v, FLDLEN32 n, int t) {
	int k = 0, ft = Fldtype32(id);
	char *p = conv(t, v, n, ft, &n);
	if (!p) return -1;
	EACH(b, x) if (x->id == id && !vcmp(ft, p, n, VAL(x), x->n)) return k; else k += x->id == id;
	return fe(FNOTPRES);
}

int Fcpy32(FBFR32 *d, FBFR32 *s) {
	if (8 + U(s) > Fsizeof32(d)) return fe(FNOSPACE);
	memmove(d, s, 8 + U(s));
	return 0;
}

int Fconcat32(FBFR32 *d, FBFR32 *s) {
	if (8 + U(d) + U(s) > Fsizeof32(d)) return fe(FNOSPACE);
	EACH(s, x) Fadd32(d, x->id, VAL(x), x->n);
	return 0;
}

int Fcmp32(FBFR32 *a, FBFR32 *b) {
	E *x = BEG(a), *y = BEG(b);
	int c = 0;
	for (; !c && x < END(a) && y < END(b); x = NX(x), y = NX(y))
		c = x->id != y->id ? (x->id > y->id) - (x->id < y->id)
			: vcmp(Fldtype32(x->id), VAL(x), x->n, VAL(y), y->n);
	return c ? c : (x < END(a)) - (y < END(b));
}

long Fchksum32(FBFR32 *b) {
	unsigned long s = 0;
	EACH(b, x) for (FLDLEN32 i = 0; i < sizeof(E) + x->n; i++) s = s * 31 + ((unsigned char *)x)[i];
	return s & 0x7fffffff;
}

int Findex32(FBFR32 *b, FLDOCC32 k) { HD(b)->x = k ? k : FSTDXINT; return 0; }

long Funindex32(FBFR32 *b) {
	long k = HD(b)->x, n = 0;
	EACH(b, x) n++;
	HD(b)->x = 0;
	return k ? (n + k - 1) / k : 0;
}

int Ffprint32(FBFR32 *b, FILE *f) {
	FLDLEN32 n;
	EACH(b, x) {
		char *nm = Fname32(x->id), *s = conv(Fldtype32(x->id), VAL(x), x->n, FLD_STRING, &n);
		fprintf(f, "%s\t%s\n", nm ? nm : "?", s);
	}
	return fputc('\n', f) == EOF ? -1 : 0;
}
