/* Stand-in for Tuxedo's atmi.h, not Tuxedo: what tti_tuxedo.c and the stand-in use, as Tuxedo names them. */
#define MAXTIDENT 30
#define TPNOREPLY 0x04
#define TPGETANY 0x80
#define TPMULTICONTEXTS 0x20
#define TPNULLCONTEXT -2
#define TPFAIL 0x01
#define TPSUCCESS 0x02
enum { TPEBADDESC = 2, TPEINVAL = 4, TPENOENT = 6, TPEPROTO = 9, TPESVCFAIL = 11 };

typedef long TPCONTEXT_T;
typedef struct {
	char usrname[MAXTIDENT + 2], cltname[MAXTIDENT + 2], passwd[MAXTIDENT + 2], grpname[MAXTIDENT + 2];
	long flags, datalen, data;
} TPINIT;
#define TPINITNEED(u) (sizeof(TPINIT) + (u))
typedef struct { char name[32]; long flags; char *data; long len; } TPSVCINFO;

extern int tperrno;
extern long tpurcode;
char *tpalloc(char *, char *, long);
char *tprealloc(char *, long);
void tpfree(char *);
long tptypes(char *, char *, char *);
char *tpstrerror(int);
int tpinit(TPINIT *);
int tpterm(void);
int tpbegin(unsigned long, long);
int tpcommit(long);
int tpabort(long);
int tpgetlev(void);
int tpcall(char *, char *, long, char **, long *, long);
int tpacall(char *, char *, long, long);
int tpgetreply(int *, char **, long *, long);
void tpreturn(int, long, char *, long, long);
int tpgetctxt(TPCONTEXT_T *, long);
int tpsetctxt(TPCONTEXT_T, long);
int tuxputenv(char *);
char *tuxgetenv(char *);
