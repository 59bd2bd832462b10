/*
 * Stand-in for the native programmer library: the security functions of the
 * secure programming window - RDP regression with password (OEM1/OEM2 keys), SFI and the HSM
 * card, SSP on the MPU, OBK provisioning and debug authentication (DA). See sim.h for the targets.
 *
 * State: per target (index of sim_targets) the OEM1/OEM2 keys, the SSP phase and whether DA has
 * regressed the life cycle to open; the RDP level is target->rdp (0xAA level 0, 0xCC level 2,
 * other level 1), shared with the option bytes. The HSM card is on the host: slot 1 holds an SFI
 * HSM for firmware id "SIM-SFI-FW-0001", slot 2 an SSP HSM for "SIM-SSP-FW-0002", each with a
 * counter of 10 licenses that every license taken from it decrements; slots 3..9 are empty.
 *
 * RDP regression: a lock stores the 64-bit key (first << 32 | second; all-F removes it), refused in
 * level 2; unlock RDP1 needs the OEM1 key in level 1 and regresses to level 0, erasing the flash;
 * unlock RDP2 needs the OEM2 key in level 2 and regresses to level 1; disable clears the key. The
 * auth ID is 255 with no key set, else 1 + (XOR of the set keys) % 254.
 * SSP phase: 0, 1 once a TF-A SSP file is loaded (any MPU call given one), 2 after the chip
 * certificate, 3 once the secrets are provisioned (then SSP is refused).
 * Values derived from a target: product id = its series' first 4 characters packed little-endian
 * ("U5xx" gives 0x78783555, which the GUI shows as "U5xx"); unique id word k (0..3) = FNV-1a of the
 * probe name seeded with k (the certificate's and DA discovery's SoC id words).
 * Which target offers what: RDP regression every MCU target; SFI, its certificate and product id
 * SIM-M33SFI-02 (0x482); OBK SIM-OBK-03 (0x484); SSP SIM-MPU-05. DA: SIM-M33SFI-02 password scheme
 * ("ST Password", provisioned password = its probe name "SIM-M33SFI-02"; the right password
 * makes a full regression), SIM-OBK-03 certificate
 * scheme ("Ecdsa-P256 SHA256"), both closed; SIM-WL-04 password scheme but open; the others do not
 * answer. DA discovery runs disconnected, so it works on the target last connected while a
 * security function was called (opening the secure programming window reads the OEM status).
 *
 * File layouts (integers are 32-bit little-endian; ids are 16 characters, NUL-padded):
 *   SFI/SFIx  "SFI1", firmware id, segment count, then per segment: type letter (1 byte), address,
 *             size, size bytes. F firmware (its flash sectors erased, then written), C option bytes
 *             (first byte becomes the RDP option byte), P pause, R resume (no data), K/E/O/M
 *             written as they are.
 *   RSSe      "RSE1", device id it is made for.
 *   license   "LIC1", product id, firmware id (SFI and SSP).
 *   chip cert "CRT1", device id, product id, unique id words 0..3 (written by the library).
 *   TF-A SSP  "TFA1", device id.     SSP file  "SSP1", firmware id, address, size, size bytes.
 *   OBK       destination, size, encrypt flag, size bytes; the encrypt flag the library uses is
 *             the one the GUI writes to the discovery pointer; encrypted bytes are XORed with the
 *             target's unique id word 0.
 *   DA        password file: the password bytes (a final newline is ignored). Key file (.pem):
 *             text with a line "key <token>". Certificate (.b64/.cert): text with the lines
 *             "device 0x<id>", "key <token>" (the same token as its key file: this stands in for
 *             the signature check) and "permissions <8 digits 0/1>", the permissions it grants in
 *             the GUI's order (debug non-secure L1..L3, secure L1..L3, partial, full regression).
 *             A regression opens the life cycle (full regression also erases the flash); a debug
 *             permission opens the debug at that level.
 */
#include "sim.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TARGETS 8
#define MAX_SEGMENTS 64
#define ID_LEN 16

static struct {
    uint64_t oem[2];
    int oemSet[2], sspPhase, daOpen;
} st[MAX_TARGETS];

static struct {
    const char *fwid, *type;
    int counter;
} hsm[10] = { [1] = { "SIM-SFI-FW-0001", "SFI", 10 }, [2] = { "SIM-SSP-FW-0002", "SSP", 10 } };

static const struct {
    const char *crypto, *cycle;
} daConfig[] = {
    { NULL, NULL }, { "ST Password", "ST_LIFECYCLE_CLOSED" }, { "Ecdsa-P256 SHA256", "ST_LIFECYCLE_CLOSED" },
    { "ST Password", "ST_LIFECYCLE_OPEN" }, { NULL, NULL },
};

static const char *permissionNames[] = {
    "non-secure intrusive debug level 1", "non-secure intrusive debug level 2", "non-secure intrusive debug level 3",
    "secure intrusive debug level 1", "secure intrusive debug level 2", "secure intrusive debug level 3",
    "partial regression", "full regression",
};

/* buffers the GUI reads and writes through the get*Pointer functions */
static char pwdBuf[4096], keyBuf[4096], certBuf[4096], perBuf[64], cycleBuf[64], cryptoBuf[64], mpuPid[16];
static int countBuf, discoveryBuf, deviceBuf, soc[4];
static int last = -1, daTarget = -1;

/* the connected target, recording it as the one DA discovery works on */
static target *note(void)
{
    if (sim_target_index() >= 0)
        last = sim_target_index();
    return sim_target();
}

static uint32_t le32(const uint8_t *p) { return (uint32_t) p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

static void put32(uint8_t *p, uint32_t v)
{
    for (int i = 0; i < 4; i++)
        p[i] = (uint8_t) (v >> 8 * i);
}

static uint32_t uid(int index, int k)
{
    uint32_t h = 2166136261u + (uint32_t) k;
    for (const char *s = sim_targets[index].probe; *s; s++)
        h = (h ^ (uint8_t) *s) * 16777619u;
    return h;
}

static uint32_t productId(const target *t) { return le32((const uint8_t *) t->info.series); }

static int rdpLevel(const target *t) { return t->rdp == 0xAA ? 0 : t->rdp == 0xCC ? 2 : 1; }

static int isMpu(const target *t) { return t && strcmp(t->info.type, "MPU") == 0; }

/* the whole file (NUL-terminated) or NULL after an error line of type errType (-1: none) */
static uint8_t *load(const wchar_t *w, const char *what, long *n, int errType)
{
    const char *path = sim_path(w);
    FILE *f = path && *path ? fopen(path, "rb") : NULL;
    uint8_t *bytes = NULL;
    if (f && fseek(f, 0, SEEK_END) == 0 && (*n = ftell(f)) >= 0) {
        rewind(f);
        bytes = malloc((size_t) *n + 1);
        if (fread(bytes, 1, (size_t) *n, f) != (size_t) *n) {
            free(bytes);
            bytes = NULL;
        } else {
            bytes[*n] = 0;
        }
    }
    if (f)
        fclose(f);
    if (!bytes && errType >= 0)
        sim_log(errType, "Error: Cannot open the %s file %s", what, path ? path : "");
    return bytes;
}

/* logs an error (with its pop-up), gives -1 */
__attribute__((format(printf, 1, 2))) static int fail(const char *fmt, ...)
{
    char text[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    sim_log(MSG_ERROR, "%s", text);
    return -1;
}

/* ---------------------------------------------------------------- RDP regression with password */

static target *rdpTarget(void)
{
    target *t = note();
    if (!t || isMpu(t)) {
        fail("Error: RDP regression with password is not available %s", t ? "on this device" : "(no target)");
        return NULL;
    }
    return t;
}

static int lockRdp(int oem, int64_t first, int64_t second)
{
    target *t = rdpTarget();
    if (!t)
        return 0;
    if (rdpLevel(t) == 2) {
        fail("Error: The device is in RDP level 2, its %s key cannot be changed", oem ? "OEM2" : "OEM1");
        return 0;
    }
    uint64_t key = (uint64_t) (uint32_t) first << 32 | (uint32_t) second;
    int i = sim_target_index();
    st[i].oemSet[oem] = key != UINT64_MAX;
    st[i].oem[oem] = key;
    sim_log(MSG_GREEN_INFO, key == UINT64_MAX ? "OEM%d key removed: no RDP regression with password from level %d"
            : "OEM%d key set: RDP regression from level %d needs this password", oem + 1, oem + 1);
    return 1;
}

static int unlockRdp(int oem, int64_t first, int64_t second)
{
    target *t = rdpTarget();
    if (!t)
        return 0;
    int i = sim_target_index();
    uint64_t key = (uint64_t) (uint32_t) first << 32 | (uint32_t) second;
    if (!st[i].oemSet[oem]) {
        fail("Error: No OEM%s key is set on this device", oem ? "2" : "1");
        return 0;
    }
    if (rdpLevel(t) != oem + 1) {
        sim_log(MSG_ERROR, "Error: The device is in RDP level %d, not %d: nothing to regress", rdpLevel(t), oem + 1);
        return 0;
    }
    if (key != st[i].oem[oem]) {
        fail("Error: Wrong OEM%s key, RDP regression refused", oem ? "2" : "1");
        return 0;
    }
    if (oem == 0) {
        sim_erase(t->flashStart, t->flashBytes);
        t->rdp = 0xAA;
    } else {
        t->rdp = 0xBB;
    }
    sim_log(MSG_GREEN_INFO, "RDP regression with password done: the device is in RDP level %d%s", rdpLevel(t),
            oem ? "" : ", flash erased");
    return 1;
}

static int disablePswd(int oem)
{
    target *t = rdpTarget();
    if (!t)
        return 0;
    int i = sim_target_index();
    if (!st[i].oemSet[oem]) {
        fail("Error: No OEM%s key is set on this device", oem ? "2" : "1");
        return 0;
    }
    if (rdpLevel(t) == 2) {
        fail("Error: The device is in RDP level 2, its %s key cannot be changed", oem ? "OEM2" : "OEM1");
        return 0;
    }
    st[i].oemSet[oem] = 0;
    sim_log(MSG_GREEN_INFO, "RDP regression with password from level %d disabled", oem + 1);
    return 1;
}

int LockRDP1(int64_t first, int64_t second) { return lockRdp(0, first, second); }
int LockRDP2(int64_t first, int64_t second) { return lockRdp(1, first, second); }
int UnLockRDP1(int64_t first, int64_t second) { return unlockRdp(0, first, second); }
int UnLockRDP2(int64_t first, int64_t second) { return unlockRdp(1, first, second); }
int DisablePswdRDP1(void) { return disablePswd(0); }
int DisablePswdRDP2(void) { return disablePswd(1); }

int getOEMLockstatus(void)
{
    target *t = note();
    if (!t || isMpu(t))
        return -1;
    int i = sim_target_index();
    return st[i].oemSet[0] | st[i].oemSet[1] << 1;
}

/* 255 with no OEM key set, else 1..254 from the set keys */
int getAuthID(void)
{
    target *t = rdpTarget();
    if (!t)
        return 0;
    int i = sim_target_index();
    uint64_t fold = 0;
    for (int k = 0; k < 2; k++)
        fold ^= st[i].oemSet[k] ? st[i].oem[k] : 0;
    if (!st[i].oemSet[0] && !st[i].oemSet[1])
        return 255;
    return 1 + (int) (fold % 254);
}

/* ---------------------------------------------------------------- SFI, licenses and the HSM card */

typedef struct {
    char type;
    uint32_t address, size;
    const uint8_t *data;
} segment;

typedef struct {
    uint8_t *file;
    char fwid[ID_LEN + 1];
    uint32_t count;
    segment seg[MAX_SEGMENTS];
} sfiImage;

/* 0, or -1 after an error line of type errType (-1: none) */
static int parseSfi(const wchar_t *w, sfiImage *s, int errType)
{
    long n = 0;
    memset(s, 0, sizeof *s);
    s->file = load(w, "SFI", &n, errType);
    if (!s->file)
        return -1;
    const uint8_t *p = s->file + 24, *end = s->file + n;
    int ok = n >= 24 && memcmp(s->file, "SFI1", 4) == 0 && (s->count = le32(s->file + 20)) <= MAX_SEGMENTS;
    for (uint32_t i = 0; ok && i < s->count; i++) {
        segment *g = &s->seg[i];
        ok = end - p >= 9;
        if (ok) {
            g->type = (char) p[0];
            g->address = le32(p + 1);
            g->size = le32(p + 5);
            g->data = p += 9;
            ok = (uint32_t) (end - p) >= g->size;
            p += ok ? g->size : 0;
        }
    }
    if (!ok) {
        if (errType >= 0)
            sim_log(errType, "Error: %s is not an SFI file", sim_path(w));
        free(s->file);
        s->file = NULL;
        return -1;
    }
    memcpy(s->fwid, s->file + 4, ID_LEN);
    return 0;
}

int SFIParsedInfo(const wchar_t *path)
{
    sfiImage s;
    note();
    if (parseSfi(path, &s, MSG_ERROR_NO_POPUP) != 0)
        return 0;
    sim_log(MSG_INFO, "SFI file %s: firmware id %s, %u segment(s)", sim_path(path), s.fwid, s.count);
    free(s.file);
    return 1;
}

int SegmentsNbr(const wchar_t *path)
{
    sfiImage s;
    if (parseSfi(path, &s, -1) != 0)
        return 0;
    free(s.file);
    return (int) s.count;
}

/* field 0 type, 1 size, 2 address of segment index */
static int segmentField(const wchar_t *path, int index, int field)
{
    sfiImage s;
    int v = 0;
    if (parseSfi(path, &s, -1) != 0)
        return 0;
    if (index >= 0 && (uint32_t) index < s.count)
        v = field == 0 ? s.seg[index].type : field == 1 ? (int) s.seg[index].size : (int) s.seg[index].address;
    free(s.file);
    return v;
}

int8_t SFISegmentsType(const wchar_t *path, int index) { return (int8_t) segmentField(path, index, 0); }
int SFISegmentsSize(const wchar_t *path, int index) { return segmentField(path, index, 1); }
int SFISegmentsAddress(const wchar_t *path, int index) { return segmentField(path, index, 2); }

static int checkLicense(const wchar_t *w, const target *t, const char *fwid)
{
    long n = 0;
    uint8_t *b = load(w, "license", &n, MSG_ERROR);
    int status = -1;
    if (!b)
        return -1;
    if (n < 8 + ID_LEN || memcmp(b, "LIC1", 4) != 0)
        fail("Error: %s is not a license file", sim_path(w));
    else if (le32(b + 4) != productId(t))
        fail("Error: The license is bound to another product (0x%08X)", le32(b + 4));
    else if (strncmp((const char *) b + 8, fwid, ID_LEN) != 0)
        fail("Error: The license is for another firmware than %s", fwid);
    else
        status = 0;
    free(b);
    return status;
}

static int hsmSlot(int slot, const char *type)
{
    if (slot < 1 || slot > 9 || !hsm[slot].fwid)
        return fail("Error: No HSM in slot %d", slot);
    if (strcmp(hsm[slot].type, type) != 0)
        return fail("Error: The HSM of this slot is not an %s HSM", type);
    if (hsm[slot].counter <= 0)
        return fail("Error: The HSM counter is exhausted, no license left (%s)", hsm[slot].fwid);
    return 0;
}

/* takes a license from the HSM in slot for firmware fwid */
static int useHsm(int slot, const char *type, const char *fwid)
{
    if (hsmSlot(slot, type) != 0)
        return -1;
    if (strncmp(hsm[slot].fwid, fwid, ID_LEN) != 0)
        return fail("Error: The HSM holds no license for firmware %s", fwid);
    hsm[slot].counter--;
    sim_log(MSG_INFO, "HSM slot %d: license generated, counter %d", slot, hsm[slot].counter);
    return 0;
}

static int writeFile(const wchar_t *w, const uint8_t *bytes, size_t n, const char *what)
{
    const char *path = sim_path(w);
    FILE *f = path && *path ? fopen(path, "wb") : NULL;
    if (!f || fwrite(bytes, 1, n, f) != n) {
        if (f)
            fclose(f);
        return fail("Error: Cannot write %s", path ? path : "");
    }
    fclose(f);
    sim_log(MSG_GREEN_INFO_NO_POPUP, "%s written to %s", what, path);
    return 0;
}

static int writeCertificate(const wchar_t *out, const target *t)
{
    uint8_t c[28];
    memcpy(c, "CRT1", 4);
    put32(c + 4, (uint16_t) t->info.deviceId);
    put32(c + 8, productId(t));
    for (int k = 0; k < 4; k++)
        put32(c + 12 + 4 * k, uid(sim_target_index(), k));
    return writeFile(out, c, sizeof c, "Chip certificate");
}

static int writeLicense(const wchar_t *out, const target *t, int slot, const char *type)
{
    uint8_t l[8 + ID_LEN] = "LIC1";
    if (hsmSlot(slot, type) != 0)
        return -1;
    put32(l + 4, productId(t));
    strncpy((char *) l + 8, hsm[slot].fwid, ID_LEN);
    if (writeFile(out, l, sizeof l, "License") != 0)
        return -1;
    hsm[slot].counter--;
    return 0;
}

static target *sfiTarget(void)
{
    target *t = note();
    if (!t || (uint16_t) t->info.deviceId != 0x482) {
        fail("Error: SFI is not supported %s", t ? "by this device" : "(no target)");
        return NULL;
    }
    return t;
}

static int checkRsse(const wchar_t *w, const target *t)
{
    long n = 0;
    uint8_t *b = load(w, "RSSe", &n, MSG_ERROR);
    int ok = b && n >= 8 && memcmp(b, "RSE1", 4) == 0 && le32(b + 4) == (uint16_t) t->info.deviceId;
    if (b && !ok)
        fail("Error: %s is not an RSSe file for this device", sim_path(w));
    free(b);
    return ok ? 0 : -1;
}

int programSfi(const wchar_t *sfi, const wchar_t *license, const wchar_t *rsse, int slot, int protocol)
{
    sfiImage s;
    (void) protocol;
    sim_begin();
    target *t = sfiTarget();
    if (!t || parseSfi(sfi, &s, MSG_ERROR) != 0)
        return -1;
    if ((rsse && checkRsse(rsse, t) != 0)
        || (license ? checkLicense(license, t, s.fwid) : useHsm(slot, "SFI", s.fwid)) != 0) {
        free(s.file);
        return -1;
    }
    uint32_t total = 0, done = 0;
    for (uint32_t i = 0; i < s.count; i++)
        total += s.seg[i].size;
    sim_log(MSG_INFO, "SFI programming: firmware id %s, %u segment(s)", s.fwid, s.count);
    sim_progress_init();
    for (uint32_t i = 0; i < s.count; i++) {
        segment *g = &s.seg[i];
        if (sim_canceled()) {
            free(s.file);
            return fail("Error: SFI programming canceled");
        }
        if (g->type == 'C' && g->size) {
            t->rdp = g->data[0];
            sim_log(MSG_INFO, "Option bytes: RDP 0x%02X (level %d)", t->rdp, rdpLevel(t));
        } else if (g->type == 'F' && g->address >= t->flashStart && g->address - t->flashStart < t->flashBytes) {
            uint32_t from = g->address - (g->address - t->flashStart) % t->sectorSize;
            uint32_t to = g->address + g->size + t->sectorSize - 1;
            sim_erase(from, to - (to - t->flashStart) % t->sectorSize - from);
        }
        if (g->type != 'C')
            sim_write(g->address, g->data, g->size);
        sim_log(MSG_VERBOSITY_1, "Segment %u: type %c, %u bytes at 0x%08X", i + 1, g->type, g->size, g->address);
        done += g->size;
        sim_progress((int) done, total ? (int) total : 1);
    }
    free(s.file);
    sim_log(MSG_GREEN_INFO, "SFI programming successfully completed (%u segments)", s.count);
    return 0;
}

int getChipCertificate(const wchar_t *out)
{
    target *t = sfiTarget();
    return t ? writeCertificate(out, t) : -1;
}

int getHSMLicense(int slot, const wchar_t *out)
{
    target *t = sfiTarget();
    return t ? writeLicense(out, t, slot, "SFI") : -1;
}

int64_t getProductID(void)
{
    target *t = sfiTarget();
    return t ? (int64_t) productId(t) : -1;
}

static int hsmPresent(int slot)
{
    if (slot >= 1 && slot <= 9 && hsm[slot].fwid)
        return 1;
    sim_log(MSG_ERROR_NO_POPUP, "Error: No HSM in slot %d", slot);
    return 0;
}

const char *getFWID(int slot) { return hsmPresent(slot) ? hsm[slot].fwid : NULL; }
int getCounterAPI(int slot) { return hsmPresent(slot) ? hsm[slot].counter : 0; }
const char *getHsmStatus(int slot) { return hsmPresent(slot) ? (hsm[slot].counter ? "OPERATIONAL" : "LOCKED") : NULL; }
const char *getHsmVersion(int slot) { return hsmPresent(slot) ? "1.0" : NULL; }
const char *getHsmType(int slot) { return hsmPresent(slot) ? hsm[slot].type : NULL; }

/* ---------------------------------------------------------------- SSP (MPU) */

static target *mpuTarget(const wchar_t *tfa)
{
    target *t = note();
    if (!isMpu(t)) {
        fail("Error: SSP needs an MPU target");
        return NULL;
    }
    int i = sim_target_index();
    const char *path = sim_path(tfa);
    if (!path || !*path) {
        if (st[i].sspPhase >= 1)
            return t;
        fail("Error: The TF-A SSP file must be loaded first");
        return NULL;
    }
    long n = 0;
    uint8_t *b = load(tfa, "TF-A SSP", &n, MSG_ERROR);
    int ok = b && n >= 8 && memcmp(b, "TFA1", 4) == 0 && le32(b + 4) == (uint16_t) t->info.deviceId;
    if (b && !ok)
        fail("Error: %s is not a TF-A SSP file for this device", path);
    free(b);
    if (!ok)
        return NULL;
    if (st[i].sspPhase < 1)
        st[i].sspPhase = 1;
    return t;
}

int getSspActualPhaseID(void)
{
    target *t = note();
    return isMpu(t) ? st[sim_target_index()].sspPhase : -1;
}

int getMpuChipCertificate(const wchar_t *out, const wchar_t *tfa)
{
    target *t = mpuTarget(tfa);
    if (!t || writeCertificate(out, t) != 0)
        return -1;
    if (st[sim_target_index()].sspPhase < 2)
        st[sim_target_index()].sspPhase = 2;
    return 0;
}

int getHsmMpuLicense(int slot, const wchar_t *out, const wchar_t *tfa)
{
    target *t = mpuTarget(tfa);
    return t ? writeLicense(out, t, slot, "SSP") : -1;
}

int getMpuProductID(char **out, const wchar_t *tfa)
{
    target *t = mpuTarget(tfa);
    if (!t)
        return -1;
    snprintf(mpuPid, sizeof mpuPid, "%08X", productId(t));
    *out = mpuPid;
    return 0;
}

int programSsp(const wchar_t *ssp, const wchar_t *license, const wchar_t *tfa, int slot, int protocol)
{
    (void) protocol;
    sim_begin();
    target *t = mpuTarget(tfa);
    if (!t)
        return -1;
    int i = sim_target_index();
    if (st[i].sspPhase == 3)
        return fail("Error: The secrets of this device are already provisioned");
    long n = 0;
    uint8_t *b = load(ssp, "SSP", &n, MSG_ERROR);
    if (!b)
        return -1;
    char fwid[ID_LEN + 1] = "";
    int status = -1;
    if (n < 28 || memcmp(b, "SSP1", 4) != 0 || (uint32_t) (n - 28) < le32(b + 24)) {
        fail("Error: %s is not an SSP file", sim_path(ssp));
    } else {
        memcpy(fwid, b + 4, ID_LEN);
        status = license ? checkLicense(license, t, fwid) : useHsm(slot, "SSP", fwid);
    }
    if (status == 0) {
        sim_progress_init();
        sim_write(le32(b + 20), b + 28, le32(b + 24));
        sim_progress(1, 1);
        st[i].sspPhase = 3;
        sim_log(MSG_GREEN_INFO, "SSP successfully completed: %u secret bytes provisioned at 0x%08X", le32(b + 24),
                le32(b + 20));
    }
    free(b);
    return status;
}

/* ---------------------------------------------------------------- OBK provisioning */

int OBkeyProv(const wchar_t *path)
{
    sim_begin();
    target *t = note();
    if (!t || (uint16_t) t->info.deviceId != 0x484)
        return fail("Error: OBKey provisioning is not supported %s", t ? "by this device" : "(no target)");
    long n = 0;
    uint8_t *b = load(path, "OBK", &n, MSG_ERROR);
    if (!b)
        return -1;
    uint32_t size = n >= 12 ? le32(b + 4) : 0;
    if (n < 12 || !size || (uint32_t) (n - 12) < size) {
        free(b);
        return fail("Error: %s is not an OBK file", sim_path(path));
    }
    uint32_t key = uid(sim_target_index(), 0);
    for (uint32_t k = 0; discoveryBuf && k < size; k++)
        b[12 + k] ^= (uint8_t) (key >> 8 * (k % 4));
    sim_write(le32(b), b + 12, size);
    sim_log(MSG_GREEN_INFO, "OBKey provisioning done: %u bytes%s at 0x%08X", size, discoveryBuf ? " encrypted" : "",
            le32(b));
    free(b);
    return 0;
}

/* ---------------------------------------------------------------- debug authentication */

char *getPwdPointer(void) { return pwdBuf; }
char *getKeyPointer(void) { return keyBuf; }
char *getCertPointer(void) { return certBuf; }
char *getPerPointer(void) { return perBuf; }
int *getCountPointer(void) { return &countBuf; }
int *getDiscoveryPointer(void) { return &discoveryBuf; }
int *getDevicePointer(void) { return &deviceBuf; }
char *getcyclePointer(void) { return cycleBuf; }
char *getCryptoPointer(void) { return cryptoBuf; }
int *getSoc1(void) { return &soc[0]; }
int *getSoc2(void) { return &soc[1]; }
int *getSoc3(void) { return &soc[2]; }
int *getSoc4(void) { return &soc[3]; }

static int discover(void)
{
    note();
    daTarget = last >= 0 && last < (int) (sizeof daConfig / sizeof daConfig[0]) && daConfig[last].crypto ? last : -1;
    deviceBuf = 0;
    if (daTarget < 0) {
        sim_log(MSG_ERROR_NO_POPUP, "Error: Debug authentication discovery: no answer from the target");
        return -1;
    }
    deviceBuf = (uint16_t) sim_targets[daTarget].info.deviceId;
    snprintf(cycleBuf, sizeof cycleBuf, "%s", st[daTarget].daOpen ? "ST_LIFECYCLE_OPEN" : daConfig[daTarget].cycle);
    snprintf(cryptoBuf, sizeof cryptoBuf, "%s", daConfig[daTarget].crypto);
    for (int k = 0; k < 4; k++)
        soc[k] = (int) uid(daTarget, k);
    discoveryBuf = daConfig[daTarget].crypto[0] == 'S' ? 1 : 2;
    sim_log(MSG_INFO, "Discovery: %s, device id 0x%03X, %s, %s", sim_targets[daTarget].probe, deviceBuf, cycleBuf,
            cryptoBuf);
    return 0;
}

/* the text after "name " in a DA text file, up to the end of its line, in out */
static int field(const char *text, const char *name, char *out, size_t n)
{
    const char *p = strstr(text, name);
    if (!p)
        return -1;
    p += strlen(name);
    while (*p == ' ')
        p++;
    size_t len = strcspn(p, "\r\n");
    snprintf(out, n, "%.*s", (int) (len < n ? len : n - 1), p);
    return 0;
}

static int checkCertificate(const wchar_t *keyPath, const wchar_t *certPath, int permission)
{
    long n = 0;
    char keyToken[256], certToken[256], device[32], granted[32];
    uint8_t *key = load(keyPath, "key", &n, MSG_ERROR), *cert = key ? load(certPath, "certificate", &n, MSG_ERROR) : NULL;
    int status = -1;
    if (cert) {
        if (field((char *) key, "key", keyToken, sizeof keyToken) || field((char *) cert, "key", certToken, sizeof certToken)
            || field((char *) cert, "device", device, sizeof device)
            || field((char *) cert, "permissions", granted, sizeof granted) || strlen(granted) != 8)
            fail("Error: Wrong key or certificate file layout (%s)", sim_path(certPath));
        else if (strtoul(device, NULL, 0) != (uint16_t) sim_targets[daTarget].info.deviceId)
            fail("Error: The certificate is for device %s, not this one", device);
        else if (strcmp(keyToken, certToken) != 0)
            fail("Error: The key does not match the certificate");
        else if (granted[permission] != '1')
            fail("Error: The certificate does not grant %s", permissionNames[permission]);
        else
            status = 0;
    }
    free(key);
    free(cert);
    return status;
}

static int authenticate(const wchar_t *pwd, const wchar_t *key, const wchar_t *cert, const wchar_t *per)
{
    if (daTarget < 0)
        return fail("Error: Debug authentication needs a discovery first");
    if (st[daTarget].daOpen || strcmp(daConfig[daTarget].cycle, "ST_LIFECYCLE_OPEN") == 0)
        return fail("Error: The target is open, there is nothing to authenticate");
    target *t = &sim_targets[daTarget];
    int permission = 7;
    if (daConfig[daTarget].crypto[0] == 'S') {
        long n = 0;
        uint8_t *b = load(pwd, "password", &n, MSG_ERROR);
        if (!b)
            return -1;
        while (n > 0 && (b[n - 1] == '\n' || b[n - 1] == '\r'))
            b[--n] = 0;
        int ok = strcmp((char *) b, t->probe) == 0;
        free(b);
        if (!ok)
            return fail("Error: Wrong password, debug authentication refused");
    } else {
        const char *chosen = sim_path(per), *p = chosen ? strchr(chosen, '1') : NULL;
        permission = p ? (int) (p - chosen) : -1;
        if (permission < 0 || permission > 7)
            return fail("Error: No permission chosen");
        if (checkCertificate(key, cert, permission) != 0)
            return -1;
    }
    if (permission >= 6) {
        st[daTarget].daOpen = 1;
        if (permission == 7 && t->flash)
            memset(t->flash, 0xFF, t->flashBytes);
    }
    sim_log(MSG_GREEN_INFO, "Debug authentication successful on %s: %s%s", t->probe, permissionNames[permission],
            permission == 7 ? " (flash erased), life cycle open" : permission == 6 ? ", life cycle open" : " opened");
    return 0;
}

/* mode 2 discovers the target, mode 1 authenticates with the files and permission given */
int DebugAuth(const wchar_t *pwd, const wchar_t *key, const wchar_t *cert, const wchar_t *per, int mode)
{
    sim_begin();
    return mode == 2 ? discover() : authenticate(pwd, key, cert, per);
}
