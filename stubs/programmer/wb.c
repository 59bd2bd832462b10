/*
 * Stand-in for the native programmer library: the wireless stack services of
 * the WB target (its firmware upgrade service, FUS), reached through the probe or the UART/USB
 * bootloader. Per target it keeps the installed FUS and stack versions, where the stack lies in
 * flash, which of the FUS and the stack runs, anti-rollback, the authentication key and the user
 * keys. Every state change is written into target memory, where the GUI reads it:
 *   0x20010010 / 0x20030030  FUS version (probe / bootloader), 4 bytes: build, sub, minor, major
 *   0x20010014 / 0x20030038  stack version, same layout (all 0 when no stack is installed)
 *   0x08001FFC               FUS operator version, 2 bytes: minor << 4 | sub, major
 *
 * Firmware image layout (as the GUI decodes it): the last 8 bytes that match end the image's
 * footer: 4 version bytes (build or type, sub, minor, major) then the magic bytes
 *   21 92 27 32  for a FUS image,   91 29 37 23  for a wireless stack image.
 * A file with neither footer is refused. Key files (.bin): the raw key, 16 or 32 bytes.
 */
#include "sim.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WB_ID 0x495
#define WB_KEYS 100

typedef struct {
    int ready;
    uint32_t fus, stack;            /* versions, major in the top byte; stack 0: none */
    uint32_t stackStart, stackSize;
    int stackRuns;                  /* 1: the wireless stack runs, 0: the FUS runs */
    int antiRollback;
    uint32_t minStack;              /* with anti-rollback, older stacks are refused */
    uint8_t authKey[32];
    int authKeySize, authLocked;
    uint8_t userKey[WB_KEYS][32];
    int userKeySize[WB_KEYS], userKeyType[WB_KEYS], userKeys;
} wbState;

static wbState states[8];     /* by sim_target_index() */
static const char *keyTypes[] = { "", "Simple", "Master", "Encrypted" };

static void put32(uint32_t address, uint32_t v)
{
    uint8_t b[4] = { (uint8_t) v, (uint8_t) (v >> 8), (uint8_t) (v >> 16), (uint8_t) (v >> 24) };
    sim_write(address, b, 4);
}

/* writes the versions where the GUI reads them */
static void publish(wbState *s)
{
    put32(0x20010010, s->fus);
    put32(0x20010014, s->stack);
    put32(0x20030030, s->fus);
    put32(0x20030038, s->stack);
    uint8_t op[2] = { (uint8_t) ((s->fus >> 12 & 0xF0) | (s->fus >> 8 & 0x0F)), (uint8_t) (s->fus >> 24) };
    sim_write(0x08001FFC, op, 2);
}

/* the connected WB target's state (the FUS now runs when fusCommand), NULL with an error log */
static wbState *wb(const char *what, int fusCommand)
{
    target *t = sim_target();
    if (!t || t->info.deviceId != WB_ID) {
        sim_log(MSG_ERROR, "Error: %s failed: no WB device connected", what);
        return NULL;
    }
    wbState *s = &states[sim_target_index()];
    if (!s->ready) {
        s->ready = 1;
        s->fus = 0x01020000;
    }
    if (fusCommand)
        s->stackRuns = 0;
    return s;
}

/* the whole file, NULL with an error log; the caller frees it */
static uint8_t *readFile(const char *path, long *size)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    uint8_t *data = NULL;
    if (f && fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc((size_t) *size + 1);
        if (fread(data, 1, (size_t) *size, f) != (size_t) *size) {
            free(data);
            data = NULL;
        }
    }
    if (f)
        fclose(f);
    if (!data)
        sim_log(MSG_ERROR, "Error: Cannot open file %s", path ? path : "");
    return data;
}

/* the key of a key file into key; its size, or 0 with an error log */
static int readKey(const wchar_t *path, uint8_t *key)
{
    long size;
    const char *file = sim_path(path);
    uint8_t *data = readFile(file, &size);
    if (!data)
        return 0;
    if (size == 16 || size == 32)
        memcpy(key, data, (size_t) size);
    else
        sim_log(MSG_ERROR, "Error: %s holds %ld bytes: a key file holds a 16 or 32 byte key", file, size);
    free(data);
    return size == 16 || size == 32 ? (int) size : 0;
}

static uint32_t get32(const uint8_t *b)
{
    return (uint32_t) b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24;
}

int getRSSstate(const char **state, const char **status)
{
    wbState *s = wb("Read FUS state", 0);
    if (!s)
        return 0;
    publish(s);
    *state = s->stackRuns ? "WIRELESS_STACK_RUNNING" : "FUS_IDLE";
    *status = s->stackRuns ? "FUS_NOT_RUNNING" : "FUS_NO_ERROR";
    sim_log(MSG_INFO, "FUS state : %s, status : %s", *state, *status);
    return 1;
}

int firmwareUpgrade(const wchar_t *path, uint32_t address, int firstInstall, int startStack, int verify)
{
    long size;
    int fus = 0, i;
    sim_begin();
    wbState *s = wb("Firmware upgrade", 1);
    const char *file = sim_path(path);
    uint8_t *data = s ? readFile(file, &size) : NULL;
    if (!data)
        return 0;
    for (i = (int) size - 1; i >= 7; i--) {
        uint32_t magic = get32(data + i - 3);
        if ((fus = magic == 0x32279221) || magic == 0x23372991)
            break;
    }
    target *t = sim_target();
    uint32_t version = i >= 7 ? get32(data + i - 7) : 0, n = (uint32_t) size;
    const char *error = NULL;
    if (i < 7)
        error = "it is neither a FUS nor a wireless stack image (no footer)";
    else if (address < t->flashStart || address - t->flashStart > t->flashBytes || n > t->flashStart + t->flashBytes - address)
        error = "the image does not fit in flash at this address";
    else if (!fus && s->antiRollback && version < s->minStack)
        error = "anti-rollback is active, an older wireless stack cannot be installed";
    if (error) {
        sim_log(MSG_ERROR, "Error: Firmware upgrade of %s at 0x%08X refused: %s", file, address, error);
        free(data);
        return 0;
    }
    sim_log(MSG_INFO, "%s v%u.%u.%u image, %u bytes, written at 0x%08X", fus ? "FUS" : "Wireless stack",
            version >> 24, version >> 16 & 0xFF, version >> 8 & 0xFF, n, address);
    if (!fus && !firstInstall && s->stack) {
        sim_log(MSG_INFO, "Deleting the installed wireless stack at 0x%08X", s->stackStart);
        sim_erase(s->stackStart, s->stackSize);
        s->stack = 0;
    }
    sim_progress_init();
    for (uint32_t done = 0; done < n; done += t->sectorSize) {
        if (sim_canceled()) {
            sim_log(MSG_ERROR, "Error: Firmware upgrade canceled at 0x%08X", address + done);
            publish(s);
            free(data);
            return 0;
        }
        uint32_t chunk = n - done < t->sectorSize ? n - done : t->sectorSize;
        sim_erase(address + done, chunk);
        sim_write(address + done, data + done, chunk);
        sim_progress((int) (done + chunk), (int) n);
    }
    if (verify) {
        uint8_t *back = malloc(n + 1);
        sim_read(address, back, n);
        int same = memcmp(back, data, n) == 0;
        free(back);
        if (!same) {
            sim_log(MSG_ERROR, "Error: Download verification failed");
            free(data);
            return 0;
        }
        sim_log(MSG_GREEN_INFO_NO_POPUP, "Download verified successfully");
    }
    free(data);
    if (fus) {
        s->fus = version;
    } else {
        s->stack = version;
        s->stackStart = address;
        s->stackSize = n;
    }
    if (startStack && s->stack) {
        s->stackRuns = 1;
        sim_log(MSG_INFO, "Wireless stack started");
    }
    publish(s);
    sim_log(MSG_GREEN_INFO, "Firmware Upgrade Success");
    return 1;
}

int firmwareDelete(void)
{
    wbState *s = wb("Firmware delete", 1);
    if (!s)
        return 0;
    if (!s->stack) {
        publish(s);
        sim_log(MSG_ERROR, "Error: Firmware delete failed: no wireless stack installed");
        return 0;
    }
    sim_erase(s->stackStart, s->stackSize);
    s->stack = 0;
    publish(s);
    sim_log(MSG_GREEN_INFO, "Firmware Delete Success: wireless stack at 0x%08X erased", s->stackStart);
    return 1;
}

int antiRollBack(void)
{
    wbState *s = wb("Anti-rollback", 1);
    if (!s)
        return 0;
    publish(s);
    if (s->fus < 0x01020000) {
        sim_log(MSG_ERROR, "Error: Anti-rollback needs FUS v1.2.0 or later");
        return 0;
    }
    s->antiRollback = 1;
    s->minStack = s->stack ? s->stack : 0xFFFFFFFF;
    if (s->stack)
        sim_log(MSG_GREEN_INFO, "Anti-rollback activated: no wireless stack older than v%u.%u.%u can be installed",
                s->stack >> 24, s->stack >> 16 & 0xFF, s->stack >> 8 & 0xFF);
    else
        sim_log(MSG_GREEN_INFO, "Anti-rollback activated with no wireless stack: no stack can be installed");
    return 1;
}

int startFus(void)
{
    wbState *s = wb("Start FUS", 1);
    if (!s)
        return 0;
    publish(s);
    sim_log(MSG_GREEN_INFO, "FUS started");
    return 1;
}

int startWirelessStack(void)
{
    wbState *s = wb("Start wireless stack", 0);
    if (!s)
        return 0;
    if (!s->stack) {
        sim_log(MSG_ERROR, "Error: Start wireless stack failed: no wireless stack installed");
        return 0;
    }
    s->stackRuns = 1;
    publish(s);
    sim_log(MSG_GREEN_INFO, "Wireless stack started");
    return 1;
}

int updateAuthKey(const wchar_t *path)
{
    wbState *s = wb("Update authentication key", 1);
    if (!s)
        return 0;
    publish(s);
    if (s->authLocked) {
        sim_log(MSG_ERROR, "Error: The authentication key is locked and cannot be updated");
        return 0;
    }
    int size = readKey(path, s->authKey);
    if (!size)
        return 0;
    s->authKeySize = size;
    sim_log(MSG_GREEN_INFO, "Authentication key updated (%d bytes)", size);
    return 1;
}

int authKeyLock(void)
{
    wbState *s = wb("Lock authentication key", 1);
    if (!s)
        return 0;
    publish(s);
    if (!s->authKeySize) {
        sim_log(MSG_ERROR, "Error: No authentication key to lock");
        return 0;
    }
    s->authLocked = 1;
    sim_log(MSG_GREEN_INFO, "Authentication key locked");
    return 1;
}

int writeUserKey(const wchar_t *path, int keyType)
{
    wbState *s = wb("Write user key", 1);
    if (!s)
        return 0;
    publish(s);
    if (keyType < 1 || keyType > 3 || s->userKeys == WB_KEYS) {
        sim_log(MSG_ERROR, "Error: Write user key failed: %s", s->userKeys == WB_KEYS ? "no free key slot"
                : "unknown key type");
        return 0;
    }
    int slot = s->userKeys, size = readKey(path, s->userKey[slot]);
    if (!size)
        return 0;
    s->userKeySize[slot] = size;
    s->userKeyType[slot] = keyType;
    s->userKeys++;
    sim_log(MSG_GREEN_INFO, "%s user key (%d bytes) written in slot %d", keyTypes[keyType], size, slot);
    return 1;
}
