/*
 * Stand-in for the native programmer library: the tool windows' jobs, Sigfox
 * credentials, serial wire viewer (SWV), OTP of MPU targets and external loaders. See sim.h.
 *
 * Text files below hold one "key=value" per line; '#' starts a comment line.
 *
 * Sigfox credentials file: ID=<8 hex digits>, PAC=<16 hex digits>, KEY=<32 hex digits>. Written
 * into the last flash sector of the target as the bytes of ID (4), PAC (8) and KEY (16) in the
 * order of their digits, and read back from there (an erased ID means no credentials).
 *
 * SWV: the ITM stimulus port registers (0xE0000000 + 4 * port) hold the bytes written there
 * (writeMemory); a read of a port returns the register's nonzero bytes and clears it.
 *
 * OTP: 96 words of 32 bits per target, 0 until programmed. Programming only sets bits, a locked
 * word is not programmed any more. OTP file: binary, 32-bit little-endian words, programmed from
 * the given start word on.
 *
 * External loader file: name=<loader name>, device=<memory>, address=<start>, size=<bytes>,
 * sector=<sector bytes> (numbers in C notation, e.g. 0x90000000). The memory of a registered
 * loader lies in the target's address space; its mass erase sets it to 0xFF.
 */
#include "sim.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

int swvIsSupported(void);

typedef struct {
    char key[32], value[256];
} pair;

static char *trim(char *s)
{
    while (isspace((unsigned char) *s))
        s++;
    char *end = s + strlen(s);
    while (end > s && isspace((unsigned char) end[-1]))
        *--end = 0;
    return s;
}

/* the key=value pairs of a text file, their number or -1 when it cannot be opened */
static int readPairs(const char *path, pair *p, int max)
{
    FILE *f = path ? fopen(path, "r") : NULL;
    char line[512];
    int n = 0;
    if (!f)
        return -1;
    while (n < max && fgets(line, sizeof line, f)) {
        char *eq = strchr(line, '=');
        if (line[0] == '#' || !eq)
            continue;
        *eq = 0;
        snprintf(p[n].key, sizeof p[n].key, "%s", trim(line));
        snprintf(p[n].value, sizeof p[n].value, "%s", trim(eq + 1));
        n++;
    }
    fclose(f);
    return n;
}

static const char *valueOf(const pair *p, int n, const char *key)
{
    for (int i = 0; i < n; i++)
        if (strcasecmp(p[i].key, key) == 0)
            return p[i].value;
    return NULL;
}

/* exactly 2 * n hex digits into n bytes; 0 on success */
static int hexBytes(const char *s, uint8_t *out, int n)
{
    if (!s || strlen(s) != (size_t) (2 * n))
        return -1;
    for (int i = 0; i < n; i++) {
        unsigned v;
        if (!isxdigit((unsigned char) s[2 * i]) || !isxdigit((unsigned char) s[2 * i + 1])
                || sscanf(s + 2 * i, "%2x", &v) != 1)
            return -1;
        out[i] = (uint8_t) v;
    }
    return 0;
}

/* ---------------------------------------------------------------- Sigfox credentials */

static uint32_t sigfoxAddress(const target *t) { return t->flashStart + t->flashBytes - t->sectorSize; }

int readSigfoxCredentials(const char **id, const char **pac)
{
    static char idText[9], pacText[17];
    uint8_t b[12];
    target *t = sim_target();
    sim_begin();
    if (!t) {
        sim_log(MSG_ERROR, "Error: Sigfox credentials read failed, no target connected");
        return -1;
    }
    sim_read(sigfoxAddress(t), b, sizeof b);
    if ((b[0] & b[1] & b[2] & b[3]) == 0xFF) {
        sim_log(MSG_ERROR, "Error: No Sigfox credentials on the device");
        return -1;
    }
    for (int i = 0; i < 4; i++)
        sprintf(idText + 2 * i, "%02X", b[i]);
    for (int i = 0; i < 8; i++)
        sprintf(pacText + 2 * i, "%02X", b[4 + i]);
    *id = idText;
    *pac = pacText;
    sim_log(MSG_INFO, "Sigfox ID  : %s", idText);
    sim_log(MSG_INFO, "Sigfox PAC : %s", pacText);
    return 0;
}

int writeSigfoxCredentials(const wchar_t *file)
{
    const char *path = sim_path(file);
    pair p[8];
    uint8_t b[28];
    target *t = sim_target();
    sim_begin();
    if (!t) {
        sim_log(MSG_ERROR, "Error: Sigfox credentials write failed, no target connected");
        return -1;
    }
    int n = readPairs(path, p, 8);
    if (n < 0) {
        sim_log(MSG_ERROR, "Error: Cannot open file %s", path);
        return -1;
    }
    if (hexBytes(valueOf(p, n, "ID"), b, 4) || hexBytes(valueOf(p, n, "PAC"), b + 4, 8)
            || hexBytes(valueOf(p, n, "KEY"), b + 12, 16)) {
        sim_log(MSG_ERROR, "Error: %s is not a Sigfox credentials file (ID, PAC and KEY in hex digits)", path);
        return -1;
    }
    sim_erase(sigfoxAddress(t), t->sectorSize);
    sim_write(sigfoxAddress(t), b, sizeof b);
    sim_log(MSG_GREEN_INFO, "Sigfox credentials written at address 0x%08X", sigfoxAddress(t));
    return 0;
}

/* ---------------------------------------------------------------- serial wire viewer */

static int swvOn;

int startSwv(double systemClock)
{
    sim_begin();
    if (swvIsSupported() != 1) {
        sim_log(MSG_ERROR, "Error: The serial wire viewer needs a Cortex-M target connected through the debug probe");
        return -1;
    }
    if (!(systemClock > 0)) {
        sim_log(MSG_ERROR, "Error: Wrong system clock: %g MHz", systemClock);
        return -1;
    }
    swvOn = 1;
    sim_log(MSG_INFO, "SWV reception started, system clock %g MHz", systemClock);
    return 0;
}

/* the bytes received on a stimulus port, their number; -1 once the reception stopped */
int readSwv(int port, uint8_t **data)
{
    static uint8_t out[4];
    uint8_t reg[4], zero[4] = { 0 };
    uint32_t address = 0xE0000000u + 4u * (uint32_t) port;
    int n = 0;
    if (!swvOn || swvIsSupported() != 1 || port < 0 || port > 31)
        return -1;
    sim_read(address, reg, 4);
    for (int i = 0; i < 4; i++)
        if (reg[i])
            out[n++] = reg[i];
    if (n)
        sim_write(address, zero, 4);
    *data = out;
    return n;
}

void stopSwv(void)
{
    if (swvOn)
        sim_log(MSG_INFO, "SWV reception stopped");
    swvOn = 0;
}

/* ---------------------------------------------------------------- OTP */

#define OTP_WORDS 96
#define MAX_TARGETS 8

static uint32_t otp[MAX_TARGETS][OTP_WORDS];
static uint8_t otpLocked[MAX_TARGETS][OTP_WORDS];

/* the words as pairs of value and lock state (1 locked), their number; -1 with no target */
int readOtp(uint32_t **words)
{
    static uint32_t out[2 * OTP_WORDS];
    int t = sim_target_index();
    sim_begin();
    if (t < 0) {
        sim_log(MSG_ERROR, "Error: OTP read failed, no target connected");
        return -1;
    }
    for (int i = 0; i < OTP_WORDS; i++) {
        out[2 * i] = otp[t][i];
        out[2 * i + 1] = otpLocked[t][i];
    }
    *words = out;
    sim_log(MSG_INFO, "OTP: %d words read", OTP_WORDS);
    return OTP_WORDS;
}

/* the connected target's index when OTP word id can be programmed, else -1 (logged) */
static int unlockedWord(int id)
{
    int t = sim_target_index();
    if (t < 0) {
        sim_log(MSG_ERROR, "Error: OTP programming failed, no target connected");
        return -1;
    }
    if (id < 0 || id >= OTP_WORDS) {
        sim_log(MSG_ERROR, "Error: OTP word %d does not exist (words 0 to %d)", id, OTP_WORDS - 1);
        return -1;
    }
    if (otpLocked[t][id]) {
        sim_log(MSG_ERROR, "Error: OTP word %d is locked", id);
        return -1;
    }
    return t;
}

static int program(int id, uint32_t value, int lock)
{
    int t = unlockedWord(id);
    if (t < 0)
        return -1;
    if (otp[t][id] & ~value) {
        sim_log(MSG_ERROR, "Error: OTP word %d holds 0x%08X: programmed bits cannot be cleared", id, otp[t][id]);
        return -1;
    }
    otp[t][id] = value;
    otpLocked[t][id] = (uint8_t) (lock != 0);
    sim_log(MSG_VERBOSITY_1, "OTP word %d programmed with 0x%08X%s", id, value, lock ? " and locked" : "");
    return 0;
}

int writeOtpWord(int id, uint32_t value)
{
    sim_begin();
    if (program(id, value, 0))
        return -1;
    sim_log(MSG_GREEN_INFO, "OTP word %d programmed", id);
    return 0;
}

int lockOtpWord(int id)
{
    sim_begin();
    int t = unlockedWord(id);
    if (t < 0)
        return -1;
    otpLocked[t][id] = 1;
    sim_log(MSG_GREEN_INFO, "OTP word %d locked", id);
    return 0;
}

int downloadOtpFile(const wchar_t *file, int startId, int lock)
{
    const char *path = sim_path(file);
    FILE *f = path ? fopen(path, "rb") : NULL;
    uint8_t b[4];
    int n = 0, total;
    sim_begin();
    if (!f) {
        sim_log(MSG_ERROR, "Error: Cannot open file %s", path ? path : "");
        return -1;
    }
    fseek(f, 0, SEEK_END);
    total = (int) (ftell(f) / 4);
    rewind(f);
    sim_progress_init();
    while (fread(b, 1, 4, f) == 4) {
        if (program(startId + n, (uint32_t) b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24, lock)) {
            fclose(f);
            return -1;
        }
        sim_progress(++n, total);
    }
    fclose(f);
    if (!n) {
        sim_log(MSG_ERROR, "Error: %s holds no OTP word", path);
        return -1;
    }
    sim_log(MSG_GREEN_INFO, "OTP: %d word(s) programmed from word %d", n, startId);
    return 0;
}

/* ---------------------------------------------------------------- external loaders */

/* IProgrammer.externalLoader */
typedef struct {
    char name[100];
    char device[100];
    uint32_t address, size, sectorSize;
} externalLoader;

#define MAX_LOADERS 8

static struct {
    char path[4096];
    externalLoader info;
} loaders[MAX_LOADERS];

static int findLoader(const char *path)
{
    for (int i = 0; path && i < MAX_LOADERS; i++)
        if (loaders[i].path[0] && strcmp(loaders[i].path, path) == 0)
            return i;
    return -1;
}

/* registers the loader file, *loader receives its description; 0 on success */
int setExternalLoaderPath(const char *path, externalLoader **loader)
{
    int i = findLoader(path);
    if (i < 0) {
        pair p[8];
        externalLoader info = { "", "", 0, 0, 0 };
        int n = readPairs(path, p, 8);
        if (n < 0) {
            sim_log(MSG_ERROR, "Error: Cannot open file %s", path ? path : "");
            return -1;
        }
        const char *name = valueOf(p, n, "name"), *device = valueOf(p, n, "device");
        const char *address = valueOf(p, n, "address"), *size = valueOf(p, n, "size");
        const char *sector = valueOf(p, n, "sector");
        if (name && address && size && sector) {
            snprintf(info.name, sizeof info.name, "%s", name);
            snprintf(info.device, sizeof info.device, "%s", device ? device : "");
            info.address = (uint32_t) strtoul(address, NULL, 0);
            info.size = (uint32_t) strtoul(size, NULL, 0);
            info.sectorSize = (uint32_t) strtoul(sector, NULL, 0);
        }
        if (!info.size || !info.sectorSize || info.size % info.sectorSize) {
            sim_log(MSG_ERROR, "Error: %s is not an external loader file (name, address, size, sector)", path);
            return -1;
        }
        for (i = 0; i < MAX_LOADERS && loaders[i].path[0]; i++)
            ;
        if (i == MAX_LOADERS) {
            sim_log(MSG_ERROR, "Error: No more than %d external loaders at a time", MAX_LOADERS);
            return -1;
        }
        snprintf(loaders[i].path, sizeof loaders[i].path, "%s", path);
        loaders[i].info = info;
    }
    externalLoader *l = &loaders[i].info;
    sim_log(MSG_VERBOSITY_1, "External loader %s: %s, 0x%08X, %u KBytes", l->name, l->device, l->address,
            l->size / 1024);
    *loader = l;
    return 0;
}

void removeExternalLoader(const char *path)
{
    int i = findLoader(path);
    if (i >= 0) {
        sim_log(MSG_VERBOSITY_1, "External loader %s removed", loaders[i].info.name);
        loaders[i].path[0] = 0;
    }
}

int sim_external_mass_erase(const char *loaderPath)
{
    int i = findLoader(loaderPath);
    if (i < 0)
        return -2;
    externalLoader *l = &loaders[i].info;
    uint8_t *erased = malloc(l->sectorSize);
    uint32_t sectors = l->size / l->sectorSize;
    memset(erased, 0xFF, l->sectorSize);
    sim_log(MSG_INFO, "Mass erase of the external memory %s ...", l->name);
    sim_progress_init();
    for (uint32_t s = 0; s < sectors; s++) {
        if (sim_canceled()) {
            sim_log(MSG_ERROR, "Error: Operation canceled, external memory erased up to sector %u", s);
            free(erased);
            return -1;
        }
        sim_write(l->address + s * l->sectorSize, erased, l->sectorSize);
        sim_progress((int) s + 1, (int) sectors);
    }
    free(erased);
    sim_log(MSG_GREEN_INFO, "External memory mass erase successfully achieved");
    return 0;
}
