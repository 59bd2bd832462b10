/*
 * Stand-in for the native programmer library, its probes and the target MCUs.
 * A plain simulation: it keeps each target's state (flash, other memory, RDP level, and in the
 * other files FUS, security and window state) and computes every answer from it. It reports
 * through the display callbacks the GUI registers, as the real library does.
 *
 * Wired probes and ports (index i of the probe list reaches target i):
 *   0 SIM-WB-01      WB target, device id 0x495 (also reached through the UART port and USB device)
 *   1 SIM-M33SFI-02  Cortex-M33 target 0x482 (1154): SFI, RSSe, registers
 *   2 SIM-OBK-03     Cortex-M33 target 0x484 (1156): OBK provisioning
 *   3 SIM-WL-04      target 0x497: Sigfox credentials
 *   4 SIM-MPU-05     MPU target 0x500: OTP, SSP
 * Each file of stubs/programmer/ documents at its top the file layouts it parses.
 */
#ifndef SIM_H
#define SIM_H

#include <stdint.h>
#include <wchar.h>

/* IProgrammer.MSGTYPE ordinals */
enum {
    MSG_NORMAL, MSG_INFO, MSG_GREEN_INFO, MSG_TITLE, MSG_WARNING, MSG_ERROR, MSG_VERBOSITY_1,
    MSG_VERBOSITY_2, MSG_VERBOSITY_3, MSG_GREEN_INFO_NO_POPUP, MSG_WARNING_NO_POPUP,
    MSG_ERROR_NO_POPUP, MSG_LOG_GUI_NO_DISPLAY
};

/* how the current target is reached */
enum { IF_STLINK, IF_UART, IF_USB };

/* IProgrammer.deviceInfo */
typedef struct {
    int16_t deviceId;
    int32_t flashSize;
    int32_t bootloaderVersion;
    char type[4];
    char cpu[20];
    char name[100];
    char series[100];
    char description[150];
    char revisionId[8];
} deviceInfo;

#define SIM_PAGE 1024

typedef struct page {
    uint32_t base;
    uint8_t data[SIM_PAGE];
    struct page *next;
} page;

typedef struct {
    const char *probe;
    deviceInfo info;
    uint32_t flashStart, flashBytes, sectorSize;
    uint8_t *flash;   /* flashBytes bytes, 0xFF when erased */
    page *pages;      /* every other address: 0 until written */
    uint8_t rdp;      /* RDP option byte: 0xAA level 0, 0xCC level 2, any other value level 1 */
} target;

extern target sim_targets[];
extern const int sim_target_count;
extern char sim_loaders_path[4096];

target *sim_target(void);       /* the connected target, NULL when none */
int sim_target_index(void);     /* its index in sim_targets, -1 when none */
int sim_interface(void);        /* IF_* of the current connection */

int sim_read(uint32_t address, uint8_t *out, uint32_t size);        /* 0, or -1 with no target */
int sim_write(uint32_t address, const uint8_t *data, uint32_t size);
void sim_erase(uint32_t address, uint32_t size);                     /* flash bytes back to 0xFF */

void sim_log(int type, const char *fmt, ...);
void sim_progress_init(void);
void sim_progress(int done, int total);
void sim_begin(void);           /* an operation starts: the cancel request is cleared */
int sim_canceled(void);

/* UTF-8 copy of a wide string (NULL gives NULL), valid until the 8th next call */
const char *sim_path(const wchar_t *w);

/* a firmware file's bytes: size bytes from start, 0xFF where the file holds nothing */
typedef struct {
    uint32_t start, size;
    uint8_t *bytes;
} image;

/* loads a .bin (placed at binAddress) or Intel .hex file; 0 on success, else logs an error.
 * The caller frees img->bytes. */
int sim_load_image(const char *path, uint32_t binAddress, image *img);

/* external loaders: the erase of the memory of a registered loader, -2 when none is registered */
int sim_external_mass_erase(const char *loaderPath);

#endif
