/*
 * Stand-in for the native programmer library: session, probes, connection,
 * memory and flash. See sim.h for the simulated probes and targets.
 *
 * Firmware files compared with memory: ".bin" (raw bytes, placed at the given address; two bin
 * files are compared from offset 0) and ".hex" (Intel HEX, record types 00, 01, 02, 03, 04, 05).
 * Any other extension is answered with an error log line.
 *
 * Flash erases take a few milliseconds a sector, so that their progress shows and they can be canceled.
 */
#include "sim.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

typedef struct {
    void (*initProgressBar)(void);
    void (*logMessage)(int, const wchar_t *);
    void (*loadBar)(int, int, int);
} displayCallBacks;

typedef struct {
    char serialNumber[33];
    int dbgPort, frequency, connectionMode, resetMode, accessPort;
} debugConnectParameters;

typedef struct {
    uint32_t address, firstValue, secondValue;
} differentDataValues;

#define TARGET(probe, id, kb, boot, type, cpu, name, series, desc, rev, start, sector) \
    { probe, { id, kb, boot, type, cpu, name, series, desc, rev }, start, (kb) * 1024u, sector, NULL, NULL, 0xAA }

target sim_targets[] = {
    TARGET("SIM-WB-01", 0x495, 1024, 0xD5, "MCU", "Cortex-M4", "WBxx", "WBxx", "Wireless MCU, dual core", "Y",
           0x08000000u, 4096),
    TARGET("SIM-M33SFI-02", 0x482, 2048, 0x90, "MCU", "Cortex-M33", "U5xx", "U5xx", "Low power MCU, secure", "X",
           0x08000000u, 8192),
    TARGET("SIM-OBK-03", 0x484, 2048, 0xE3, "MCU", "Cortex-M33", "H5xx", "H5xx", "High performance MCU, secure",
           "Z", 0x08000000u, 8192),
    TARGET("SIM-WL-04", 0x497, 256, 0xC3, "MCU", "Cortex-M4", "WLxx", "WLxx", "Sub-GHz wireless MCU", "Z",
           0x08000000u, 2048),
    TARGET("SIM-MPU-05", 0x500, 0, 0x10, "MPU", "Cortex-A7", "MP1xx", "MP1xx", "Microprocessor", "B",
           0, 4096),
};
const int sim_target_count = sizeof sim_targets / sizeof sim_targets[0];

static const char *uartPorts[] = { "/dev/ttySIM0" };
static const char *usbDevices[] = { "USB1" };

char sim_loaders_path[4096];
static displayCallBacks callbacks;
static volatile int canceled;
static int current = -1, connection = IF_STLINK;
static uint8_t *readBuffer;
static differentDataValues *differences;

target *sim_target(void) { return current < 0 ? NULL : &sim_targets[current]; }
int sim_target_index(void) { return current; }
int sim_interface(void) { return connection; }

void sim_begin(void) { canceled = 0; }
int sim_canceled(void) { return canceled; }
void cancel(void) { canceled = 1; }
int isCanceled(void) { return canceled; }

void setDisplayCallbacks(displayCallBacks *c) { callbacks = *c; }

void setLoadersPath(const char *path)
{
    snprintf(sim_loaders_path, sizeof sim_loaders_path, "%s", path ? path : "");
}

/* UTF-8 to wide characters */
static void widen(const char *s, wchar_t *out, size_t n)
{
    const unsigned char *p = (const unsigned char *) s;
    size_t i = 0;
    while (*p && i + 1 < n) {
        uint32_t c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (more)
            c &= 0x3F >> more;
        while (more-- && (*p & 0xC0) == 0x80)
            c = (c << 6) | (*p++ & 0x3F);
        out[i++] = (wchar_t) c;
    }
    out[i] = 0;
}

const char *sim_path(const wchar_t *w)
{
    static char ring[8][4096];
    static int next;
    if (!w)
        return NULL;
    char *out = ring[next++ % 8], *o = out, *end = out + sizeof ring[0] - 4;
    for (; *w && o < end; w++) {
        uint32_t c = (uint32_t) *w;
        if (c < 0x80) {
            *o++ = (char) c;
        } else if (c < 0x800) {
            *o++ = (char) (0xC0 | c >> 6);
            *o++ = (char) (0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            *o++ = (char) (0xE0 | c >> 12);
            *o++ = (char) (0x80 | ((c >> 6) & 0x3F));
            *o++ = (char) (0x80 | (c & 0x3F));
        } else {
            *o++ = (char) (0xF0 | c >> 18);
            *o++ = (char) (0x80 | ((c >> 12) & 0x3F));
            *o++ = (char) (0x80 | ((c >> 6) & 0x3F));
            *o++ = (char) (0x80 | (c & 0x3F));
        }
    }
    *o = 0;
    return out;
}

void sim_log(int type, const char *fmt, ...)
{
    char text[2048];
    wchar_t wide[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    if (!callbacks.logMessage)
        return;
    widen(text, wide, sizeof wide / sizeof wide[0]);
    callbacks.logMessage(type, wide);
}

void sim_progress_init(void)
{
    if (callbacks.initProgressBar)
        callbacks.initProgressBar();
}

void sim_progress(int done, int total)
{
    if (callbacks.loadBar)
        callbacks.loadBar(done, total, 0);
}

/* ---------------------------------------------------------------- probes and connection */

int getStLinkCount(void) { return sim_target_count; }
const char *getStLinkSerial(int i) { return i >= 0 && i < sim_target_count ? sim_targets[i].probe : NULL; }
int getUartCount(void) { return 1; }
const char *getUartPort(int i) { return i == 0 ? uartPorts[0] : NULL; }
int getUsbCount(void) { return 1; }
const char *getUsbDevice(int i) { return i == 0 ? usbDevices[0] : NULL; }

static void attach(int index, int how)
{
    target *t = &sim_targets[index];
    if (!t->flash && t->flashBytes) {
        t->flash = malloc(t->flashBytes);
        memset(t->flash, 0xFF, t->flashBytes);
    }
    current = index;
    connection = how;
    sim_log(MSG_LOG_GUI_NO_DISPLAY, "Target %s attached through interface %d", t->probe, how);
    sim_log(MSG_INFO, "Device ID   : 0x%03X", (unsigned) (uint16_t) t->info.deviceId);
    sim_log(MSG_INFO, "Device name : %s", t->info.name);
    sim_log(MSG_INFO, "Flash size  : %d KBytes", t->info.flashSize);
    sim_log(MSG_INFO, "Device type : %s", t->info.type);
    sim_log(MSG_INFO, "Device CPU  : %s", t->info.cpu);
}

int connectStLink(debugConnectParameters *p)
{
    sim_begin();
    for (int i = 0; i < sim_target_count; i++) {
        if (strcmp(p->serialNumber, sim_targets[i].probe) == 0) {
            static const char *modes[] = { "Normal", "Hot plug", "Under reset" };
            sim_log(MSG_TITLE, "ST-LINK connection");
            sim_log(MSG_INFO, "ST-LINK SN  : %s", p->serialNumber);
            sim_log(MSG_INFO, "%s freq   : %d KHz", p->dbgPort ? "JTAG" : "SWD", p->frequency);
            sim_log(MSG_INFO, "Connect mode: %s", modes[(unsigned) p->connectionMode % 3]);
            sim_log(MSG_INFO, "Access port : %d", p->accessPort);
            attach(i, IF_STLINK);
            return 0;
        }
    }
    sim_log(MSG_ERROR, "Error: No debug probe detected with serial number %s", p->serialNumber);
    return -1;
}

int connectUart(const char *port, int baudrate)
{
    sim_begin();
    if (!port || strcmp(port, uartPorts[0]) != 0 || baudrate <= 0) {
        sim_log(MSG_ERROR, "Error: Activating device: KO. Please, verify the boot mode configuration and check "
                "the serial port configuration. Reset your device then try again...");
        return -1;
    }
    sim_log(MSG_INFO, "Serial Port %s is successfully opened.", port);
    sim_log(MSG_INFO, "Port configuration: parity = even, baudrate = %d, data-bit = 8, stop-bit = 1.0, "
            "flow-control = off", baudrate);
    sim_log(MSG_INFO, "Activating device: OK");
    attach(0, IF_UART);
    return 0;
}

int connectUsb(const char *device)
{
    sim_begin();
    if (!device || strcmp(device, usbDevices[0]) != 0) {
        sim_log(MSG_ERROR, "Error: No DFU device found");
        return -1;
    }
    sim_log(MSG_INFO, "USB speed   : Full Speed (12MBit/s)");
    attach(0, IF_USB);
    return 0;
}

void disconnect(void)
{
    if (current >= 0)
        sim_log(MSG_NORMAL, "Disconnected from device.");
    current = -1;
}

int checkDeviceConnection(void) { return current >= 0; }

deviceInfo *getDeviceGeneralInf(void) { return current < 0 ? NULL : &sim_targets[current].info; }

int swvIsSupported(void)
{
    target *t = sim_target();
    return t && connection == IF_STLINK && strncmp(t->info.cpu, "Cortex-M", 8) == 0
           && strcmp(t->info.cpu, "Cortex-M0") != 0;
}

/* ---------------------------------------------------------------- memory */

static uint8_t *at(target *t, uint32_t address, int create)
{
    if (t->flash && address >= t->flashStart && address - t->flashStart < t->flashBytes)
        return &t->flash[address - t->flashStart];
    uint32_t base = address - address % SIM_PAGE;
    for (page *p = t->pages; p; p = p->next)
        if (p->base == base)
            return &p->data[address - base];
    if (!create)
        return NULL;
    page *p = calloc(1, sizeof *p);
    p->base = base;
    p->next = t->pages;
    t->pages = p;
    return &p->data[address - base];
}

int sim_read(uint32_t address, uint8_t *out, uint32_t size)
{
    target *t = sim_target();
    if (!t)
        return -1;
    for (uint32_t i = 0; i < size; i++) {
        uint8_t *b = at(t, address + i, 0);
        out[i] = b ? *b : 0;
    }
    return 0;
}

int sim_write(uint32_t address, const uint8_t *data, uint32_t size)
{
    target *t = sim_target();
    if (!t)
        return -1;
    for (uint32_t i = 0; i < size; i++)
        *at(t, address + i, 1) = data[i];
    return 0;
}

void sim_erase(uint32_t address, uint32_t size)
{
    target *t = sim_target();
    for (uint32_t i = 0; t && i < size; i++) {
        uint32_t a = address + i;
        if (t->flash && a >= t->flashStart && a - t->flashStart < t->flashBytes)
            t->flash[a - t->flashStart] = 0xFF;
    }
}

/* a read is short: it does not clear a cancel request of a running operation */
int readMemory(uint32_t address, uint8_t **data, int size)
{
    if (!sim_target() || size <= 0) {
        sim_log(MSG_ERROR, "Error: Data read failed: %s", sim_target() ? "wrong size" : "no target connected");
        return -1;
    }
    readBuffer = realloc(readBuffer, (size_t) size);
    sim_read(address, readBuffer, (uint32_t) size);
    sim_log(MSG_VERBOSITY_2, "Reading data from address 0x%08X, size %d bytes", address, size);
    sim_log(MSG_VERBOSITY_3, "Data read successfully");
    *data = readBuffer;
    return 0;
}

int writeMemory(uint32_t address, const uint8_t *data, int size)
{
    sim_begin();
    if (sim_write(address, data, (uint32_t) size) != 0) {
        sim_log(MSG_ERROR, "Error: Write failed, no target connected");
        return -1;
    }
    sim_log(MSG_VERBOSITY_1, "Writing %d bytes at address 0x%08X", size, address);
    return 0;
}

__attribute__((weak)) int sim_external_mass_erase(const char *loaderPath)
{
    (void) loaderPath;
    return -2;
}

int massErase(const char *loaderPath)
{
    sim_begin();
    target *t = sim_target();
    if (!t) {
        sim_log(MSG_ERROR, "Error: Mass erase failed, no target connected");
        return -1;
    }
    if (loaderPath && *loaderPath) {
        int status = sim_external_mass_erase(loaderPath);
        if (status != -2)
            return status;
    }
    if (t->rdp == 0xCC) {
        sim_log(MSG_ERROR, "Error: Mass erase operation failed: the device is protected (RDP level 2)");
        return -1;
    }
    sim_log(MSG_TITLE, "Mass erase");
    sim_log(MSG_INFO, "Mass erase ...");
    sim_progress_init();
    uint32_t sectors = t->flashBytes / t->sectorSize;
    for (uint32_t i = 0; i < sectors; i++) {
        if (canceled) {
            sim_log(MSG_ERROR_NO_POPUP, "Error: Operation canceled, flash erased up to sector %u", i);
            return -1;
        }
        nanosleep(&(struct timespec) { 0, 3000000 }, NULL);
        sim_erase(t->flashStart + i * t->sectorSize, t->sectorSize);
        sim_progress((int) i + 1, (int) sectors);
    }
    sim_log(MSG_GREEN_INFO, "Mass erase successfully achieved");
    return 0;
}

int checkBlank(void)
{
    sim_begin();
    target *t = sim_target();
    if (!t) {
        sim_log(MSG_ERROR, "Error: Blank check failed, no target connected");
        return -1;
    }
    sim_progress_init();
    for (uint32_t i = 0; i < t->flashBytes; i++) {
        if (i % t->sectorSize == 0) {
            if (canceled) {
                sim_log(MSG_ERROR_NO_POPUP, "Error: Blank check canceled at address 0x%08X", t->flashStart + i);
                return -1;
            }
            sim_progress((int) (i / t->sectorSize), (int) (t->flashBytes / t->sectorSize));
        }
        if (t->flash[i] != 0xFF) {
            sim_log(MSG_WARNING, "Flash memory is not blank: first written byte at address 0x%08X",
                    t->flashStart + i);
            return 1;
        }
    }
    sim_progress(1, 1);
    sim_log(MSG_GREEN_INFO, "Flash memory is blank");
    return 0;
}

/* ---------------------------------------------------------------- firmware files and comparison */

static int hexByte(const char *s)
{
    unsigned v;
    return sscanf(s, "%2x", &v) == 1 ? (int) v : -1;
}

static void place(image *img, uint32_t address, const uint8_t *data, uint32_t n)
{
    if (!img->bytes) {
        img->start = address;
    } else if (address < img->start) {
        uint32_t grow = img->start - address;
        img->bytes = realloc(img->bytes, img->size + grow);
        memmove(img->bytes + grow, img->bytes, img->size);
        memset(img->bytes, 0xFF, grow);
        img->size += grow;
        img->start = address;
    }
    uint32_t end = address - img->start + n;
    if (end > img->size) {
        img->bytes = realloc(img->bytes, end);
        memset(img->bytes + img->size, 0xFF, end - img->size);
        img->size = end;
    }
    memcpy(img->bytes + (address - img->start), data, n);
}

int sim_load_image(const char *path, uint32_t binAddress, image *img)
{
    const char *dot = path ? strrchr(path, '.') : NULL;
    memset(img, 0, sizeof *img);
    if (!dot || (strcasecmp(dot, ".bin") != 0 && strcasecmp(dot, ".hex") != 0)) {
        sim_log(MSG_ERROR, "Error: File not supported: %s (only .bin and .hex files)", path ? path : "");
        return -1;
    }
    FILE *f = fopen(path, strcasecmp(dot, ".bin") == 0 ? "rb" : "r");
    if (!f) {
        sim_log(MSG_ERROR, "Error: Cannot open file %s", path);
        return -1;
    }
    if (strcasecmp(dot, ".bin") == 0) {
        uint8_t chunk[65536];
        size_t n;
        uint32_t offset = 0;
        while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) {
            place(img, binAddress + offset, chunk, (uint32_t) n);
            offset += (uint32_t) n;
        }
        fclose(f);
        return 0;
    }
    char line[600];
    uint32_t upper = 0;
    int lineNumber = 0;
    while (fgets(line, sizeof line, f)) {
        lineNumber++;
        if (line[0] == '\r' || line[0] == '\n' || line[0] == 0)
            continue;
        int count = hexByte(line + 1), hi = hexByte(line + 3), lo = hexByte(line + 5), type = hexByte(line + 7);
        uint8_t data[256];
        int sum = count + hi + lo + type, ok = count >= 0 && hi >= 0 && lo >= 0 && type >= 0;
        for (int i = 0; ok && i <= count; i++) {
            int b = hexByte(line + 9 + 2 * i);
            ok = b >= 0;
            if (i < count)
                data[i] = (uint8_t) b;
            sum += b;
        }
        if (line[0] != ':' || !ok || (sum & 0xFF) != 0) {
            sim_log(MSG_ERROR, "Error: Wrong Intel HEX record at line %d of %s", lineNumber, path);
            fclose(f);
            free(img->bytes);
            return -1;
        }
        if (type == 0)
            place(img, upper + (uint32_t) (hi << 8 | lo), data, (uint32_t) count);
        else if (type == 1)
            break;
        else if (type == 2 && count == 2)
            upper = (uint32_t) (data[0] << 8 | data[1]) << 4;
        else if (type == 4 && count == 2)
            upper = (uint32_t) (data[0] << 8 | data[1]) << 16;
    }
    fclose(f);
    return 0;
}

static int unitBytes(int dataWidth) { return dataWidth == 8 ? 1 : dataWidth == 16 ? 2 : 4; }

static uint32_t unit(const uint8_t *b, int width)
{
    uint32_t v = 0;
    for (int i = width - 1; i >= 0; i--)
        v = v << 8 | b[i];
    return v;
}

/* compares a with the bytes b over a's range */
static int diff(const image *a, const uint8_t *b, int dataWidth, uint8_t **out, int swapValues)
{
    int width = unitBytes(dataWidth), n = 0;
    free(differences);
    differences = NULL;
    for (uint32_t i = 0; i + (uint32_t) width <= a->size; i += (uint32_t) width) {
        if (memcmp(a->bytes + i, b + i, (size_t) width) != 0) {
            differences = realloc(differences, (size_t) (n + 1) * sizeof *differences);
            uint32_t va = unit(a->bytes + i, width), vb = unit(b + i, width);
            differences[n].address = a->start + i;
            differences[n].firstValue = swapValues ? vb : va;
            differences[n].secondValue = swapValues ? va : vb;
            n++;
        }
    }
    *out = (uint8_t *) differences;
    if (n)
        sim_log(MSG_WARNING_NO_POPUP, "Found %d difference(s)", n);
    else
        sim_log(MSG_GREEN_INFO_NO_POPUP, "No difference found");
    return n;
}

int compareMemoryToFile(const wchar_t *file, uint32_t address, int dataWidth, uint8_t **out)
{
    image img;
    sim_begin();
    if (!sim_target()) {
        sim_log(MSG_ERROR, "Error: Comparison failed, no target connected");
        return -1;
    }
    if (sim_load_image(sim_path(file), address, &img) != 0)
        return -1;
    /* a last partial data unit is compared whole, 0xFF where the file holds nothing */
    static const uint8_t blank[4] = { 0xFF, 0xFF, 0xFF, 0xFF };
    if (img.bytes)
        place(&img, img.start + img.size, blank, (uint32_t) (unitBytes(dataWidth) - img.size % unitBytes(dataWidth))
              % (uint32_t) unitBytes(dataWidth));
    uint8_t *memory = malloc(img.size ? img.size : 1);
    sim_read(img.start, memory, img.size);
    int n = diff(&img, memory, dataWidth, out, 1);
    free(memory);
    free(img.bytes);
    return n;
}

int compareFiles(const wchar_t *firstFile, const wchar_t *secondFile, int dataWidth, uint8_t **out)
{
    image a, b;
    sim_begin();
    if (sim_load_image(sim_path(firstFile), 0, &a) != 0)
        return -1;
    if (sim_load_image(sim_path(secondFile), 0, &b) != 0) {
        free(a.bytes);
        return -1;
    }
    /* both over the union of their ranges in whole data units, 0xFF where a file holds nothing */
    uint32_t from = a.start < b.start ? a.start : b.start, width = (uint32_t) unitBytes(dataWidth);
    uint32_t to = a.start + a.size > b.start + b.size ? a.start + a.size : b.start + b.size;
    to = from + (to - from + width - 1) / width * width;
    image first = { from, to - from, malloc(to - from + 1) }, second = { from, to - from, malloc(to - from + 1) };
    memset(first.bytes, 0xFF, first.size);
    memset(second.bytes, 0xFF, second.size);
    memcpy(first.bytes + (a.start - from), a.bytes, a.size);
    memcpy(second.bytes + (b.start - from), b.bytes, b.size);
    int n = diff(&first, second.bytes, dataWidth, out, 0);
    free(a.bytes);
    free(b.bytes);
    free(first.bytes);
    free(second.bytes);
    return n;
}
