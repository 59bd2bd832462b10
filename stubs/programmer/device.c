/*
 * Stand-in for the native programmer library: the device jobs of the tool windows
 * - option bytes, flash sectors, sector erase, file programming and the core (registers, halt, run,
 * step, reset). See sim.h for the simulated targets.
 *
 * Option bytes: every MCU target has the fields of obFields (the Cortex-M33 targets also TZEN and
 * NSBOOTADD0); RDP is the target's rdp byte, the others are kept here per target. setOptionBytes
 * takes a command "NAME=value [NAME=value ...]" (values in C notation). Going back to RDP level 0
 * (0xAA) from level 1 erases the flash; at level 2 (0xCC) nothing can be changed any more.
 *
 * Core (Cortex-M): no instruction is executed. Reset loads SP and PC from the vector table at the
 * start of flash; a step moves PC over the Thumb instruction there (2 or 4 bytes). Fetching an
 * erased halfword (0xFFFF), fetching outside flash and SRAM, or running with the Thumb bit clear
 * is a fault: the matching bits are set in the fault status registers in memory (CFSR, HFSR) and
 * the core halts. A reset clears them.
 */
#include "sim.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_TARGETS 8
#define CFSR 0xE000ED28u
#define HFSR 0xE000ED2Cu
#define NREGS 17 /* R0-R12, SP, LR, PC, xPSR */

typedef struct {
    const char *name;
    int bits;
    uint32_t reset;
    const char *description;
    int m33;
} obField;

static const obField obFields[] = {
    { "RDP", 8, 0xAA, "", 0 },
    { "BOR_LEV", 3, 0, "Brown-out reset threshold level (0 to 4)", 0 },
    { "nRST_STOP", 1, 1, "0: reset when entering Stop mode, 1: no reset", 0 },
    { "nRST_STDBY", 1, 1, "0: reset when entering Standby mode, 1: no reset", 0 },
    { "IWDG_SW", 1, 1, "0: hardware independent watchdog, 1: software independent watchdog", 0 },
    { "WWDG_SW", 1, 1, "0: hardware window watchdog, 1: software window watchdog", 0 },
    { "nSWBOOT0", 1, 1, "0: BOOT0 taken from nBOOT0, 1: BOOT0 taken from the pin", 0 },
    { "nBOOT0", 1, 1, "BOOT0 value when nSWBOOT0 is 0", 0 },
    { "TZEN", 1, 0, "TrustZone security enable", 1 },
    { "NSBOOTADD0", 25, 0x0100000, "Non-secure boot address 0 (address >> 7)", 1 },
};
#define NFIELDS (int) (sizeof obFields / sizeof obFields[0])

/* IProgrammer.optionByte */
typedef struct {
    const char *name;
    uint32_t value;
    int32_t bits;
    const char *description;
} optionByte;

enum { HALTED, RUNNING, FAULT };

static uint32_t obValues[MAX_TARGETS][NFIELDS], regs[MAX_TARGETS][NREGS];
static int obReady[MAX_TARGETS], coreReady[MAX_TARGETS], coreState[MAX_TARGETS];
static optionByte obList[NFIELDS];
static uint32_t regsOut[NREGS];

static target *connected(const char *job)
{
    target *t = sim_target();
    if (!t)
        sim_log(MSG_ERROR, "Error: %s failed, no target connected", job);
    return t;
}

static int isM33(target *t) { return strcmp(t->info.cpu, "Cortex-M33") == 0; }

static int inFlash(target *t, uint32_t a) { return t->flash && a >= t->flashStart && a - t->flashStart < t->flashBytes; }

static uint32_t word(uint32_t address)
{
    uint8_t b[4];
    sim_read(address, b, 4);
    return (uint32_t) b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24;
}

static void setWord(uint32_t address, uint32_t v)
{
    uint8_t b[4] = { (uint8_t) v, (uint8_t) (v >> 8), (uint8_t) (v >> 16), (uint8_t) (v >> 24) };
    sim_write(address, b, 4);
}

/* ---------------------------------------------------------------- option bytes */

static uint32_t *obOf(target *t)
{
    int i = sim_target_index();
    if (!obReady[i]) {
        for (int f = 0; f < NFIELDS; f++)
            obValues[i][f] = obFields[f].reset;
        obReady[i] = 1;
    }
    obValues[i][0] = t->rdp;
    return obValues[i];
}

int getOptionBytes(optionByte **out)
{
    static char rdpText[96];
    target *t = connected("Option bytes read");
    if (!t)
        return -1;
    int n = 0;
    if (strcmp(t->info.type, "MPU") != 0) {
        uint32_t *v = obOf(t);
        for (int f = 0; f < NFIELDS; f++) {
            if (obFields[f].m33 && !isM33(t))
                continue;
            obList[n] = (optionByte) { obFields[f].name, v[f], obFields[f].bits, obFields[f].description };
            n++;
        }
        snprintf(rdpText, sizeof rdpText, "Read protection: level %d (0xAA level 0, 0xCC level 2, else level 1)",
                 t->rdp == 0xAA ? 0 : t->rdp == 0xCC ? 2 : 1);
        obList[0].description = rdpText;
    }
    sim_log(MSG_VERBOSITY_2, "%d option byte field(s) read", n);
    *out = obList;
    return n;
}

int setOptionBytes(const char *command)
{
    char text[1024], *save = NULL;
    sim_begin();
    target *t = connected("Option bytes programming");
    if (!t)
        return -1;
    if (t->rdp == 0xCC) {
        sim_log(MSG_ERROR, "Error: Option bytes are locked, the device is at RDP level 2");
        return -1;
    }
    uint32_t *v = obOf(t), next[NFIELDS];
    memcpy(next, v, sizeof next);
    snprintf(text, sizeof text, "%s", command ? command : "");
    for (char *tok = strtok_r(text, " \t,", &save); tok; tok = strtok_r(NULL, " \t,", &save)) {
        char *eq = strchr(tok, '='), *end = NULL;
        int f = 0;
        if (eq)
            *eq = 0;
        while (f < NFIELDS && (strcasecmp(obFields[f].name, tok) != 0 || (obFields[f].m33 && !isM33(t))))
            f++;
        unsigned long value = eq ? strtoul(eq + 1, &end, 0) : 0;
        if (f == NFIELDS || !eq || !eq[1] || *end || value >= 1ul << obFields[f].bits) {
            sim_log(MSG_ERROR, "Error: Wrong option byte setting \"%s%s%s\"", tok, eq ? "=" : "", eq ? eq + 1 : "");
            return -1;
        }
        next[f] = (uint32_t) value;
    }
    if (t->rdp != 0xAA && next[0] == 0xAA) {
        sim_erase(t->flashStart, t->flashBytes);
        sim_log(MSG_WARNING_NO_POPUP, "RDP regression to level 0: the flash memory is erased");
    }
    memcpy(v, next, sizeof next);
    t->rdp = (uint8_t) next[0];
    sim_log(MSG_GREEN_INFO_NO_POPUP, "Option bytes successfully programmed");
    return 0;
}

/* ---------------------------------------------------------------- flash sectors and programming */

int getFlashSectors(int32_t *start, int32_t *sectorSize)
{
    target *t = sim_target();
    if (!t || !t->flashBytes)
        return 0;
    *start = (int32_t) t->flashStart;
    *sectorSize = (int32_t) t->sectorSize;
    return (int) (t->flashBytes / t->sectorSize);
}

static int writable(target *t)
{
    if (t->rdp != 0xCC)
        return 1;
    sim_log(MSG_ERROR, "Error: The flash memory is protected (RDP level 2)");
    return 0;
}

int eraseSectors(const int32_t *sectors, int count)
{
    sim_begin();
    target *t = connected("Sector erase");
    if (!t || !writable(t))
        return -1;
    int total = (int) (t->flashBytes / t->sectorSize);
    sim_log(MSG_INFO, "Erasing %d sector(s)", count);
    sim_progress_init();
    for (int i = 0; i < count; i++) {
        if (sim_canceled()) {
            sim_log(MSG_ERROR, "Error: Operation canceled after %d sector(s)", i);
            return -1;
        }
        if (sectors[i] < 0 || sectors[i] >= total) {
            sim_log(MSG_ERROR, "Error: Sector %d does not exist (the flash has %d sectors)", sectors[i], total);
            return -1;
        }
        sim_erase(t->flashStart + (uint32_t) sectors[i] * t->sectorSize, t->sectorSize);
        sim_log(MSG_VERBOSITY_2, "Sector %d erased", sectors[i]);
        sim_progress(i + 1, count);
    }
    sim_log(MSG_GREEN_INFO_NO_POPUP, "Flash memory erased: %d sector(s)", count);
    return 0;
}

int downloadFile(const wchar_t *path, uint32_t address, int skipErase, int verify)
{
    image img;
    sim_begin();
    target *t = connected("Download");
    if (!t || !writable(t) || sim_load_image(sim_path(path), address, &img) != 0)
        return -1;
    uint32_t end = img.start + img.size;
    sim_log(MSG_INFO, "Opening and parsing file: %s", sim_path(path));
    sim_log(MSG_INFO, "  Address : 0x%08X, size : %u bytes", img.start, img.size);
    if (!skipErase && t->flash && img.start < t->flashStart + t->flashBytes && end > t->flashStart) {
        uint32_t from = img.start > t->flashStart ? (img.start - t->flashStart) / t->sectorSize : 0;
        uint32_t to = (end - t->flashStart - 1) / t->sectorSize;
        if (to >= t->flashBytes / t->sectorSize)
            to = t->flashBytes / t->sectorSize - 1;
        sim_log(MSG_INFO, "Erasing internal memory sectors [%u %u]", from, to);
        sim_erase(t->flashStart + from * t->sectorSize, (to - from + 1) * t->sectorSize);
    }
    sim_log(MSG_INFO, "Download in progress:");
    sim_progress_init();
    int status = 0;
    for (uint32_t i = 0; i < img.size && !status; i += SIM_PAGE) {
        uint32_t n = img.size - i < SIM_PAGE ? img.size - i : SIM_PAGE;
        uint8_t chunk[SIM_PAGE];
        sim_read(img.start + i, chunk, n);
        for (uint32_t k = 0; k < n; k++) /* flash bits can only be cleared */
            chunk[k] = inFlash(t, img.start + i + k) ? chunk[k] & img.bytes[i + k] : img.bytes[i + k];
        sim_write(img.start + i, chunk, n);
        sim_progress((int) (i + n), (int) img.size);
        if (sim_canceled()) {
            sim_log(MSG_ERROR, "Error: Download canceled at address 0x%08X", img.start + i + n);
            status = -1;
        }
    }
    if (!status)
        sim_log(MSG_GREEN_INFO_NO_POPUP, "File download complete");
    if (!status && verify) {
        uint8_t *back = malloc(img.size ? img.size : 1);
        sim_read(img.start, back, img.size);
        for (uint32_t i = 0; i < img.size && !status; i++) {
            if (back[i] != img.bytes[i]) {
                sim_log(MSG_ERROR, "Error: Download verification failed at address 0x%08X: 0x%02X instead of 0x%02X",
                        img.start + i, back[i], img.bytes[i]);
                status = -1;
            }
        }
        if (!status)
            sim_log(MSG_GREEN_INFO_NO_POPUP, "Download verified successfully");
        free(back);
    }
    free(img.bytes);
    return status;
}

/* ---------------------------------------------------------------- core */

static uint32_t *coreOf(target *t)
{
    int i = sim_target_index();
    if (!coreReady[i]) {
        memset(regs[i], 0, sizeof regs[i]);
        uint32_t sp = word(t->flashStart), pc = word(t->flashStart + 4);
        regs[i][13] = sp & ~3u;
        regs[i][14] = 0xFFFFFFFFu;
        regs[i][15] = pc & ~1u;
        regs[i][16] = (pc & 1u) << 24; /* the Thumb bit of xPSR */
        coreState[i] = HALTED;
        coreReady[i] = 1;
    }
    return regs[i];
}

/* the size of the instruction at PC, or 0 after a fault */
static uint32_t fetch(target *t, uint32_t *r)
{
    uint32_t pc = r[15], fault = 0;
    uint8_t hw[2] = { 0, 0 };
    if (!(r[16] & 1u << 24))
        fault = 1u << 17; /* INVSTATE */
    else if (!inFlash(t, pc) && !(pc >= 0x20000000u && pc < 0x40000000u))
        fault = 1u << 0; /* IACCVIOL */
    else if (sim_read(pc, hw, 2) == 0 && hw[0] == 0xFF && hw[1] == 0xFF)
        fault = 1u << 16; /* UNDEFINSTR */
    if (!fault)
        return (hw[1] >> 3) >= 0x1D ? 4 : 2;
    setWord(CFSR, word(CFSR) | fault);
    setWord(HFSR, word(HFSR) | 1u << 30); /* FORCED */
    coreState[sim_target_index()] = FAULT;
    sim_log(MSG_WARNING_NO_POPUP, "Hard fault at PC 0x%08X: the core is halted", pc);
    return 0;
}

/* 0 halt, 1 run, 2 step, 3 reset */
int coreCommand(int command)
{
    static const char *names[] = { "halt", "run", "step", "reset" };
    sim_begin();
    target *t = connected("Core command");
    if (!t || command < 0 || command > 3)
        return -1;
    int i = sim_target_index();
    if (command == 3) {
        coreReady[i] = 0;
        setWord(CFSR, 0);
        setWord(HFSR, 0);
    }
    uint32_t *r = coreOf(t);
    if (command == 0 && coreState[i] == RUNNING)
        coreState[i] = HALTED;
    if (command == 1 && fetch(t, r))
        coreState[i] = RUNNING;
    if (command == 2) {
        coreState[i] = HALTED;
        r[15] += fetch(t, r);
    }
    sim_log(MSG_INFO, "Core %s: PC 0x%08X", names[command], r[15]);
    return 0;
}

int readCoreRegisters(uint32_t **out)
{
    target *t = connected("Core registers read");
    if (!t)
        return -1;
    memcpy(regsOut, coreOf(t), sizeof regsOut);
    sim_log(MSG_VERBOSITY_2, "Core registers read");
    *out = regsOut;
    return NREGS;
}

const char *getCoreState(void)
{
    static const char *states[] = { "Halted", "Running", "Halted on fault" };
    target *t = sim_target();
    if (!t)
        return "";
    coreOf(t);
    return states[coreState[sim_target_index()]];
}
