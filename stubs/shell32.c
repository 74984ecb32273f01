/*
 * Stand-in for Windows shell32, which NativeAccessor loads through JNA: SHGetFolderPathW hands back
 * the PROGRAMDATA environment value as the common application data folder.
 */
#include <stdlib.h>

#define MAX_PATH 260

/* Copies PROGRAMDATA, decoded from UTF-8, into path as NUL-ended UTF-16 units; fails when it is unset. */
int SHGetFolderPathW(void *hwnd, int folder, void *token, unsigned int flags, unsigned short *path)
{
    const unsigned char *v = (const unsigned char *) getenv("PROGRAMDATA");
    int n = 0;
    if (v == NULL)
        return 1;
    while (*v && n < MAX_PATH - 1) {
        unsigned int c = *v++;
        if (c >= 0xE0 && v[0] && v[1]) {
            c = ((c & 0x0F) << 12) | ((v[0] & 0x3F) << 6) | (v[1] & 0x3F);
            v += 2;
        } else if (c >= 0xC0 && v[0]) {
            c = ((c & 0x1F) << 6) | (v[0] & 0x3F);
            v += 1;
        }
        path[n++] = (unsigned short) c;
    }
    path[n] = 0;
    return 0;
}
