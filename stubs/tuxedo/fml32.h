/* Stand-in for Tuxedo's fml32.h, not Tuxedo: what tti_tuxedo.c uses, as Tuxedo names it. */
#include <stdio.h>
typedef unsigned int FLDID32, FLDLEN32;
typedef int FLDOCC32;
typedef struct Fbfr32 FBFR32;
#define BADFLDID 0
#define FIRSTFLDID 0
enum { FLD_SHORT, FLD_LONG, FLD_CHAR, FLD_FLOAT, FLD_DOUBLE, FLD_STRING, FLD_CARRAY };
enum { FNOSPACE = 3, FNOTPRES, FBADFLD, FTYPERR, FBADNAME = 8 };
#define FSTDXINT 16

extern int Ferror32;
char *Fstrerror32(int);
FLDID32 Fldid32(char *);
char *Fname32(FLDID32);
int Fldtype32(FLDID32);
long Fldno32(FLDID32);
long Fsizeof32(FBFR32 *);
int Fadd32(FBFR32 *, FLDID32, char *, FLDLEN32);
int Fappend32(FBFR32 *, FLDID32, char *, FLDLEN32);
int Fchg32(FBFR32 *, FLDID32, FLDOCC32, char *, FLDLEN32);
int Fadds32(FBFR32 *, FLDID32, char *);
int Fchgs32(FBFR32 *, FLDID32, int, char *);
int CFadd32(FBFR32 *, FLDID32, char *, FLDLEN32, int);
int CFchg32(FBFR32 *, FLDID32, FLDOCC32, char *, FLDLEN32, int);
char *CFfind32(FBFR32 *, FLDID32, FLDOCC32, FLDLEN32 *, int);
int CFfindocc32(FBFR32 *, FLDID32, char *, FLDLEN32, int);
char *Ffind32(FBFR32 *, FLDID32, FLDOCC32, FLDLEN32 *);
int Fpres32(FBFR32 *, FLDID32, FLDOCC32);
FLDOCC32 Foccur32(FBFR32 *, FLDID32);
int Fdel32(FBFR32 *, FLDID32, FLDOCC32);
int Fdelall32(FBFR32 *, FLDID32);
int Fdelete32(FBFR32 *, FLDID32 *);
int Fnext32(FBFR32 *, FLDID32 *, FLDOCC32 *, char *, FLDLEN32 *);
int Fcpy32(FBFR32 *, FBFR32 *);
int Fconcat32(FBFR32 *, FBFR32 *);
int Fcmp32(FBFR32 *, FBFR32 *);
long Fchksum32(FBFR32 *);
int Findex32(FBFR32 *, FLDOCC32);
long Funindex32(FBFR32 *);
int Ffprint32(FBFR32 *, FILE *);
