/* The native methods of ATMI, TpType and Fml32, on the Tuxedo ATMI and FML32 C libraries. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <atmi.h>
#include <fml32.h>

#define J(t, c, m) JNIEXPORT t JNICALL Java_ralsazo_tuxedo_##c##_##m
#define ENV JNIEnv *e, jobject o
#define JN(f, ...) (*e)->f(e, __VA_ARGS__)
#define P "ralsazo/tuxedo/"
#define STR "Ljava/lang/String;"
#define FB ((FBFR32 *)B(e, o, NULL))
#define TE(fn) thr(e, 0, fn, NULL)
#define FE(fn) thr(e, 1, fn, NULL)
#define TC(r, fn) ck(e, 0, r, fn)
#define FC(r, fn) ck(e, 1, r, fn)
#define AT(f, ...) TC(f(__VA_ARGS__), #f)
#define FT(f, ...) FC(f(FB, __VA_ARGS__), #f)

/* Throws FmlError, TuxApplicationError with rep (TPESVCFAIL) or TuxError; returns 0. */
static int thr(JNIEnv *e, int fml, const char *fn, jobject rep) {
	int n = fml ? Ferror32 : tperrno, a = !fml && n == TPESVCFAIL;
	jclass c = JN(FindClass, fml ? P "FmlError" : a ? P "TuxApplicationError" : P "TuxError");
	jstring m = JN(NewStringUTF, fml ? Fstrerror32(n) : tpstrerror(n)), f = JN(NewStringUTF, fn);
	jmethodID k = JN(GetMethodID, c, "<init>", fml ? "(I" STR STR ")V" : "(II" STR STR ")V");
	jobject x = fml ? JN(NewObject, c, k, n, m, f) : JN(NewObject, c, k, n, (jint)tpurcode, m, f);
	if (a && rep) JN(CallVoidMethod, x, JN(GetMethodID, c, "setTpType", "(L" P "TpType;)V"), rep);
	JN(Throw, x);
	return 0;
}

static jint ck(JNIEnv *e, int fml, long r, const char *fn) { return r < 0 ? thr(e, fml, fn, NULL) : r; }

static jfieldID F(ENV, const char *n, const char *s) { return JN(GetFieldID, JN(GetObjectClass, o), n, s); }

/* The buffer of a TpType, after storing b as the new one. */
static char *B(ENV, char *b) {
	if (b) JN(SetLongField, o, F(e, o, "peer", "J"), (jlong)b);
	return (char *)JN(GetLongField, o, F(e, o, "peer", "J"));
}

static char *S(JNIEnv *e, jstring s) {
	if (!s) return NULL;
	const char *u = JN(GetStringUTFChars, s, NULL);
	char *r = strdup(u);
	JN(ReleaseStringUTFChars, s, u);
	return r;
}

static char *resize(ENV, long n) {
	char *b = tprealloc(B(e, o, NULL), n);
	return b ? B(e, o, b) : (TE("tprealloc"), NULL);
}

J(jlong, TpType, tpalloc)(ENV, jstring t, jstring s, jint n) {
	char *a = S(e, t), *b = S(e, s), *p = tpalloc(a, b, n);
	free(a), free(b);
	return p ? (jlong)p : TE("tpalloc");
}

J(void, TpType, tpfree)(ENV, jlong b) { tpfree((char *)b); }

J(void, TpType, setData___3B)(ENV, jbyteArray a) {
	jsize n = JN(GetArrayLength, a);
	char *b = resize(e, o, n);
	if (b) JN(GetByteArrayRegion, a, 0, n, (jbyte *)b);
}

J(void, TpType, setData__Ljava_lang_String_2)(ENV, jstring s) {
	char *v = S(e, s), *b = resize(e, o, strlen(v) + 1);
	if (b) strcpy(b, v);
	free(v);
}

J(jbyteArray, TpType, getData)(ENV) {
	char *b = B(e, o, NULL);
	long n = tptypes(b, NULL, NULL);
	jbyteArray a = JN(NewByteArray, n);
	JN(SetByteArrayRegion, a, 0, n, (jbyte *)b);
	return a;
}

J(jstring, TpType, getDataAsString)(ENV) { return JN(NewStringUTF, B(e, o, NULL)); }

J(jobjectArray, TpType, tptypes)(ENV) {
	char t[9] = "", s[17] = "";
	if (tptypes(B(e, o, NULL), t, s) < 0) return TE("tptypes"), NULL;
	jobjectArray a = JN(NewObjectArray, 2, JN(FindClass, "java/lang/String"), JN(NewStringUTF, t));
	JN(SetObjectArrayElement, a, 1, JN(NewStringUTF, s));
	return a;
}

J(void, ATMI, tuxputenv)(ENV, jstring s) { if (tuxputenv(S(e, s))) TE("tuxputenv"); }

J(jstring, ATMI, tuxgetenv)(ENV, jstring s) {
	char *n = S(e, s), *v = tuxgetenv(n);
	free(n);
	return v ? JN(NewStringUTF, v) : NULL;
}

J(jint, ATMI, tpinit)(ENV, jstring u, jstring c, jstring p, jstring g, jint fl, jbyteArray d) {
	jsize n = d ? JN(GetArrayLength, d) : 0;
	TPINIT *t = (TPINIT *)tpalloc("TPINIT", NULL, TPINITNEED(n));
	if (!t) return TE("tpalloc");
	jstring s[] = {u, c, p, g};
	char *f[] = {t->usrname, t->cltname, t->passwd, t->grpname};
	for (int i = 0; i < 4; i++) {
		char *v = S(e, s[i]);
		strncpy(f[i], v ? v : "", MAXTIDENT + 1);
		free(v);
	}
	t->flags = fl;
	t->datalen = n;
	if (d) JN(GetByteArrayRegion, d, 0, n, (jbyte *)&t->data);
	int r = tpinit(t);
	tpfree((char *)t);
	return TC(r, "tpinit");
}

J(void, ATMI, tpterm)(ENV) { AT(tpterm, ); }
J(void, ATMI, tpbegin)(ENV, jint t, jint f) { AT(tpbegin, t, f); }
J(void, ATMI, tpcommit)(ENV, jint f) { AT(tpcommit, f); }
J(void, ATMI, tpabort)(ENV, jint f) { AT(tpabort, f); }
J(jint, ATMI, tpurcode)(ENV) { return tpurcode; }
J(jboolean, ATMI, tpgetlev)(ENV) { return AT(tpgetlev, ); }
J(void, ATMI, tpsetctxt)(ENV, jlong x, jint f) { AT(tpsetctxt, x, f); }

J(jlong, ATMI, tpgetctxt)(ENV, jint f) {
	TPCONTEXT_T x;
	return tpgetctxt(&x, f) < 0 ? TE("tpgetctxt") : x;
}

/* A reply, into d or a new Fml32 or TpType; a failed call throws with it. */
static jobject reply(JNIEnv *e, jobject d, char *b, int r, const char *fn) {
	char t[9] = "";
	if (d) B(e, d, b);
	else {
		tptypes(b, t, NULL);
		jclass c = JN(FindClass, strcmp(t, "FML32") ? P "TpType" : P "Fml32");
		d = JN(NewObject, c, JN(GetMethodID, c, "<init>", "(J)V"), (jlong)b);
	}
	if (r < 0) thr(e, 0, fn, d);
	return d;
}

static jobject call(JNIEnv *e, jstring svc, jobject i, jobject d, jint f) {
	char t[9] = "", s[17] = "", *b = B(e, i, NULL), *ob;
	long n = tptypes(b, t, s);
	if (!(ob = d ? B(e, d, NULL) : tpalloc(t, s, n))) return TE("tpalloc"), NULL;
	char *v = S(e, svc);
	int r = tpcall(v, b, n, &ob, &n, f);
	free(v);
	return reply(e, d, ob, r, "tpcall");
}

J(jobject, ATMI, tpcall__Ljava_lang_String_2Lralsazo_tuxedo_TpType_2I)(ENV, jstring s, jobject i, jint f) { return call(e, s, i, NULL, f); }

J(void, ATMI, tpcall__Ljava_lang_String_2Lralsazo_tuxedo_TpType_2Lralsazo_tuxedo_TpType_2I)(ENV, jstring s, jobject i, jobject d, jint f) { call(e, s, i, d, f); }

J(jobject, ATMI, tpacall)(ENV, jstring s, jobject i, jint f) {
	char *b = B(e, i, NULL), *v = S(e, s);
	int cd = tpacall(v, b, tptypes(b, NULL, NULL), f);
	free(v);
	if (cd < 0) return TE("tpacall"), NULL;
	jclass h = JN(FindClass, P "TpCallHandle");
	return JN(NewObject, h, JN(GetMethodID, h, "<init>", "(I)V"), cd);
}

static jobject getreply(JNIEnv *e, jobject h, jobject d, jint f) {
	jclass c = JN(GetObjectClass, h);
	int cd = JN(CallIntMethod, h, JN(GetMethodID, c, "get", "()I"));
	char *ob = d ? B(e, d, NULL) : tpalloc("FML32", NULL, 1024);
	long n;
	int r = tpgetreply(&cd, &ob, &n, f);
	JN(CallVoidMethod, h, JN(GetMethodID, c, "set", "(I)V"), cd);
	return reply(e, d, ob, r, "tpgetreply");
}

J(jobject, ATMI, tpgetreply__Lralsazo_tuxedo_TpCallHandle_2I)(ENV, jobject h, jint f) { return getreply(e, h, NULL, f); }

J(void, ATMI, tpgetreply__Lralsazo_tuxedo_TpCallHandle_2Lralsazo_tuxedo_TpType_2I)(ENV, jobject h, jobject d, jint f) { getreply(e, h, d, f); }

typedef struct { char *p; FLDLEN32 n; jvalue u; } V;

static const char *cn[] = {"java/lang/Short", "java/lang/Long", "java/lang/Character", "java/lang/Float",
	"java/lang/Double", "java/lang/String", "[B", "java/lang/Integer"},
	*pn[] = {"shortValue", "longValue", "charValue", "floatValue", "doubleValue"};

static jobject box(JNIEnv *e, int t, char *p, FLDLEN32 n) {
	char sig[32];
	jvalue v;
	switch (t) {
	case FLD_SHORT: v.s = *(short *)p; break;
	case FLD_LONG: v.j = *(long *)p; break;
	case FLD_CHAR: v.c = (unsigned char)*p; break;
	case FLD_FLOAT: v.f = *(float *)p; break;
	case FLD_DOUBLE: v.d = *(double *)p; break;
	case FLD_STRING: return JN(NewStringUTF, p);
	default: {
		jbyteArray a = JN(NewByteArray, n);
		JN(SetByteArrayRegion, a, 0, n, (jbyte *)p);
		return a;
	}
	}
	jclass c = JN(FindClass, cn[t]);
	sprintf(sig, "(%c)L%s;", "SJCFD"[t], cn[t]);
	return JN(CallStaticObjectMethodA, c, JN(GetStaticMethodID, c, "valueOf", sig), &v);
}

/* v as field type t (its own when t < 0) into x; returns the type, or -1. */
static int unbox(JNIEnv *e, jobject v, int t, V *x) {
	char sig[4];
	int k = v ? 0 : 8;
	while (k < 8 && !JN(IsInstanceOf, v, JN(FindClass, cn[k]))) k++;
	if (k == 7) k = FLD_LONG;
	if (t < 0) t = k;
	x->p = (char *)&x->u, x->n = 0;
	if (t > 6 || (k != t && !(v && t < 5 && t != FLD_CHAR && JN(IsInstanceOf, v, JN(FindClass, "java/lang/Number")))))
		return Ferror32 = FTYPERR, -1;
	sprintf(sig, "()%c", "SJCFD"[t % 5]);
	jmethodID f = t < 5 ? JN(GetMethodID, JN(GetObjectClass, v), pn[t], sig) : NULL;
	switch (t) {
	case FLD_SHORT: x->u.s = JN(CallShortMethod, v, f); break;
	case FLD_LONG: x->u.j = JN(CallLongMethod, v, f); break;
	case FLD_CHAR: x->u.b = JN(CallCharMethod, v, f); break;
	case FLD_FLOAT: x->u.f = JN(CallFloatMethod, v, f); break;
	case FLD_DOUBLE: x->u.d = JN(CallDoubleMethod, v, f); break;
	case FLD_STRING: x->p = S(e, v); break;
	default:
		x->n = JN(GetArrayLength, v);
		JN(GetByteArrayRegion, v, 0, x->n, (jbyte *)(x->p = malloc(x->n + 1)));
	}
	return t;
}

static int grow(ENV) { return resize(e, o, Fsizeof32(FB) * 2) != NULL; }

static const char *fn[] = {"Fadd32", "Fappend32", "Fchg32", "CFadd32", "CFchg32", "Fadds32", "Fchgs32", "Fcpy32", "Fconcat32", "Findex32"};

/* Runs call k, growing a full buffer and retrying. */
static void run(ENV, int k, FLDID32 id, FLDOCC32 oc, char *p, FLDLEN32 n, int t, jobject s) {
	int r;
	do {
		FBFR32 *b = FB, *f = s ? (FBFR32 *)B(e, s, NULL) : NULL;
		switch (k) {
		case 0: r = Fadd32(b, id, p, n); break;
		case 1: r = Fappend32(b, id, p, n); break;
		case 2: r = Fchg32(b, id, oc, p, n); break;
		case 3: r = CFadd32(b, id, p, n, t); break;
		case 4: r = CFchg32(b, id, oc, p, n, t); break;
		case 5: r = Fadds32(b, id, p); break;
		case 6: r = Fchgs32(b, id, oc, p); break;
		case 7: r = Fcpy32(b, f); break;
		case 8: r = Fconcat32(b, f); break;
		default: r = Findex32(b, oc);
		}
	} while (r < 0 && Ferror32 == FNOSPACE && grow(e, o));
	if (!(*e)->ExceptionCheck(e)) FC(r, fn[k]);
}

static void put(ENV, int k, FLDID32 id, FLDOCC32 oc, jobject v) {
	V x;
	int t = unbox(e, v, k < 3 ? Fldtype32(id) : k > 4 ? FLD_STRING : -1, &x);
	if (t < 0) FE(fn[k]);
	else run(e, o, k, id, oc, x.p, x.n, t, NULL);
	if (x.p != (char *)&x.u) free(x.p);
}

J(void, Fml32, Fadd)(ENV, jint id, jobject v) { put(e, o, 0, id, 0, v); }
J(void, Fml32, Fappend)(ENV, jint id, jobject v) { put(e, o, 1, id, 0, v); }
J(void, Fml32, Fchg)(ENV, jint id, jint oc, jobject v) { put(e, o, 2, id, oc, v); }
J(void, Fml32, CFadd)(ENV, jint id, jobject v) { put(e, o, 3, id, 0, v); }
J(void, Fml32, CFchg)(ENV, jint id, jint oc, jobject v) { put(e, o, 4, id, oc, v); }
J(void, Fml32, Fadds)(ENV, jint id, jstring v) { put(e, o, 5, id, 0, v); }
J(void, Fml32, Fchgs)(ENV, jint id, jint oc, jstring v) { put(e, o, 6, id, oc, v); }
J(void, Fml32, Fcpy)(ENV, jobject s) { run(e, o, 7, 0, 0, NULL, 0, 0, s); }
J(void, Fml32, Fconcat)(ENV, jobject s) { run(e, o, 8, 0, 0, NULL, 0, 0, s); }
J(void, Fml32, Findex)(ENV, jint d) { run(e, o, 9, 0, d, NULL, 0, 0, NULL); }

static jobject get(ENV, FLDID32 id, FLDOCC32 oc, int t) {
	FLDLEN32 n;
	char *p = t < 0 ? Ffind32(FB, id, oc, &n) : CFfind32(FB, id, oc, &n, t);
	if (!p) return FE(t < 0 ? "Ffind32" : "CFfind32"), NULL;
	return box(e, t < 0 ? Fldtype32(id) : t, p, n);
}

J(jobject, Fml32, Ffind)(ENV, jint id, jint oc) { return get(e, o, id, oc, -1); }
J(jobject, Fml32, CFfind)(ENV, jint id, jint oc, jint t) { return get(e, o, id, oc, t); }

J(jint, Fml32, CFfindocc)(ENV, jint id, jobject v, jint oc) {
	V x;
	int t = unbox(e, v, -1, &x), r = t < 0 ? -1 : CFfindocc32(FB, id, x.p, x.n, t);
	if (x.p != (char *)&x.u) free(x.p);
	return FC(r, "CFfindocc32");
}

J(jobject, Fml32, Fnext)(ENV, jboolean first) {
	jfieldID fi = F(e, o, "currentFieldId", "I"), fo = F(e, o, "currentOccurrence", "I");
	FLDID32 id = first ? FIRSTFLDID : JN(GetIntField, o, fi);
	FLDOCC32 oc = first ? 0 : JN(GetIntField, o, fo);
	FLDLEN32 n = Fsizeof32(FB);
	char *v = malloc(n);
	int r = Fnext32(FB, &id, &oc, v, &n);
	jobject x = r > 0 ? box(e, Fldtype32(id), v, n) : NULL;
	free(v);
	if (r < 0) return FE("Fnext32"), NULL;
	if (!r) return JN(SetBooleanField, o, F(e, o, "iterationDone", "Z"), JNI_TRUE), NULL;
	JN(SetIntField, o, fi, id);
	JN(SetIntField, o, fo, oc);
	return x;
}

J(jboolean, Fml32, Fpres)(ENV, jint id, jint oc) { return Fpres32(FB, id, oc); }

J(jint, Fml32, Foccur)(ENV, jint id) { return FT(Foccur32, id); }
J(void, Fml32, Fdel)(ENV, jint id, jint oc) { FT(Fdel32, id, oc); }
J(void, Fml32, Fdelall)(ENV, jint id) { FT(Fdelall32, id); }

J(void, Fml32, Fdelete)(ENV, jintArray a) {
	jsize n = JN(GetArrayLength, a);
	FLDID32 *ids = calloc(n + 1, sizeof *ids);
	JN(GetIntArrayRegion, a, 0, n, (jint *)ids);
	FT(Fdelete32, ids);
	free(ids);
}

J(jint, Fml32, Fldid)(ENV, jstring s) {
	char *n = S(e, s);
	FLDID32 id = Fldid32(n);
	free(n);
	return id == BADFLDID ? FE("Fldid32") : id;
}

J(jint, Fml32, Fldtype)(ENV, jint id) { return Fldtype32(id); }
J(jint, Fml32, Fldno)(ENV, jint id) { return Fldno32(id); }

J(jstring, Fml32, Fname)(ENV, jint id) {
	char *n = Fname32(id);
	return n ? JN(NewStringUTF, n) : (FE("Fname32"), NULL);
}

J(jint, Fml32, Fchksum)(ENV) { return FC(Fchksum32(FB), "Fchksum32"); }
J(jint, Fml32, Funindex)(ENV) { return FC(Funindex32(FB), "Funindex32"); }

J(jint, Fml32, Fcmp)(ENV, jobject f) {
	int r = Fcmp32(FB, (FBFR32 *)B(e, f, NULL));
	return r == -2 ? FE("Fcmp32") : r;
}

J(void, Fml32, Ffprint)(ENV) {
	FT(Ffprint32, stdout);
	fflush(stdout);
}
